package log;

/** The oldest parts' name for the app's logger, log.Logger. */
public class AppLog extends Logger {
}
