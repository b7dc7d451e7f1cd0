// Stand-in for the maker's ch.tormelia.io.Serial: an object written and read by the Serial streams.
package ch.tormelia.io;

public interface Serial
{
   /** Writes openComplexObject(class name), the fields by write2, closeComplexObject(). */
   void writeTo(SerialOutputStream o);

   /** Reads the name/value pairs and the closing "}"; returns the object read. */
   Object readFrom(SerialInputStream i);
}
