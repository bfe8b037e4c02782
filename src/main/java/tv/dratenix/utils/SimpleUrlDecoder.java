/*
 * Turns an encoded URL into readable text. It percent-decodes the whole string as UTF-8, then
 * finds the authority and converts it from its ASCII-compatible IDN form to Unicode. getAuthority
 * locates the part after the "//" that follows the first colon, and decode splices the converted
 * text back in its place.
 */
package tv.dratenix.utils;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Objects;

import tv.dratenix.support.LoiLog;

@SuppressWarnings("WeakerAccess")
public class SimpleUrlDecoder{

    private static String getAuthority(String decodedUrl){
        final int authorityStartIndex;
        {
            int firstColonIndex = decodedUrl.indexOf(":");
            // With no colon, firstColonIndex is -1 and this checks the first two characters. A
            // string shorter than the span needed yields a shorter piece that does not match.
            String doubleSlash = decodedUrl.substring(firstColonIndex + 1, Math.min(firstColonIndex + 3, decodedUrl.length()));
            if (!Objects.equals(doubleSlash, "//")){
                LoiLog.w("This url doesn't have authority : " + decodedUrl);
                return null;
            }
            authorityStartIndex = decodedUrl.indexOf("//", firstColonIndex + 1) + 2;
        }
        final int authorityEndIndex;
        {
            int slashIndex = decodedUrl.indexOf("/", authorityStartIndex);
            if (slashIndex == -1){
                authorityEndIndex = decodedUrl.length();
            } else {
                authorityEndIndex = slashIndex;
            }
        }
        final int queryEndIndex;
        {
            int queryIndex = decodedUrl.indexOf("?", authorityStartIndex);
            if (queryIndex == -1){
                queryEndIndex = decodedUrl.length();
            } else {
                queryEndIndex = queryIndex;
            }
        }
        final int hashEndIndex;
        {
            int hashIndex = decodedUrl.indexOf("#", authorityStartIndex);
            if (hashIndex == -1){
                hashEndIndex = decodedUrl.length();
            } else {
                hashEndIndex = hashIndex;
            }
        }
        // Each search falls back to the string's length when its character is absent, so the
        // smallest of the three indexes ends the authority.
        final int authorityLength = Math.min(authorityEndIndex, Math.min(queryEndIndex, hashEndIndex)) - authorityStartIndex;

        return decodedUrl.substring(authorityStartIndex, authorityStartIndex + authorityLength);

    }

    public static String decode(final String value) throws URISyntaxException, UnsupportedEncodingException{
        // URLDecoder also turns "+" into a space and throws IllegalArgumentException on malformed
        // percent escapes.
        String decodedValue = URLDecoder.decode(value, "UTF-8");
        String authority = getAuthority(decodedValue);

        // A URL without "//" after its scheme, such as a mailto link, comes back only
        // percent-decoded.
        if (authority == null){
            return decodedValue;
        }

        // Replace the authority with its Unicode form
        String decodedAuthority = IDN.toUnicode(authority);
        int authorityPosition = decodedValue.indexOf(authority);
        return decodedValue.substring(0, authorityPosition)
                + decodedAuthority
                + decodedValue.substring(authorityPosition + authority.length());
    }
}
