/*
 * Serves numbered client requests for a map and order server: execute stores the request, its
 * arguments and environment in fields, finds the session and calls one handler per request id.
 * Each handler reads positional entries from the shared arguments Vector and leaves its output in
 * the results field, which execute then hands back to the request; failures are reported with
 * setError on the request. Only request id 0 (connect) runs without a session, so every other
 * handler relies on s being set by execute. Price info stored in the session by calculatePrice is
 * later read by sendOrder and executeOrder.
 */
package unnamed;

import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.service.geomap.image.ImageSession;
import ch.tormelia.service.geomap.vector.VectorSession;
import ch.tormelia.util.Base64Codec;
import ch.tormelia.util.CgiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ClientImpl dispatches all client requests and executes them.
 */
public class ClientImpl
{
	/**
	* Error code for login
	*/
	public static final int INVALID_USER_PASSWORD = 1000;

	/**
	* Error code for insufficient privilege
	*/
	public static final int INSUFFICIENT_PRIVILEGE = 1001;

	/**
	* Error code for session lost
	*/
	public static final int NO_ACTIVE_SESSION = 1002;

	/**
	* Error code for missing graphic view
	*/
	public static final int NO_ACTIVE_GRAPHIC_VIEW = 1003;

	/**
	* Error codes for order
	*/
	public static final int INSUFFICIENT_ORDER_ARGUMENTS = 1004;

    /**
     * Missing userinfo
     */
    public static final int INVALID_USER = 1005;

    /**
     * Error code for failures in writing or reading job files, in running the send-order trigger
     * and in uploading a file.
     */
    public static final int INTERNAL_ERROR = 1006;

	/**
	 * Request being served; set by execute and used by every handler to report errors through
	 * setError.
	 */
	private Request r;

	/**
	 * Session of the current request as found by execute; connect replaces it with the newly
	 * opened session.
	 */
	private Session s;

	/**
	 * Positional arguments of the request; each handler casts elements by index, so the client
	 * must send them in the order and types that handler expects.
	 */
	private Vector arguments;

	/**
	 * Output of the last handler; execute passes it to the request after dispatch.
	 */
	private Vector results;

	/**
	 * Request environment, read for the Authorization header in connect and for the Remote-Host
	 * entry in log lines.
	 */
	private Hashtable env;


	/**
	 * Binds the fields for this request and dispatches on the request id; any id other than 0 with
	 * no matching session ends with NO_ACTIVE_SESSION before a handler runs.
	 */
	public void execute(Request r)
	{
		this.r = r;

		arguments = r.getArguments();

		env = r.getEnv();

		int reqid = r.getRequestId();
		long sessionid = r.getSessionId();

		s = Session.getSession(sessionid);

		if (s == null && reqid != 0)
		{
			r.setError(NO_ACTIVE_SESSION, "no active session");

			return;
		}

		// touch is called on every request that finds a session, before its handler runs.
		if (s != null) s.touch();

		// execute function for requestid

		switch (reqid)
		{
			case 0	 		: connect(r); 			break;
			case 1 			: disconnect(); 		break;

			case 8			: getImage(); 			break;
			case 11			: getFirstLink(); 		break;
			case 17			: getAllLinks();		break;

			case 18         : upload();          	break;

			case 9			: executeQuery(); 		break;
			case 15      	: searchDataset(); 	    break;
			case 10  		: calculatePrice(); 	break;
			case 6       	: sendOrder(); 			break;
			case 20       	: getOrder(); 			break;
			case 16       	: executeOrder(); 		break;
			case 13	    	: executeProduct(); 	break;

			case 14 		: getEvents(); 			break;

			case 12     	: changePassword(); 	break;
			case 19  		: cancelPortalOrder(); break;

			default :

				// Any id without a case gets error code 3; this return skips setResults.
				r.setError(3, "unknown or depricated function");

				return;
		}

		// Reached after every known handler, also when that handler has set an error.
		r.setResults(results);
	}


    /**
     * load GIF icons for hotlinks
     */
    private Hashtable loadIcons()
    {
        // The user directory is tried first; only if listing it gives null (missing or not a
        // directory) is the system directory used.
        String dir = ConfigDB.getUserDir() + "/www/icons";

        String[] icons = new File(dir).list();

        if (icons == null)
        {
            dir = ConfigDB.getSystemDir() + "/www/icons";

            icons = new File(dir).list();
        }

        // Null when neither directory can be listed; connect then puts null in its icon slot.
        if (icons == null) return null;

        // Keys are lowercased file names, so Home.GIF is stored as home.gif; values hold the whole
        // file content.
        Hashtable result = new Hashtable(icons.length);

        for (int i=0; i < icons.length; i++)
        {
            if (! icons[i].toLowerCase().endsWith(".gif"))
            {
                continue;
            }

            String icon = dir + "/" + icons[i];

            // An icon whose reading throws IOException is left out; the other icons still load.
            try
            {
                FileInputStream in = new FileInputStream(icon);

                // The buffer is sized from the file size reported before reading.
                int length = (int) FileUtil.getFileSize(icon);

                byte[] buffer = new byte[length];

                int index = 0;
                int len;

                // read may return fewer bytes than asked, so index advances and length shrinks
                // until the buffer is full.
                while (length > 0)
                {
                    len = in.read(buffer, index, length);

                    index += len;

                    length -= len;
                }

                in.close();

                result.put(icons[i].toLowerCase(), buffer);

                buffer = null;
            }
            catch(IOException e) {}
        }

        return result;
    }


