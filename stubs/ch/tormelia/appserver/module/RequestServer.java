// Stand-in for the application server host: the interface of a module it loads.

package ch.tormelia.appserver.module;

public interface RequestServer {

	public void init(AppServer app);

	public void terminate();

	public String getName();

	public String getVersion();

	public int getLoadOrder();

	public void execute(Request r);

}
