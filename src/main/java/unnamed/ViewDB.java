package unnamed;

import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ViewDB implements Runnable {
    private static Map views = new Map();

    /**
     * initialize views cache
     */
    public static void initialize() {
        Log.message("initializing ViewDB ...");
        Log.incNestLevel();

        // load all view definitions
        getAllViews();

        // run view cache loader and updater
        new Thread(new ViewDB()).start();

        Log.decNestLevel();
    }

    /**
     * Get view definition
     *
     * @param view_name view name
     * @return view hashtable
     */
    public static Hashtable getView(String view_name) {
        if (view_name == null) return null;

        // look in cache
        Hashtable view = (Hashtable) views.get(view_name);
        // The cache is returned only when caching is enabled; otherwise the file is read again on
        // every call, though the fresh copy is still stored in the cache.
        if (ConfigDB.cacheViews() && view != null) return view;

        // open view
        String fname = viewFileName(view_name);
        if (fname == null) return null;
        view = (Hashtable) SerialInputStream.loadObject(fname);
        // A view that failed to load is not cached, so the next call tries the disk again.
        if (view != null)
            views.put(view_name, view);
        return view;
    }

    /**
     * Save view on disk
     *
     * @param view hashtable with view def
     */
    public static void saveView(Hashtable view) {
        String name = (String) view.get("name");
        if (name == null) return;

        String fname = viewFileName(name);
        if (fname == null) return;
        SerialOutputStream.saveObject(fname, view);
        views.put(name, view);
    }

    /**
     * Delete view on disk
     *
     * @param name view name
     */
    public static void deleteView(String name) {
        String fname = viewFileName(name);
        if (fname == null) return;
        FileUtil.deleteFile(fname);
        views.remove(name);
    }

    /**
     * Build the file name of a view, which must lie directly in the views directory
     *
     * @param view_name view name
     * @return file name or null if the name leads outside the views directory
     */
    private static String viewFileName(String view_name) {
        if (view_name == null) return null;
        String dir = ConfigDB.getViewsDir();
        // Both paths are canonicalized so that "." and ".." segments and links are resolved;
        // "v.vi" only serves as a name inside the views directory, whose canonical parent is the
        // directory itself.
        String fname = dir + "/" + view_name + ".vi";
        try {
            File base = new File(dir + "/" + "v.vi").getCanonicalFile().getParentFile();
            File parent = new File(fname).getCanonicalFile().getParentFile();
            // A name such as "a/../../x" resolves to a parent other than the views directory and
            // yields null, as does any name that puts the file in a subdirectory.
            if (base == null || !base.equals(parent)) return null;
        } catch (IOException e) {
            // Canonicalizing can fail; such a name is treated like one that leads outside the
            // directory.
            return null;
        }
        return fname;
    }

    /**
     * update all views from disk at regular intervals
     */
    public void run() {
        while (true) {
            try {
                // The interval is in seconds; the cache is rebuilt only while caching is enabled,
                // but the thread keeps waking up either way.
                Thread.sleep(ConfigDB.getViewDBInterval() * 1000);
                if (ConfigDB.cacheViews()) getAllViews();
            } catch (InterruptedException ie) {
                // Interruption is the only way the loop ends; any other exception is logged and
                // the next round proceeds.
                break;
            } catch (Exception e) {
                Log.error("ViewDB exception " + e);
            }
        }
    }

    /**
     * Recursively expand a view content into a set of layers
     *
     * @param all_views     all views encountered so far
     * @param layers        layers to expand
     * @param parent_layer  the view in which layers resides
     * @param area          selection area, checked against layer area ranges
     * @param scale         ignore scale range test if negative
     * @return a vector of layer hashtables all taken from views
     */
    private static Vector expandViewLayersSub(Hashtable all_views, Vector layers, Hashtable parent_layer, double area, int scale) {
        Vector expanded_layers = new Vector(layers.size() + 10);

        // for all layers in this view
        for (int i = 0; i < layers.size(); i++) {
            Hashtable layer = (Hashtable) layers.elementAt(i);
            String layer_name = (String) layer.get("name");
            if (layer_name == null) continue;
            int coloni = layer_name.indexOf(":");
            // A suffix after a colon is dropped for the lookup, so "roads:2" is looked up as
            // "roads"; the name stored in the layer keeps its suffix.
            if (coloni > 0) layer_name = layer_name.substring(0, coloni);

            // expand view only if not out of range
            Double min_range = (Double) layer.get("min_range");
            // Range bounds are inclusive and a missing bound means unbounded; an area of 50 passes
            // min_range 50 and max_range 50.
            if (min_range != null && min_range > area) continue;
            Double max_range = (Double) layer.get("max_range");
            if (max_range != null && max_range < area) continue;

            // check scale range
            if (scale >= 0) {
                Integer min_scale = (Integer) layer.get("min_scale");
                if (min_scale != null && min_scale > scale) continue;
                Integer max_scale = (Integer) layer.get("max_scale");
                if (max_scale != null && max_scale < scale) continue;
            }

            // inherit parent view properties (if set), on a copy so the sub-view itself is kept
            if (parent_layer != null) {
                layer = (Hashtable) layer.clone();
                if (parent_layer.get("alpha") != null)
                    layer.put("alpha", parent_layer.get("alpha"));
                if (parent_layer.get("quality") != null)
                    layer.put("quality", parent_layer.get("quality"));
                if (parent_layer.get("color") != null)
                    layer.put("color", parent_layer.get("color"));
                if (parent_layer.get("width") != null)
                    layer.put("width", parent_layer.get("width"));
                if (parent_layer.get("lstyle") != null)
                    layer.put("lstyle", parent_layer.get("lstyle"));
            }

            // if layer is a layer directory
            File ldir = new File(ConfigDB.getLayersDir() + "/" + layer_name);
            if (ldir.isDirectory()) {
                // A layer backed by a directory is a plain layer and is not expanded further;
                // layers are added at the front, so their order is reversed.
                expanded_layers.add(0, layer);
                continue;
            }

            // else use it as a view, if not already expanded
            if (all_views.get(layer_name) != null) continue;

            // get layer definition
            Hashtable view = getView(layer_name);
            if (view == null || view.get("layers") == null) continue;
            // Recorded before recursing so that the sub-view cannot expand itself again.
            all_views.put(layer_name, view);

            // recursively expand
            Vector expanded_view_layers = expandViewLayersSub(all_views, (Vector) view.get("layers"), layer, area, scale);

            // insert at top
            for (int j = expanded_view_layers.size() - 1; j >= 0; j--) {
                Hashtable view_layer = (Hashtable) expanded_view_layers.elementAt(j);
                expanded_layers.add(0, view_layer);
            }
        }

        return expanded_layers;
    }

    /**
     * Expand selection's view into a set of layers.
     * First search view named like sel.getView() to get all its layers,
     * then go through the layer names of sel.getParams() and
     * 1. if the view does not exist, add a layer with that name.
     * 2. If the view exists, put matching layers from view in correct order
     * 3. Expand possible views that might be included in the layer list
     *
     * @param sel   selection to be expanded (will be modified)
     * @param scale ignore scale range test if negative
     * @return the expanded layers as a vector of layer hashtables
     */
    public static Vector expandViewLayers(IServerSelection sel, int scale) {
        Hashtable all_views = new Hashtable();

        // get all layers from view with same name as selection
        Hashtable view = getView(sel.getView());
        // Registered so that a layer naming this same view is not expanded again.
        if (view != null) all_views.put(sel.getView(), view);

        // for all requested layers
        Vector layer_names = sel.getParams();
        Vector layers = new Vector();
        for (int i = 0; i < layer_names.size(); i++) {
            String layer_name = (String) layer_names.elementAt(i);
            int coloni = layer_name.indexOf(":");
            if (coloni > 0) layer_name = layer_name.substring(0, coloni);

            // ignore none layer
            if (layer_name.equals("none")) continue;

            // if view does not exist
            if (view == null) {
                Hashtable layer = new Hashtable();
                // The requested name keeps its colon suffix; only the comparison uses the stripped
                // name.
                layer.put("name", layer_names.elementAt(i));
                layers.add(0, layer);
            } else {
                Vector view_layers = (Vector) view.get("layers");
                if (view_layers == null) continue;
                for (int j = 0; j < view_layers.size(); j++) {
                    Hashtable view_layer = (Hashtable) view_layers.elementAt(j);
                    String view_layer_name = (String) view_layer.get("name");
                    if (view_layer_name == null) continue;
                    int colonj = view_layer_name.indexOf(":");
                    if (colonj > 0) view_layer_name = view_layer_name.substring(0, colonj);

                    if (view_layer_name.equals(layer_name)) {
                        // Every view layer whose stripped name matches is taken, so one requested
                        // name can yield several layers.
                        layers.add(0, view_layers.elementAt(j));
                    }
                }
            }
        }

        // expand layers from view parameters
        Vector expanded_layers = expandViewLayersSub(all_views, layers, null, sel.getArea(), scale);

        // modify layernames
        layer_names = new Vector(expanded_layers.size());
        for (int i = 0; i < expanded_layers.size(); i++) {
            Hashtable layer = (Hashtable) expanded_layers.elementAt(i);
            layer_names.add(layer.get("name"));
        }
        // The selection's parameters are overwritten with the names of the expanded layers, in
        // expanded order.
        sel.setParams(layer_names);

        return expanded_layers;
    }

    /**
     * extract a list of visible layer names from a view hashtable
     *
     * @param view         view hashtable
     * @param ignore_state ignore state
     * @param area         area checked against layer area ranges
     * @param scale        ignore scale range test if negative
     * @return vector with layer names
     */
    private static Vector getLayers(Hashtable view, boolean ignore_state, double area, int scale) {
        if (view == null) return new Vector(0);
        Vector ls = (Vector) view.get("layers");
        if (ls == null) return new Vector(0);

        Vector layers = new Vector(10);
        for (int i = 0; i < ls.size(); i++) {
            Hashtable l = (Hashtable) ls.elementAt(i);
            String name = (String) l.get("name");
            if (name == null) continue;

            // check scale range
            if (scale >= 0) {
                Integer min_scale = (Integer) l.get("min_scale");
                if (min_scale != null && min_scale > scale) continue;
                Integer max_scale = (Integer) l.get("max_scale");
                if (max_scale != null && max_scale < scale) continue;
            }

            // check area range
            Double min_range = (Double) l.get("min_range");
            if (min_range != null && min_range > area) continue;
            Double max_range = (Double) l.get("max_range");
            if (max_range != null && max_range < area) continue;

            // check state
            if (!ignore_state) {
                String state = (String) l.get("state");
                // Only the exact state "off" hides a layer; a missing state counts as visible.
                if (state != null && state.equals("off")) continue;
            }

            // Inserting at the front returns the names in reverse of their order in the view.
            layers.insertElementAt(name, 0);
        }

        return layers;
    }

    /**
     * Get a stack of layers compatible with user's views,
     * expand layers referring to other views
     *
     * @param u     server user
     * @param view  requested view
     * @param layers requested layer names or null
     * @param minX  bbox, used to compute the area for area ranges
     * @param minY  bbox, used to compute the area for area ranges
     * @param maxX  bbox, used to compute the area for area ranges
     * @param maxY  bbox, used to compute the area for area ranges
     * @param scale ignore layer outside scale range ( scale<0 -> no effect)
     * @return vector with layer names
     */
    public static Vector getfilteredLayers(IServerUser u, String view, String layers, double minX, double minY, double maxX, double maxY, int scale) {
        // calculate area in case of area-dependant layers
        double area = Math.abs((maxX - minX) * (maxY - minY));

        // remember scanned views to prevent duplicates
        Vector views = u.getViews();
        Vector scanned_views = new Vector(views.size());

        // add all views referenced through locals layers

        boolean scan = true;
        // Repeats until a pass adds no new view, so views referenced by views referenced from the
        // user's views are also allowed. The user's own views vector is extended in place.
        while (scan) {
            scan = false;
            for (int i = 0; i < views.size(); i++) {
                String vi = (String) views.elementAt(i);
                if (scanned_views.contains(vi)) continue;
                scanned_views.addElement(vi);

                // get view vi
                Hashtable v = ViewDB.getView(vi);
                if (v == null) continue;
                Vector ls = (Vector) v.get("layers");
                if (ls == null) continue;

                // process view layers
                for (int j = 0; j < ls.size(); j++) {
                    Hashtable l = (Hashtable) ls.elementAt(j);
                    String lname = (String) l.get("name");
                    if (lname == null) continue;
                    int coloni = lname.indexOf(":");
                    if (coloni > 0) lname = lname.substring(0, coloni);

                    // add layer view to allowed views
                    Hashtable lv = ViewDB.getView(lname);
                    // Only layer names that load as a view are added; names of plain layers are
                    // skipped here.
                    if (lv != null && !scanned_views.contains(lname)) {
                        views.addElement(lname);
                        scan = true;
                    }
                }
            }
        }

        // get all views
        Vector checked_views = new Vector(views.size());
        for (int i = 0; i < views.size(); i++) {
            String vi = (String) views.elementAt(i);
            Hashtable v = ViewDB.getView(vi);
            if (v != null) checked_views.addElement(v);
        }
        if (checked_views.size() == 0) {
            Log.error("user " + u.getName() + " has no valid view");
            return new Vector(0);
        }

        // concatenate all layers from all user's views
        // (use hashtable to prevent duplicate layer names)
        Hashtable possible_layers = new Hashtable(10);
        for (int i = 0; i < checked_views.size(); i++) {
            Hashtable v = (Hashtable) checked_views.elementAt(i);

            // add name and each layer name of that view
            possible_layers.put(v.get("name"), "on");
            Vector ls = getLayers(v, true, area, scale);
            for (int j = 0; j < ls.size(); j++)
                possible_layers.put(ls.elementAt(j), "on");
        }

        // get the WANTED layer list
        Vector selected_layers = null;
        // Precedence: an explicit layer list, then the requested view, then the first valid view
        // of the user. Only the view-based lists drop layers whose state is "off".
        if (layers != null) {
            selected_layers = StringUtil.toVector(layers);
        } else if (view != null) {
            // ----- get layers of the requested view
            Hashtable v = ViewDB.getView(view);
            if (v == null) {      // requested view does not exist
                return new Vector(0);
            } else {
                selected_layers = getLayers(v, false, area, scale);
            }
        } else {
            // ----- get layers of the FIRST view of the list
            Hashtable v = (Hashtable) checked_views.elementAt(0);
            selected_layers = getLayers(v, false, area, scale);
        }

        // return if nothing requested
        if (selected_layers.size() == 0) return new Vector(0);

        // create wanted layer list with authorized layers
        Vector filtered_layers = new Vector(selected_layers.size());
        for (int i = 0; i < selected_layers.size(); i++) {
            String lname = (String) selected_layers.elementAt(i);
            int coloni = lname.indexOf(":");
            if (coloni > 0) lname = lname.substring(0, coloni);
            // Authorization is checked on the stripped name, but the name added keeps its suffix
            // and the requested order.
            if (possible_layers.get(lname) != null)
                filtered_layers.addElement(selected_layers.elementAt(i));
        }

        // return list of wanted layers
        return filtered_layers;
    }

    /**
     * get names of layers on disk
     *
     * @return vector of strings
     */
    public static Vector getAllLayerNames() {
        String dir = ConfigDB.getLayersDir();

        // get directory list
        File d = new File(dir);
        String[] layers = d.list();
        // list() gives null when the path is not a readable directory; the result is then empty.
        if (layers == null)
            return new Vector(0);

        // collect layer directories
        Vector results = new Vector(layers.length);
        for (int i = 0; i < layers.length; i++) {
            File f = new File(dir, layers[i]);
            if (f.isDirectory())
                results.add(layers[i]);
        }

        return results;
    }

    /**
     * get top level content of a view
     * (does not fetch sub-views)
     *
     * @param view view name
     * @return view of layers as a vector of layer-names (Strings)
     */
    public static Vector getOldView(String view) {
        Vector result = new Vector(5);

        // open view
        Hashtable h = getView(view);
        if (h == null)
            return result;

        // get each layer
        Vector l = (Vector) h.get("layers");
        if (l == null)
            return result;

        // create result
        Enumeration e = l.elements();
        while (e.hasMoreElements()) {
            Hashtable ll = (Hashtable) e.nextElement();
            result.add(ll.get("name"));
        }

        return result;
    }

    /**
     * get a vector with all views
     *
     * @return vector with all views
     */
    public static Vector getAllViews() {
        File f = new File(ConfigDB.getViewsDir());
        String[] vs = f.list();
        // The cache is replaced before reloading, so each getView below misses it and reads the
        // file again; views whose files are gone drop out of the cache.
        views = new Map();

        // open each view file and add to result
        Vector result = new Vector();
        if (vs == null)
            return result;
        for (int i = 0; i < vs.length; i++) {
            String fname = ConfigDB.getViewsDir() + "/" + vs[i];
            if (FileUtil.getExtension(fname).equals("vi")) {
                // Strips the three characters of ".vi" to get the view name.
                String view_name = vs[i].substring(0, vs[i].length() - 3);
                Hashtable view = getView(view_name);
                // a view file that can't be read is left out
                if (view != null) result.add(view);
            }
        }

        return result;
    }

    /**
     * get a vector with all view names
     *
     * @return vector of views
     */
    public static Vector getAllViewNames() {
        Vector views = getAllViews();
        Vector view_names = new Vector(views.size());
        for (int i = 0; i < views.size(); i++) {
            Hashtable v = (Hashtable) views.elementAt(i);
            String name = (String) v.get("name");
            if (name != null) view_names.addElement(name);
        }
        return view_names;
    }
}
