package telvetro.listenyou.helpers;

import android.webkit.CookieManager;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the signed-in account's cookies in the library store, so that a login survives a restart:
 * the cookies that responses set reach it through the process's cookie handler, and init hands the
 * stored ones back to the WebView's cookie manager, which the requests read.
 */
public class YoutubeClient implements CookieStore {
    private final DatabaseHelper store;
    private final Map<URI, List<HttpCookie>> cookies = new HashMap<>();

    public YoutubeClient(DatabaseHelper store) {
        this.store = store;
    }

    public void init() {
        cookies.clear();
        store.loadCookies(cookies);
        for (Map.Entry<URI, List<HttpCookie>> entry : cookies.entrySet()) {
            for (HttpCookie cookie : entry.getValue()) {
                // with its domain, so that a cookie set on the way (accounts.youtube.com) reaches
                // www.youtube.com again
                CookieManager.getInstance().setCookie(entry.getKey().toString(),
                        cookie + "; Domain=" + cookie.getDomain() + "; Path=" + cookie.getPath());
            }
        }
    }

    /**
     * Drops the session's cookies from the store and from the WebView's cookie manager
     */
    public void logout() {
        removeAll();
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * A cookie replaces the one of the same name that the URI had
     */
    @Override
    public void add(URI uri, HttpCookie cookie) {
        List<HttpCookie> uriCookies = cookies.get(uri);
        if (uriCookies == null) {
            uriCookies = new ArrayList<>();
            cookies.put(uri, uriCookies);
        }
        for (HttpCookie old : new ArrayList<>(uriCookies)) {
            if (old.getName().equals(cookie.getName())) {
                remove(uri, old);
            }
        }
        uriCookies.add(cookie);
        store.saveCookie(uri, cookie);
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        for (Map.Entry<URI, List<HttpCookie>> entry : cookies.entrySet()) {
            for (HttpCookie cookie : entry.getValue()) {
                String domain = cookie.getDomain() != null ? cookie.getDomain() : entry.getKey().getHost();
                if (HttpCookie.domainMatches(domain, uri.getHost())) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<>();
        for (List<HttpCookie> uriCookies : cookies.values()) {
            result.addAll(uriCookies);
        }
        return result;
    }

    @Override
    public List<URI> getURIs() {
        return new ArrayList<>(cookies.keySet());
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        store.deleteCookie(cookie);
        List<HttpCookie> uriCookies = cookies.get(uri);
        return uriCookies != null && uriCookies.remove(cookie);
    }

    @Override
    public boolean removeAll() {
        store.clearAll();
        cookies.clear();
        return true;
    }
}
