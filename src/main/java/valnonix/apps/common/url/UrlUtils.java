/*
 * String helpers for URLs: spotting http links, rewriting them to https, and giving bare addresses
 * a scheme.
 */
package valnonix.apps.common.url;

import java.util.regex.Pattern;

public class UrlUtils {
    private static final Pattern scheme = Pattern.compile("^([a-z][a-z0-9+.-]*://|about:|data:|javascript:)", Pattern.CASE_INSENSITIVE);

    public static boolean isHttpUrl(String url) {
        return url.trim().regionMatches(true, 0, "http://", 0, 7);
    }

    public static String toHttpsUrl(String url) {
        return "https://" + url.trim().substring(7);
    }

    /**
     * Trims the text and puts https:// in front when it names no scheme.
     */
    public static String normalizeUrl(String url) {
        url = url.trim();
        return scheme.matcher(url).find() ? url : "https://" + url;
    }
}
