package logging;

/**
 * Contract for a logger with five severity levels, verbose, debug, info, warning and error. Each
 * level comes in two forms, a plain one and a WithThrowable one that also takes the throwable, so
 * adding a level means adding both methods. The tag is meant to name the class the call comes
 * from.
 */
public interface Logger2 {

    /**
     * Log a verbose message
     *
     * @param tag     the name of the class from which the log call originates
     * @param message the message to log
     */
    void verbose(String tag, String message);

    /**
     * Log a verbose message with Throwable
     *
     * @param tag       the name of the class from which the log call originates
     * @param message   the message to log
     * @param throwable the throwable
     */
    void verboseWithThrowable(String tag, String message, Throwable throwable);

    /**
     * Log a debug message
     *
     * @param tag     the name of the class from which the log call originates
     * @param message the message to log
     */
    void debug(String tag, String message);

    /**
     * Log a debug message with Throwable
     *
     * @param tag       the name of the class from which the log call originates
     * @param message   the message to log
     * @param throwable the throwable
     */
    void debugWithThrowable(String tag, String message, Throwable throwable);

    /**
     * Log an informative message
     *
     * @param tag     the name of the class from which the log call originates
     * @param message the message to log
     */
    void info(String tag, String message);

    /**
     * Log an informative message with Throwable
     *
     * @param tag       the name of the class from which the log call originates
     * @param message   the message to log
     * @param throwable the throwable
     */
    void infoWithThrowable(String tag, String message, Throwable throwable);

    /**
     * Log a warning message
     *
     * @param tag     the name of the class from which the log call originates
     * @param message the message to log
     */
    void warning(String tag, String message);

    /**
     * Log a warning message with Throwable
     *
     * @param tag       the name of the class from which the log call originates
     * @param message   the message to log
     * @param throwable the throwable
     */
    void warningWithThrowable(String tag, String message, Throwable throwable);

    /**
     * Log an error message
     *
     * @param tag     the name of the class from which the log call originates
     * @param message the message to log
     */
    void error(String tag, String message);

    /**
     * Log an error message with Throwable
     *
     * @param tag       the name of the class from which the log call originates
     * @param message   the message to log
     * @param throwable the throwable
     */
    void errorWithThrowable(String tag, String message, Throwable throwable);

}
