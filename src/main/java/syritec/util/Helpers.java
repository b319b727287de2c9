package syritec.util;

import java.io.File;

public final class Helpers {
	private Helpers() {}

	/**
	 * Deletes a file, or a folder with everything in it.
	 * @return True if it is gone.
	 */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		return file.delete();
	}

	/**
	 * Compares two objects, either of which may be null.
	 */
	public static boolean nullEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
