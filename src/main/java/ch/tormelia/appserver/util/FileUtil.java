package ch.tormelia.appserver.util;

/**
 * The application server's name for the module's FileUtil: one implementation serves both.
 */
public class FileUtil extends unnamed.FileUtil {
}
