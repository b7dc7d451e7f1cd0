package ch.tormelia.appserver;

/**
 * The application server's name for the module's UserDB: one implementation serves both.
 */
public class UserDB extends unnamed.UserDB {
}
