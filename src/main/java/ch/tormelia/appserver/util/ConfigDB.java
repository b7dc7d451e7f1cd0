package ch.tormelia.appserver.util;

/**
 * The application server's name for the module's ConfigDB: one implementation serves both.
 */
public class ConfigDB extends unnamed.ConfigDB {
}
