/**
 * Adds more information to an exception.
 */
class WrappedException extends Exception{
	private String reason;
	public WrappedException(Exception e, String where) {
		// If e is null this throws NullPointerException; the text is where, then " > ", then e's
		// text.
		reason = where + " > " + e.toString();
	};
	public String toString() {
		return reason;
	};
};