    /**
     * True only for the client values clienta and clienti that connect stores in the session;
     * these clients get no products, no query value lists and no icons.
     */
    private boolean isCellphoneClient()
    {
        String client = s.getClient();

        return (client.equals("clienta") || client.equals("clienti"));
    }

	/**
	* connect with optional client argument
	*/
	public void connect(Request r)
	{
	    String user = null;

	    String password = null;

	    // HTTP user/password authentication...

	    String auth = (String) r.getEnv().get("Authorization");

		if (auth != null)
		{
			if (! auth.startsWith("Basic "))
		    {
				r.setError(INVALID_USER_PASSWORD, "HTTP-Authentification: unsupported authorization method");

				return;
		    }

			// The decoded text is split at its first colon, so a decoded u1:a:b yields user u1 and
			// password a:b.
			String decode = Base64Codec.decode(auth.substring(6));

			int index = decode.indexOf(":");

			if (index < 0)
			{
				r.setError(INVALID_USER_PASSWORD, "HTTP-Authentification: invalid user:password format");

				return;
			}

			user = decode.substring(0, index);

			password = decode.substring(index+1);
		}

		// user/password as html parameter

		else
	    {
			// Without the header the request must carry at least two arguments, or elementAt
			// throws.
			user     = (String) arguments.elementAt(0);
			password = (String) arguments.elementAt(1);
	    }

		String client = "all";

		// Argument 2, if present, names the client, also when credentials came from the header;
		// all is the default.
		if (arguments.size() > 2)
		{
		    client = (String) arguments.elementAt(2);
		}

        // Session.connect returns null for a failed login, which is logged with the remote host
        // when it is known.
        s = Session.connect(user, password);

		if (s == null)
		{
			String remote_host = (String) env.get("Remote-Host");

			if (remote_host != null)
				Log.security("remote host for client request is " + remote_host);

			r.setError(INVALID_USER_PASSWORD, "invalid user/password");

			return;
		}

		// Must come before isCellphoneClient below, which reads the client from the session.
		s.setClient(client);

    	IServerUser u =  s.getUser();

        // A user without client privilege is disconnected again at once, so a refused login leaves
        // no open session.
        if (!u.hasClientPrivilege())
        {
            Log.security(u.getName()+ " has no CLIENT privilege");

            s.disconnect();

            r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege");

            return;
        }

        // Results are built in a fixed order that clients read by position: session id,
        // preferences, products, queries, layer names of the preferred view, privileges, online
        // views, icons.
        results = new Vector(8);

        // get session id

        results.addElement(new Integer(s.getID()));

        // get preferences

        results.addElement(u.getPreferences());

        // get products

        Vector products = new Vector(10);

        // Products are listed only for non-cellphone clients and only those whose client equals
        // the requested one or all; names unknown to ProductDB are skipped.
        if (!isCellphoneClient())
        {
            Enumeration e = u.getProducts().elements();

            while(e.hasMoreElements())
            {
                String name = (String) e.nextElement();

                IServerProduct p = ProductDB.getProduct(name);

                if (p != null && (p.getClient().equals(client) || p.getClient().equals("all")))
                {
                    products.add(p);
                }
            }
        }

        results.addElement(products);

        // get queries

        Vector queries = new Vector(10);

        Enumeration e = u.getQueries().elements();

        while(e.hasMoreElements())
        {
            Hashtable q = QueryDB.getQuery((String)e.nextElement());

            if (q == null) continue;

            // For cellphone clients the values and visible_values entries are removed from each
            // field of the table QueryDB returned.
            if (isCellphoneClient())
            {
                Vector fields = (Vector) q.get("fields");

                for(int i=0; i<fields.size(); i++)
                {
                    Hashtable field = (Hashtable) fields.elementAt(i);

                    if (field.get("values") != null)
                    {
                        field.remove("values");
                        field.remove("visible_values");
                    }
                }
            }

            queries.add(q);
        }

        results.addElement(queries);

        // get layer panel from prefered view

        Hashtable p = u.getPreferences();

        // The preferred view is named by the display.view preference; its layer names are copied
        // into a new Vector.
        Vector oview = ViewDB.getOldView((String) p.get("display.view"));

		Vector view = new Vector(10);

		Enumeration e1 = oview.elements();

		while(e1.hasMoreElements())
		{
			String name = (String)e1.nextElement();

			view.add(name);
		}

		results.addElement(view);

        // get access privileges

        results.addElement(u.getPrivileges());

        // get online views

        Vector views = new Vector(10);

        Enumeration e2 = u.getViews().elements();

        while(e2.hasMoreElements())
        {
            String name = (String) e2.nextElement();

            Hashtable v = ViewDB.getView(name);

            if (v != null) views.add(v);
        }

        results.addElement(views);

        // get hotlink icons

        if (isCellphoneClient())
        {
            // Cellphone clients get an empty icon table instead of loading the icon files.
            results.add(new Hashtable(0));
        }
        else
        {
            results.add(loadIcons());
        }

		Log.message("session opened for user " + u.getName()+ " at " + env.get("Remote-Host") + "/" + client);
	}


