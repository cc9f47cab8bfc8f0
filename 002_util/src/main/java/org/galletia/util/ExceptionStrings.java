package org.galletia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as Strings, for display in text viewers.
 */
public final class ExceptionStrings {

    /**
     * The throwable and its own frames, then each cause by its description.
     *
     * @param t the throwable to describe
     * @return the trace as text
     */
    public static String traceToString(Throwable t) {
        StringBuilder sb = new StringBuilder(t.toString());
        for (StackTraceElement frame : t.getStackTrace()) {
            sb.append(System.lineSeparator()).append("\tat ").append(frame);
        }
        for (Throwable cause = t.getCause(); cause != null; cause = cause.getCause()) {
            // Causes appear by toString only, without their frames or suppressed exceptions.
            sb.append(System.lineSeparator()).append("Caused by: ").append(cause);
        }
        return sb.toString();
    }

    /**
     * The full trace, with every cause and suppressed exception.
     *
     * @param t the throwable to describe
     * @return the trace as text, as printStackTrace writes it
     */
    public static String fullTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        // printStackTrace adds causes' frames, "... n more" elision, suppressed exceptions and
        // circular-reference markers.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private ExceptionStrings() {
        //This class is not supposed to be instantiated
    }
}
