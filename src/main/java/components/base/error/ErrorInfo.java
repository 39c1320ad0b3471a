package components.base.error;

/**
 * Where an exception was thrown and what it says.
 */
public class ErrorInfo {
	public String classname = "";
	public String methodname = "";
	private final Throwable error;

	public ErrorInfo(Throwable error) {
		this.error = error;
		StackTraceElement[] stack = error.getStackTrace();
		// A stack can be empty when the exception was made without a writable stack trace; the
		// names then stay empty strings.
		if (stack.length > 0) {
			classname = stack[0].getClassName();
			methodname = stack[0].getMethodName();
		}
	}

	/**
	 * The exception's message, or its class name when it has none.
	 */
	public String getMessage() {
		return error.getMessage() != null ? error.getMessage() : error.getClass().getName();
	}
}
