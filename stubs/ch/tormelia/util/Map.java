// Stand-in for the maker's ch.tormelia.util.Map: a Hashtable whose put of a null value removes the key.
package ch.tormelia.util;

import java.util.Hashtable;

public class Map extends Hashtable
{
   public Map() { super(); }
   public Map(int size) { super(size); }

   public synchronized Object put(Object key,Object value)
   {
      if(value==null) return remove(key);
      return super.put(key,value);
   }
}
