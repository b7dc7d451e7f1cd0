package ch.tormelia.appserver.util;

/**
 * The application server's name for the module's Log: one implementation serves both.
 */
public class Log extends unnamed.Log {
}