    /**
	* disconnect with preferences argument
	*/
	public void disconnect()
	{
        // Argument 0, when sent, holds preferences to save; they are stored only for users without
        // multi-session privilege.
        if (arguments.size() >= 1)
        {
		   Hashtable preferences = (Hashtable) arguments.elementAt(0);

  		   IServerUser u =  s.getUser();

  		   if (!u.hasMultiSessionPrivilege())
  		   {
  		   	   u.setPreferences(preferences);

  			   UserDB.updateUser(u);
  		   }
        }

        // The session is disconnected whether or not preferences were saved; the log line still
        // reads the user from it afterwards.
        s.disconnect();

		Log.message("session closed for user " + s.getUser().getName() + " at " + env.get("Remote-Host"));
	}


	/**
	 * Counter shared by all instances; reads and updates happen under the lock on sentinel.
	 */
	static int nextImage = 0;

	static Integer sentinel = new Integer(0);

    /**
     * Ids count up from 0 to 99; once the counter has reached 100 it is reset to 0.
     */
    private int getNextImageId()
    {
		synchronized(sentinel)
		{
	    	int image;

	    	if (nextImage < 100)
			{
				image = nextImage;

				nextImage++;
			}
			else
			{
				nextImage = 0;

			  	image = nextImage;
			}

			return image;
		}
    }

	/**
	* dynamic map engine for clients
	*/
    private void getImage()
	{
        // Arguments are the selection, the image width and height in pixels and an optional scale
        // at index 3.
        IServerSelection sel = (IServerSelection) arguments.elementAt(0);
        int width            = ((Integer) arguments.elementAt(1)).intValue();
        int height           = ((Integer) arguments.elementAt(2)).intValue();


		int scale;

		// Without a given scale it is the selection width divided by width times the configured
		// pixel size, e.g. 5000 units over 500 pixels with pixel size 0.0002 gives 5000 / 0.1 =
		// 50000.
		if (arguments.size() == 4)
		{
		    scale = ((Integer) arguments.elementAt(3)).intValue();
		}
		else
		{
		    // calculate scale

		    scale = (int)
		    Math.abs((sel.getMaxX() - sel.getMinX())/(width * ConfigDB.getPixelSize()));
		}

		// User prefix and file filter are copied onto the selection before rendering.
		sel.setPrefix(s.getUser().getPrefix());

		sel.setFileFilter(s.getUser().getFileFilter());

	   	// The query last stored by executeQuery in this session, if any, is attached to the
	   	// selection.
	   	String lastQuery = s.getLastQuery();

	   	if (lastQuery != null)
	   	{
		    sel.setQuery(QueryDB.getQuery(lastQuery));
	   	}

		// Without a free geomap server the request fails with code 4 before any image session is
		// opened.
		String server = GeoShopServer.app.getFreeServer("geomap", 0L);

        if (server == null)
        {
			Log.error("no GeoMapServer available");

            r.setError(4, "no GeoMapServer available");

			return;
        }

		try
		{
			ImageSession is = new ImageSession(server);

            is.setLogger(GeoShopServer.logger);

            // imageRequests counts images in progress; the inner catch and the success path each
            // decrement it again.
            GeoShopServer.imageRequests++;

			Vector ires = null;

			try
			{
				Hashtable view  = ViewDB.getView(sel.getView());

				Hashtable ips = new Hashtable(1);

				// Only the scale and a no_annotations flag are passed as image parameters; other
				// selection params are not forwarded here.
				ips.put("scale", ""+scale);

				for (int i=0; i < sel.getParams().size(); i++)
				{
				    String param = (String) sel.getParams().elementAt(i);

				    if (param.equals("no_annotations"))
				    {
						ips.put(param, "");
				    }
				}

		    	Vector layers   = ViewDB.expandViewLayers(sel, scale);

				ires = is.getImage(sel, width, height, ips, view, layers, s.getUser().getName());
			}
			catch(Exception ir)
			{
				r.setError(4, "getImage() " + ir.toString());

			  	GeoShopServer.imageRequests--;

		      	return;
			}

			GeoShopServer.imageRequests--;

	    	// Results are the fixed string unknown, then element 2 and element 0 of the image
	    	// server reply.
	    	results = new Vector(3);

	    	results.addElement("unknown");

	        results.addElement(ires.elementAt(2));

	        results.addElement(ires.elementAt(0));
		}
		catch(Exception e)
		{
		    r.setError(4, e.toString());
		}
	}


