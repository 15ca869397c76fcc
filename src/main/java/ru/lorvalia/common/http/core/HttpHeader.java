/*
 * Names common header fields and reads Content-Length from an HttpHeaders as a number, falling
 * back to 0.
 */
package ru.lorvalia.common.http.core;

public abstract class HttpHeader {

    public static String APPLICATION_AUTHENTICATION = "Application-Authentication";
    public static String AUTHORIZATION = "Authorization";
    public static String CONTENT_LENGTH = "Content-Length";
    public static String CACHE_CONTROL = "Cache-Control";
    public static String CONTENT_TYPE = "Content-Type";

    static long getContentLength(HttpHeaders headers) {
        int length;
        try {
            // parseInt throws NumberFormatException for null, non-numeric or out-of-int-range
            // text, so each of these yields 0; "42" gives 42.
            length = Integer.parseInt(headers.getFirst(CONTENT_LENGTH));
        } catch (NumberFormatException e) {
            length = 0;
        }
        return length;
    }

}
