/*
 * Plain file as a leaf resource, whose disk path is the text from toString, built from the parent
 * chain through the file ResourceName. Streams are opened on that path, and a
 * FileNotFoundException yields null rather than an exception. create makes the parent directory
 * first; copy pulls lines from any resource's input stream into this file's output stream.
 */
package syritec.io.file;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.tree.AbstractLeaf;
import syritec.util.Helpers;

public class File extends AbstractLeaf<String, Resource, ResourceGroup> implements Resource {
	private static final long serialVersionUID = 1L;
	
	public File(String _name, Directory _parent) {
		super(_name, _parent, Resource.class);
	}
	
	@Override
	public String toString() {
		// A file not yet attached renders as its bare name.
		if (getParent() == null)
			return getName();
		else
			return new ResourceName(this, 0).toString();
	}
	
	@Override
	public String toString(String separator) {
		if (getParent() == null)
			return getName();
		else
			return new ResourceName(this, 0).toString(separator);
	}

	@Override
	public PrintStream getOutputStream() {
		PrintStream outputStream = null;
		try {
			// A file that cannot be opened for writing yields null, so callers must check, as copy
			// does.
			outputStream = new PrintStream(new java.io.File(this.toString()));
		} catch (FileNotFoundException e) {
			outputStream = null;
		}
		return outputStream;
	}
	
	@Override
	public InputStream getInputStream() {
		InputStream inputStream = null; 
		try {
			inputStream = new FileInputStream(new java.io.File(this.toString()));
		} catch (FileNotFoundException e) {
			inputStream = null;
		}
		return inputStream;
	}
	
	@Override
	public boolean exists() { return new java.io.File(this.toString(java.io.File.separator)).exists(); }
	
	@Override
	public boolean delete() { return Helpers.delete(new java.io.File(this.toString())); }

	@Override
	public boolean create() {
		if (exists())
			return true;
		// The parent must be a Directory; it is created, with its ancestors, before the file
		// itself.
		if (!((Directory)getParent()).create())
			return false;
		try {
			return new java.io.File(this.toString()).createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean copy(Resource resource) {
		// Copying goes line by line through readLine and println, so line endings become the
		// platform's and a final newline is always written.
		InputStream inputStream = resource.getInputStream();
		if (inputStream == null)
			return false;
		PrintStream printStream = getOutputStream();
		if (printStream == null) {
			// The already open input is closed when the output cannot be opened.
			try { inputStream.close(); } catch (Exception e) {};
			return false;
		}
		BufferedReader inReader = new BufferedReader(new InputStreamReader(inputStream));
		boolean retVal = true;
		for(;;) {
			try {
				String line = inReader.readLine();
				if (line == null)
					break;
				printStream.println(line);
			} catch (IOException e) { retVal = false; break; }
		}
		// Both streams are closed even after a read error, which makes the result false.
		try { inReader.close(); } catch (Exception e) {};
		printStream.close();
		return retVal;
	}
}