	/**
	* executes a registered query
	*/
	public void executeQuery()
	{
		String query = (String) arguments.elementAt(0);

		// The name is stored before lookup, so getImage uses it even when QueryDB does not know
		// it.
		s.setLastQuery(query);

		Hashtable params = (Hashtable) arguments.elementAt(1);

		results = new Vector(1);

		Hashtable q = QueryDB.getQuery(query);

		// For an unknown query results stays an empty Vector and only a log entry is written; no
		// error is set.
		if (q == null)
		{
		    Log.error("unknown query " + query);
		}
		else
		{
			// Only for the clienti client is the multi entry removed before the query runs.
			if (s.getClient().equals("clienti"))
			{
				q.remove("multi");
			}

	    	results.addElement(QueryDB.executeQuery(q, params));
		}
	}


	/**
	* gets the first link of the given object class for a x/y coordinate
	* and returns it URL-encoded
	***/
	public void getFirstLink()
	{
		// Arguments are the selection, x, y, the object class (trimmed) and an optional scale at
		// index 4, defaulting to 1000.
		IServerSelection sel = (IServerSelection) arguments.elementAt(0);

		double x = ((Double) arguments.elementAt(1)).doubleValue();
		double y = ((Double) arguments.elementAt(2)).doubleValue();

		String oclass = ((String) arguments.elementAt(3)).trim();

		int scale;

		if (arguments.size() == 5)
		{
		    scale = ((Integer) arguments.elementAt(4)).intValue();
		}
		else
		{
		    scale = 1000; // default scale
		}

        IServerUser u;

        // Exceptions while copying the user prefix and filter are swallowed, so the lookup still
        // runs with the selection as sent.
        try
        {
        	u = s.getUser();

	    	sel.setPrefix(u.getPrefix());

	    	sel.setFileFilter(u.getFileFilter());
        }
        catch(Exception e)
        {
        }

		String server = GeoShopServer.app.getFreeServer("geomap", 0L);

		// From here s names this local VectorSession, which hides the session field for the rest
		// of the method.
		VectorSession s = new VectorSession(server);

		try
		{
	    	ViewDB.expandViewLayers(sel, scale);

	    	String link = s.getFirstLink(sel, x, y, oclass);

	    	if (link != null)
	    	{
		        // results is assigned only when a link is found; the link is URL-encoded.
		        results = new Vector(1);

		        results.add(CgiUtil.encodeURL(link));
	     	}
		}
		catch(Exception e)
		{
		    r.setError(4, e.toString());
		}
	}


	/**
	* get all links for a x/y coordinate
	* including the links of underlying layers
	***/
	public void getAllLinks()
	{
		// Arguments are the selection, x, y and an optional scale at index 3, defaulting to 1000.
		IServerSelection sel = (IServerSelection) arguments.elementAt(0);

		double x = ((Double) arguments.elementAt(1)).doubleValue();
		double y = ((Double) arguments.elementAt(2)).doubleValue();

		int scale;

		if (arguments.size() == 4)
		{
		    scale = ((Integer) arguments.elementAt(3)).intValue();
		}
		else
		{
		    scale = 1000; // default scale
		}

		try
		{
			IServerUser u = s.getUser();

			sel.setPrefix(u.getPrefix());

			sel.setFileFilter(u.getFileFilter());
		}
		catch(Exception e)
		{
		}

		String server = GeoShopServer.app.getFreeServer("geomap", 0L);

		VectorSession s = new VectorSession(server);

		try
		{
	    	ViewDB.expandViewLayers(sel, scale);

	    	results = s.getAllLinks(sel, x, y);

            // encode links

            if (results.size() > 0)
            {
                // The reply is told apart by the class name of its first element: java.lang.String
                // upper-cased has STRING at index 10, so the odd positions 1, 3, 5 are encoded and
                // even ones left as they are; otherwise each element is a table whose link entry
                // is encoded.
                if (results.elementAt(0).getClass().getName().toUpperCase().indexOf("STRING") > 0)
                {
                    for(int i=0; i< results.size(); i++)
                    {
                        if (i % 2 == 0) continue;

                        String link = (String) results.elementAt(i);

                        results.setElementAt(CgiUtil.encodeURL(link),i);
                    }
                }
                else
                {
                    for(int i=0; i< results.size(); i++)
                    {
                        Hashtable h = (Hashtable) results.elementAt(i);

                        String l = (String) h.get("link");

                        l = CgiUtil.encodeURL(l);

                        h.put("link", l);

                        results.setElementAt(h, i);
                    }
                }
            }
		}
		catch(Exception e)
		{
            // Errors are logged with the exception and returned as code 4.
            Log.error("exception in getAllLinks", e);

		    r.setError(4, e.toString());
		}
	}


