package syritec.error;

/**
 * A range of a source file, from a start line and column to an end line and
 * column.
 */
public class FileRange implements Location {
	private final String file;
	private int startLine;
	private int startColumn;
	private int endLine;
	private int endColumn;

	public FileRange(String _file, int _startLine, int _startColumn, int _endLine, int _endColumn) {
		file = _file;
		startLine = _startLine;
		startColumn = _startColumn;
		endLine = _endLine;
		endColumn = _endColumn;
	}

	public FileRange(FileRange other) {
		this(other.file, other.startLine, other.startColumn, other.endLine, other.endColumn);
	}

	/**
	 * Widens this range to cover the other one too.
	 */
	public void merge(FileRange other) {
		if (other.startLine < startLine || (other.startLine == startLine && other.startColumn < startColumn)) {
			startLine = other.startLine;
			startColumn = other.startColumn;
		}
		if (other.endLine > endLine || (other.endLine == endLine && other.endColumn > endColumn)) {
			endLine = other.endLine;
			endColumn = other.endColumn;
		}
	}

	@Override
	public String toString() {
		return file + ":" + startLine + "." + startColumn + "-" + endLine + "." + endColumn;
	}
}
