// Stand-in for the application server host's logger: each entry is one line on System.out.

package ch.tormelia.appserver.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Logger {

	private static final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private String name;

	public Logger(String name) {
		this.name = name;
	}

	public void log(String kind,String text) {
		System.out.println(LocalDateTime.now().format(format) + " " + kind + " " + name + " " + text);
	}

}