	/**
	* searches a given dataset
	*/
	public void searchDataset()
	{
		// Arguments are category, subcategory and keyword; only the user's first product is passed
		// to the search, and a user with no products gets an empty Vector.
		String category   = (String) arguments.elementAt(0);

		String subcategory = (String) arguments.elementAt(1);

		String keyword     = (String) arguments.elementAt(2);

		results = new Vector(1);

		Vector prods = s.getUser().getProducts();

		if (prods.size() > 0)
		  results.addElement(
		     QueryDB.searchDataset(category, subcategory, keyword, (String) prods.elementAt(0)));
		else
		  results.addElement(new Vector(0));
	}


    /**
	* send order
	*/
	public synchronized void sendOrder()
	{
	  	// The client's user definition is read before setUserDef below replaces it with the
	  	// session user.
	  	IServerOrder o = (IServerOrder) arguments.elementAt(0);

          // User arguments of product

        IServerUser ou = o.getUserDef();

	  	if (!o.orderInfoIsComplete())
		{
		    r.setError(INSUFFICIENT_ORDER_ARGUMENTS, "insufficient order arguments");

		  	return;
		}

        IServerUser su = s.getUser();

        // The session user's password is set to empty before that user is attached to the order.
        su.setPassword("");

		o.setUserDef(su);

		o.setUser(su.getName()); // normalize user name !

        // Prefix and file filter from the client's user definition fill in only where the session
        // user has none (null or empty).
        if (ou != null)
        {
            if (su.getPrefix() == null || su.getPrefix().equals(""))
            {
                if (ou.getPrefix() != null) su.setPrefix(ou.getPrefix());
            }

            if (su.getFileFilter() == null || su.getFileFilter().size() == 0)
            {
                if (ou.getFileFilter() != null) su.setFileFilter(ou.getFileFilter());
            }
        }

        IServerProduct p = o.getProduct();

		// For a product without a price function any price info from an earlier calculatePrice is
		// cleared, so the order gets price 0.0 and an empty currency.
		if (p.getPriceFunction() == null)
		{
		    s.setPriceInfo(null);

			s.setPriceOpts(null);
		}

		// get price from session

		Vector pi = s.getPriceInfo();

		// Price info layout: element 0 is the price as Double, element 1 the currency, and later
		// elements are text lines for price.txt.
		if (pi != null)
		{
			double price = ((Double) pi.elementAt(0)).doubleValue();

			o.setPrice(price);

			String currency = (String) pi.elementAt(1);

			o.setCurrency(currency);
		}
		else
		{
		   	o.setPrice(0.0);

	   	   	o.setCurrency("");
		}

		OrderJob j = new OrderJob(s.getUser().getName(), o, s.getPriceOpts());

		// add preview-image

		Hashtable params = o.getProduct().getParams();

		String imageurl = (String) params.get("selection_url");

		// The part of selection_url from /image? on is appended to the local URL with
		// image_format=gif and this session id, e.g. /image?a=1 becomes local URL plus
		// /image?a=1&image_format=gif&sessionid=42 for session 42.
		if (imageurl != null)
		{
		    // build the local image URL and save the selection image
            // to the order output directory

			imageurl = ConfigDB.getLocalURL() +
			   imageurl.substring(imageurl.indexOf("/image?"),imageurl.length()) +
			   "&image_format=gif&sessionid=" + s.getID();

			String selection_image1 = j.getOutputDirHTTP() + "/order.gif";

			String selection_image2 = j.getOutputDirHTTP() + "/order.gif";

			// If the HTTP output path contains /download/, the second path is the host URL plus
			// the part from /download/ on; otherwise both paths are the same.
			int p1 = selection_image1.indexOf("/download/");

			if (p1 >= 0)
			{
			    selection_image2 = ConfigDB.getHostURL() + selection_image1.substring(p1);
			}

			// ORDER_IMAGE defaults to ON; then the image is saved as order.gif in the output
			// directory and both paths stored in the product params, else both are stored as empty
			// strings.
			if (ConfigDB.getOptionNVL("ORDER_IMAGE","ON").equals("ON"))
			{
				RasterUtil.saveURL(imageurl, j.getOutputDirWin() + "/order.gif");

			    params.put("selection_image1", selection_image1);

			    params.put("selection_image2", selection_image2);
			}
			else
			{
			    params.put("selection_image1", "");

			    params.put("selection_image2", "");
			}

			// Params are written back and the order stored again so the image paths are kept with
			// it.
			o.getProduct().setParams(params);

			OrderDB.update(o);
		}

		// execute confirm handler

		if (!j.confirmOrder())
		{
			// A refused confirmation deletes the job's files and returns -1 in place of an order
			// number, with no error set.
			j.deleteFiles();

			results = new Vector(1);

			results.addElement(new Integer(-1));

			return;
		}

		// execute on_sendorder handler

		if (!j.executeOnSendOrder())
		{
		   	// When the on_sendorder handler fails the job is not queued.
		   	r.setError(INTERNAL_ERROR, "unable to run ON_SENDORDER trigger");

  			return;
		}

		// write price.txt

		if (pi != null)
		{
	    	String price_file = j.getOutputDirWin() + "/price.txt";

	    	FileUtil.createFile(price_file);

	    	Enumeration e = pi.elements();

		  	// The first two elements, price and currency, are skipped; each further element
		  	// becomes one line of price.txt.
		  	e.nextElement();
		  	e.nextElement();

	    	while(e.hasMoreElements())
	    	{
	      		FileUtil.appendLine(price_file, (String) e.nextElement());
        	}
		}

		// add job and return job id & order url to client

		JobQueue.addJob(j);

		// The job is queued before the reply; results are the order number cast to int and the
		// order URL.
		results = new Vector(2);

		results.addElement(new Integer((int)o.getOrderNo()));

		results.addElement(j.getOrderURL());
	}


