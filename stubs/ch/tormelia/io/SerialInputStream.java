// Stand-in for the maker's ch.tormelia.io.SerialInputStream: reads what SerialOutputStream writes.
package ch.tormelia.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

public class SerialInputStream
{
   private Reader in;
   private String last=null;
   private boolean again=false;

   public SerialInputStream(InputStream in)
   { this.in=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8)); }

   /** The next token as written (strings with quotes and escapes), null at the end. */
   public String readNextToken()
   {
      if(again) { again=false; return last; }
      try
      {
         int c=in.read();
         while(c!=-1 && Character.isWhitespace(c)) c=in.read();
         if(c==-1) return last=null;
         StringBuilder b=new StringBuilder();
         boolean quoted=false;
         while(c!=-1 && (quoted || !Character.isWhitespace(c)))
         {
            b.append((char)c);
            if(quoted && c=='\\')
            {
               c=in.read();
               if(c!=-1) b.append((char)c);
            }
            else if(c=='"') quoted=!quoted;
            c=in.read();
         }
         return last=b.toString();
      }
      catch(IOException e) { return last=null; }
   }

   /** The next readNextToken or read gives the last token again. */
   public void reReadNextToken() { again=true; }

   /** The next object, null at the end. */
   public Object read() { return value(readNextToken()); }

   private Object value(String t)
   {
      if(t==null || t.equals("null")) return null;
      if(t.startsWith("\""))
      {
         StringBuilder b=new StringBuilder();
         for(int i=1;i<t.length()-1;i++)
         {
            char c=t.charAt(i);
            if(c=='\\')
            {
               c=t.charAt(++i);
               if(c=='n') c='\n';
               else if(c=='r') c='\r';
               else if(c=='t') c='\t';
            }
            b.append(c);
         }
         return b.toString();
      }
      if(t.equals("["))
      {
         Vector v=new Vector();
         while(true)
         {
            t=readNextToken();
            if(t==null || t.equals("]")) return v;
            v.addElement(value(t));
         }
      }
      if(t.equals("{"))
      {
         Hashtable h=new Hashtable();
         while(true)
         {
            t=readNextToken();
            if(t==null || t.equals("}")) return h;
            Object k=value(t);
            Object o=read();
            if(k!=null && o!=null) h.put(k,o);
         }
      }
      if(t.endsWith("{"))
      {
         try
         {
            Serial s=(Serial)Class.forName(t.substring(0,t.length()-1))
               .getConstructor().newInstance();
            return s.readFrom(this);
         }
         catch(ReflectiveOperationException e) { throw new RuntimeException(e); }
      }
      if(t.startsWith("#")) return Base64.getDecoder().decode(t.substring(1));
      if(t.equals("true")) return Boolean.TRUE;
      if(t.equals("false")) return Boolean.FALSE;
      if(t.endsWith("L")) return Long.valueOf(t.substring(0,t.length()-1));
      if(t.matches("-?[0-9]+")) return Integer.valueOf(t);
      return Double.valueOf(t);
   }

   /** The first object of a file, null when missing or unreadable. */
   public static Object loadObject(String file)
   {
      try
      {
         FileInputStream f=new FileInputStream(file);
         try { return new SerialInputStream(f).read(); }
         finally { f.close(); }
      }
      catch(Exception e) { return null; }
   }
}
