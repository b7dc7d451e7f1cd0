// Stand-in for the maker's ch.tormelia.util.CgiUtil: URL encoding.
package ch.tormelia.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class CgiUtil
{
   public static String encodeURL(String s) { return URLEncoder.encode(s,StandardCharsets.UTF_8); }
}