	/**
	* calculate order price
	*/
	public synchronized void calculatePrice()
	{
	  	// The price is computed by a VectorSession on a free geomap server and kept in the session
	  	// for a later sendOrder or executeOrder.
	  	IServerOrder o = (IServerOrder) arguments.elementAt(0);

		String server = GeoShopServer.app.getFreeServer("geomap", 0L);

		VectorSession cs = new VectorSession(server);

		try
		{
            // update product range

            if (o.getProduct().getFiles().size() > 0)
            {
                // When the product lists files, its range is replaced by the range computed from
                // those files.
                IServerSelection sel = new IServerSelection();

                DataIndex.setRangeFromFiles(sel, o.getProduct().getFiles());

                o.getProduct().setRange(sel.getMinX(), sel.getMinY(), sel.getMaxX(), sel.getMaxY());
            }

            o.setUserDef(s.getUser());

            o.setUser(s.getUser().getName());

            Hashtable preferences = s.getUser().getPreferences();

            Enumeration e = preferences.keys();

            while(e.hasMoreElements())
            {
                String key = (String) e.nextElement();

                // Only preferences whose key starts with price. are copied into the product
                // params, so price.discount is copied but display.view is not.
                if (!key.startsWith("price.")) continue;

                o.getProduct().getParams().put(key, preferences.get(key));
            }

			// Reply element 0 is the price info Vector, element 1 the price options table.
			Vector pres = cs.calculatePrice(o);

            s.setPriceInfo((Vector) pres.elementAt(0));

            s.setPriceOpts((Hashtable) pres.elementAt(1));

            results = new Vector(1);

			results.addElement(s.getPriceInfo());
		}
		catch(Exception e)
		{
		    r.setError(4, e.toString());
		}
	}


	/**
	* get order
	*/
	public synchronized void getOrder()
	{
	  	// Orders of other users come back as null, same as a missing order number.
	  	int orderno = ((Integer) arguments.elementAt(0)).intValue();

		IServerOrder o = OrderDB.read(orderno);

		// an order of another user is given out as unknown

		if (o != null && !s.getUser().getName().equals(o.getUser())) o = null;

		results = new Vector(1);

		results.addElement(o);
	}


	/**
	* change the password of the session user
	*/
	public void changePassword()
	{
		String password = (String) arguments.elementAt(0);

		IServerUser u =  s.getUser();

		results = new Vector(1);

		// Only users with the change_password privilege may change it; the reply is a Boolean and
		// a refusal sets no error.
		if (u.hasPrivilege("change_password"))
		{
			u.setPassword(password);

			UserDB.updateUser(u);

			Log.message("user "+u.getName()+" changed his password.");

			results.addElement(new Boolean(true));
		}
		else
		{
			Log.security("user "+u.getName()+" can not change his password.");

			results.addElement(new Boolean(false));
		}
	}


