// Stand-in for the maker's ch.tormelia.io.SerialOutputStream: the text serialization
// (null true false 42 42L 1.5 "text" #base64 [ v.. ] { k v.. } class{ name value.. }), UTF-8.
package ch.tormelia.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SerialOutputStream
{
   private OutputStream out;

   public SerialOutputStream(OutputStream out) { this.out=out; }

   // Writes straight through: callers close the underlying stream without flushing this one.
   private void put(String s)
   {
      try { out.write(s.getBytes(StandardCharsets.UTF_8)); }
      catch(IOException e) { throw new UncheckedIOException(e); }
   }

   private void token(String t) { put(t+" "); }

   public void write(Object o)
   {
      if(o==null) token("null");
      else if(o instanceof Serial) ((Serial)o).writeTo(this);
      else if(o instanceof Long) token(o+"L");
      else if(o instanceof String)
         token("\""+((String)o).replace("\\","\\\\").replace("\"","\\\"")
               .replace("\n","\\n").replace("\r","\\r").replace("\t","\\t")+"\"");
      else if(o instanceof byte[]) token("#"+Base64.getEncoder().encodeToString((byte[])o));
      else if(o instanceof Vector)
      {
         token("[");
         Vector v=(Vector)o;
         for(int i=0;i<v.size();i++) write(v.elementAt(i));
         token("]");
      }
      else if(o instanceof Hashtable)
      {
         token("{");
         Hashtable h=(Hashtable)o;
         Enumeration e=h.keys();
         while(e.hasMoreElements())
         {
            Object k=e.nextElement();
            write(k);
            write(h.get(k));
         }
         token("}");
      }
      else token(o.toString()); // Boolean, Integer, Double
   }

   public void write2(String name,Object value)
   {
      token(name);
      write(value);
      put("\n");
   }

   public void openComplexObject(String className) { token(className+"{"); }

   public void closeComplexObject() { put("}\n"); }

   public static boolean saveObject(String file,Object o)
   {
      try
      {
         FileOutputStream f=new FileOutputStream(file);
         try { new SerialOutputStream(f).write(o); }
         finally { f.close(); }
         return true;
      }
      catch(Exception e) { return false; }
   }
}
