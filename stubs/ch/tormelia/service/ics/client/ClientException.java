// Stand-in for the ICS client's exception: thrown by ClientSession when a script can't be started.
package ch.tormelia.service.ics.client;

public class ClientException extends Exception {
	public ClientException(String message) {
		super(message);
	}
}