	/**
	* execute a product driver in selected range
	*/
	public synchronized void executeProduct()
	{
		// Arguments are the product name, minx, miny, maxx, maxy, a params table and a Vector of
		// input objects.
		String p = (String) arguments.elementAt(0);

		double minx = ((Double) arguments.elementAt(1)).doubleValue();

		double miny = ((Double) arguments.elementAt(2)).doubleValue();

		double maxx = ((Double) arguments.elementAt(3)).doubleValue();

		double maxy = ((Double) arguments.elementAt(4)).doubleValue();

		Hashtable params = (Hashtable) arguments.elementAt(5);

		Vector input = (Vector) arguments.elementAt(6);

		// check if product is allowed

		IServerUser u =  s.getUser();

		Vector ps = u.getProducts();

		String prod = null;

		Enumeration e = ps.elements();

		// prod stays non-null only when the name is in the user's product list; a product that
		// ProductDB does not know is refused as well, both with INSUFFICIENT_PRIVILEGE.
		while (e.hasMoreElements())
		{
		    prod = (String) e.nextElement();

		    if (prod.equals(p)) break;

		    prod = null;
		}

		if (prod == null)
		{
			r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege to execute product " + p);

			return;
		}

		IServerProduct product = ProductDB.getProduct(p);

		if (product == null)
		{
			r.setError(INSUFFICIENT_PRIVILEGE, "unknown product " + p);

			return;
		}

		// create job

		ProductJob j = new ProductJob(s.getUser().getName(), product, minx, miny, maxx, maxy, params);

		// create input file

		try
		{
		    // Input objects are serialized one after another into the job's input file before the
		    // job is run.
		    FileOutputStream fo   = new FileOutputStream(j.getInputFile());

            SerialOutputStream out = new SerialOutputStream(fo);

            for(int i=0; i< input.size(); i++)
            {
				out.write(input.elementAt(i));
			}

    		fo.close();
		}
		catch(Exception e1)
		{
		   	r.setError(INTERNAL_ERROR, "unable to create input file for product job " + p);

		   	return;
		}

		// execute job by job queue manager

		if (JobQueue.waitJob(j) != 0)
		{
		    // A nonzero wait result returns the job log path and an empty Vector, with no error
		    // set.
		    results = new Vector(2);

		    results.addElement(ConfigDB.getJobLogDir() + "/" + j.getId() + ".log");

		    results.addElement(new Vector(0));

		    return;
		}

		// get output file and return vector

		Vector res = new Vector(1000);

		try
		{
	      FileInputStream fi = new FileInputStream(j.getOutputFile());

	      SerialInputStream in = new SerialInputStream(fi);

	      // Objects are read until read returns null.
	      while(true)
	      {
	        Object obj = in.read();

	        if (obj == null) break;

	        res.addElement(obj);
	      }

	      fi.close();
		}
		catch(Exception e1)
		{
	   		// A read failure sets an error but the job state is still set and the log path is
	   		// returned with the objects read so far.
	   		Log.error("error reading output file ",  e1);

	   		r.setError(INTERNAL_ERROR, "unable to read output file of product job " + p);
        }

		j.setState(4);

   		results = new Vector(2);

   		results.addElement(ConfigDB.getJobLogDir() + "/" + j.getId() + ".log");

   		results.addElement(res);
	}


	/**
	* get data history events
	*/
	public synchronized void getEvents()
	{
		String models = (String) arguments.elementAt(0);

		Long from = (Long) arguments.elementAt(1);

		Long to = (Long) arguments.elementAt(2);

		// Each index found for the models and the from/to range is turned into an event with
		// toEvent, in the order DataIndex returns them.
		Vector indexes = DataIndex.getDataIndexes(models, from, to);

		results = new Vector(indexes.size());

		Enumeration e = indexes.elements();

		while(e.hasMoreElements())
		{
	  		Index i = (Index) e.nextElement();

	  		results.addElement(i.toEvent());
        }
	}

