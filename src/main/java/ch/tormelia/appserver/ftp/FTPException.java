package ch.tormelia.appserver.ftp;

/**
 * An FTP command that fails; its message follows the 550 reply code.
 */
public class FTPException extends Exception {

    public FTPException(String message) {
        super(message);
    }
}
