/*
 * Base for writers bound to one resource, used as their error location, plus a helper that escapes
 * text for quoted output.
 */
package syritec.io;

import syritec.error.Locatable;
import syritec.error.Location;

public abstract class Output implements Locatable {
	protected Resource	resource;
	
	public		Output(Resource _resource) {
		resource = _resource;
	}
	
	public Location	getLocation() { return resource; }

	public static String escape(String input) {
		String retVal = "";
		char[] inChars = input.toCharArray();
		for (int i = 0; i < inChars.length; i++) {
			// Each quote or backslash gets a backslash in front, so say "hi" becomes say \"hi\".
			if (inChars[i] == '"' || inChars[i] == '\\')
				retVal += "\\";
			retVal += inChars[i];
		}
		return retVal;
	}
}