    /**
     * executes an order and waits for the order job to finish
     */
	public synchronized void executeOrder()
	{
  		// Unlike sendOrder there is no merge of the client's user definition, no preview image and
  		// no on_sendorder trigger, and the job is awaited instead of queued.
  		IServerOrder o = (IServerOrder) arguments.elementAt(0);

    	if (!o.orderInfoIsComplete())
		{
            r.setError(INSUFFICIENT_ORDER_ARGUMENTS, "insufficient order arguments");

			return;
	    }

    	s.getUser().setPassword("");

		o.setUserDef(s.getUser());

		o.setUser(s.getUser().getName()); // normalize user name !

		// get price from session

		Vector pi = s.getPriceInfo();

		if (pi != null)
		{
	    	double price = ((Double) pi.elementAt(0)).doubleValue();

	    	o.setPrice(price);

	    	String currency = (String) pi.elementAt(1);

	    	o.setCurrency(currency);
		}
		else
		{
		   	o.setPrice(0.0);

		   	o.setCurrency("");
		}

  		OrderJob j = new OrderJob(s.getUser().getName(), o, s.getPriceOpts());

		// execute confirm handler

		if (!j.confirmOrder())
		{
		    // A refused confirmation returns an empty URL and order number 0.
		    j.deleteFiles();

		    results = new Vector(2);

			results.addElement("");

			results.addElement(new Integer(0));

			return;
		}

		// write price.txt

		if (pi != null)
		{
	    	String price_file = j.getOutputDirWin() + "/price.txt";

	    	FileUtil.createFile(price_file);

	    	Enumeration e = pi.elements();

		 	e.nextElement();
		 	e.nextElement();

	    	while(e.hasMoreElements())
	    	{
	      		FileUtil.appendLine(price_file, (String) e.nextElement());
			}
		}

		// execute job by job queue manager

		if (JobQueue.waitJob(j) != 0)
		{
			// A failed job returns only the log path, while success returns the order URL then the
			// order number.
			results = new Vector(1);

			results.addElement(ConfigDB.getJobLogDir() + "/" + j.getId() + ".log");

			return;
		}

		j.setState(4);

		results = new Vector(2);

		results.addElement(j.getOrderURL());

		results.addElement(new Integer((int) o.getOrderNo()));
	}

	/**
	* receives a file from client and creates it on the host
	*/
	public synchronized void upload()
	{
		// Arguments are the file name and the file content as bytes; the user's upload directory
		// is created if missing.
		String fname = (String) arguments.elementAt(0);

		String fdir = ConfigDB.getUploadDir(s.getUser().getName());

		byte[] buffer = (byte[]) arguments.elementAt(1);

		try
		{
	   		if (! FileUtil.directoryExists(fdir))
	   		{
	    		FileUtil.createDirectory(fdir);
	   		}

	   		// Both paths are made canonical so .. segments are resolved before the check; a name
	   		// ../x resolves beside the upload directory and is refused.
	   		File base = new File(fdir + "/").getCanonicalFile();

	   		File target = new File(fdir + "/" + fname).getCanonicalFile();

	   		if (! isInsideDirectory(base, target))
	   		{
	   			throw new IOException("file name outside of upload directory");
	   		}

		   	FileOutputStream o = new FileOutputStream(target);

		   	o.write(buffer);

		   	o.flush();

		   	o.close();
		}
		catch(Exception e)
		{
		    // Any failure, including the outside-directory check, is reported as INTERNAL_ERROR
		    // naming the file and directory.
		    r.setError(INTERNAL_ERROR, "unable to create file " + fname + " in " + fdir);
		}

		buffer = null;
	}


	/**
	 * Walks up the parents of target and returns true once one equals base; target equal to base
	 * gives false since only its parents are compared.
	 */
	private static boolean isInsideDirectory(File base, File target)
	{
		for (File f = target.getParentFile(); f != null; f = f.getParentFile())
		{
			if (f.equals(base)) return true;
		}

		return false;
	}

 
    public void cancelPortalOrder()
    {
        // Argument 0 is a portal order number as Long; each OrderJob in the queue whose product
        // param portal_orderno matches it is stopped and removed.
        long portalorderno = ((Long) arguments.elementAt(0)).longValue();

        Log.message("canceling portal order " + portalorderno + " ...");

        Vector jobs = JobQueue.getJobs();

        for(int i=0; i<jobs.size(); i++)
        {
            Job j = (Job) jobs.elementAt(i);

            if (! (j instanceof OrderJob)) continue;

            IServerProduct p = ((OrderJob) j).getOrder().getProduct();

            String ordernos = (String) p.getParams().get("portal_orderno");

            // The param is parsed as int and compared with the long value; jobs without it are
            // skipped.
            if (ordernos == null || Integer.parseInt(ordernos) != portalorderno) continue;

            // ok, its the right job -> stop it

            j.stop();

            try
            {
                // wait until job is cancelled

                for(int d=0; d < 5; d++)
                {
                    // Up to five tries one second apart delete the job and stop as soon as the
                    // queue no longer finds it; any exception ends the waiting silently.
                    Thread.sleep(1000); // 1 second

                    JobQueue.deleteJob(j.getId());

                    if (JobQueue.getJob(j.getId()) == null)
                    {
                        break;
                    }
                }
            }
            catch(Exception e) {}
        }

        // Logged as cancelled also when no job matched.
        Log.message("portal order " + portalorderno + " cancelled.");
    }
}
