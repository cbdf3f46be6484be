package telvetro.listenyou;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: the WebView's cookie store as a device keeps it, a cookie for the domain that
 * its Domain attribute names, else for the host that set it. Robolectric's own store keeps every
 * cookie for the host that set it, so a cookie that accounts.youtube.com sets for youtube.com
 * would never reach www.youtube.com there. AppTestCase puts this one in its place.
 */
@Implements(CookieManager.class)
public class DeviceCookieManager {
    private static Store store;

    @Implementation
    protected static CookieManager getInstance() {
        if (store == null) {
            store = new Store();
        }
        return store;
    }

    /**
     * Empties the store for the next test; the application keeps the instance that it got
     */
    static void reset() {
        getInstance().removeAllCookie();
    }

    static class Store extends RoboCookieManager {
        private final CookieStore cookies = new java.net.CookieManager().getCookieStore();

        private static URI site(String url) {
            try {
                URL parsed = new URL(url);
                return new URI(parsed.getProtocol(), parsed.getHost(), "/", null);
            } catch (java.io.IOException | URISyntaxException e) {
                throw new IllegalArgumentException(url, e);
            }
        }

        @Override
        public void setCookie(String url, String value) {
            for (HttpCookie cookie : HttpCookie.parse(value)) {
                cookies.add(site(url), cookie);
            }
        }

        @Override
        public String getCookie(String url) {
            List<String> pairs = new ArrayList<>();
            for (HttpCookie cookie : cookies.get(site(url))) {
                pairs.add(cookie.getName() + "=" + cookie.getValue());
            }
            return pairs.isEmpty() ? null : String.join("; ", pairs);
        }

        @Override
        public void removeAllCookie() {
            cookies.removeAll();
        }
    }
}
