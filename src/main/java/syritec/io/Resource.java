/*
 * Contract for a tree node that names a resource, can open streams on it, test, create, copy or
 * delete it, and serves as an error location.
 */
package syritec.io;

import java.io.InputStream;
import java.io.PrintStream;

import syritec.error.Location;
import syritec.tree.Node;

public interface Resource extends Node<String, Resource, ResourceGroup>, Location {
	String		toString(String separator);
	PrintStream	getOutputStream();
	InputStream	getInputStream();
	boolean		exists();
	boolean		create();
	boolean		copy(Resource resource);
	boolean		delete();
}
