/*
 * Makes java.net cookie handling read and write the WebView's cookie store, so requests that use
 * this manager share cookies with web views. get builds a Cookie header from the WebView's cookies
 * for the URL. put copies every Set-Cookie or Set-Cookie2 value into that store and hands them
 * on to the inherited CookieStore, which is never exposed.
 */
package telvetro.listenyou;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewCookieManager extends CookieManager {

    private android.webkit.CookieManager webCookieManager;

    public WebViewCookieManager() {
        this(null, null);
    }

    WebViewCookieManager(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
        webCookieManager = android.webkit.CookieManager.getInstance();
    }

    @Override
    public Map<String, List<String>> get(URI url, Map<String, List<String>> headers) throws IOException {
        // Null arguments throw here, matching java.net.CookieManager.get, whereas put ignores
        // them.
        if (url == null || headers == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        String urlString = url.toString();
        Map<String, List<String>> cookieMap = new HashMap<>();
        // Request headers are ignored. The result is empty when the WebView has no cookie for the
        // URL; otherwise it holds one Cookie entry with the WebView's whole cookie string.
        if (webCookieManager.getCookie(urlString) != null) {
            cookieMap.put("Cookie", Arrays.asList(webCookieManager.getCookie(urlString)));
        }
        return cookieMap;
    }

    @Override
    public CookieStore getCookieStore() {
        // Always throws, since cookies are kept in the WebView rather than in a CookieStore.
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(URI url, Map<String, List<String>> headers) throws IOException {
        if (url == null || headers == null) {
            return;
        }

        String urlString = url.toString();

        for (String headerKey : headers.keySet()) {
            // Skips the null key that HttpURLConnection uses for the status line.
            if (headerKey == null) {
                continue;
            }

            // Header names match case-insensitively, and each value, such as one per Set-Cookie
            // line, is stored separately against the same URL.
            if (headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey.equalsIgnoreCase("Set-Cookie")) {
                for (String headerValue : headers.get(headerKey)) {
                    webCookieManager.setCookie(urlString, headerValue);
                }
            }
        }
        // The CookieStore given to the constructor keeps them too.
        super.put(url, headers);
    }
}
