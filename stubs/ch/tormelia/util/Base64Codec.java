// Stand-in for the maker's ch.tormelia.util.Base64Codec: Base64 text to a UTF-8 string.
package ch.tormelia.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Codec
{
   public static String decode(String s)
   { return new String(Base64.getDecoder().decode(s),StandardCharsets.UTF_8); }
}
