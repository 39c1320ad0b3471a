package components.base.utils;

public class TraceUtils {

	/**
	 * Name of a method on the current call stack: 0 is the method calling this one, 1 its caller
	 * and so on; "" when the stack is not that deep.
	 */
	public static String getMethodName(int depth) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// stack[0] is this method, hence the +1.
		if (depth + 1 >= stack.length)
			return "";
		return stack[depth + 1].getClassName() + "." + stack[depth + 1].getMethodName();
	}

	/**
	 * The current thread's call stack, one frame a line, without this method.
	 */
	public static String getStackTrace() {
		StringBuilder result = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// Starts at 1 to skip this frame. Each line begins with a separator, so the text starts
		// with one.
		for (int i = 1; i < stack.length; i++)
			result.append(System.lineSeparator()).append("\tat ").append(stack[i]);
		return result.toString();
	}
}
