/**
 * Adds more information to an exception.
 */
class WrappedException extends Exception{
	private String reason;
	public WrappedException(Exception e, String rea) {
		// If e is null this throws NullPointerException; the text is rea, then " > ", then e's
		// text.
		reason = rea + " > " + e.toString();
	};
	public String toString() {
		return reason;
	};
};
