/*
 * Finds the system proxy for a URI and returns it as an Apache HttpHost, or null for a direct
 * connection. It registers platform-specific search strategies, then Java properties and the OS
 * default, and asks the resulting selector for the URI. As a side effect, it installs that
 * selector as the JVM-wide default.
 */
package cz.welrolin.launcher.common;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.PlatformUtil;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyUtils {

    private final static Logger LOG = LoggerFactory.getLogger(ProxyUtils.class);
        
    
    public static HttpHost detectProxy(URI uri) {
        
        final ProxySearch proxySearch = new ProxySearch();
        // On Windows and Linux, browser and desktop settings are added ahead of the two common
        // strategies; other platforms get only those two.
        if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
            proxySearch.addStrategy(ProxySearch.Strategy.IE);
            proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
            proxySearch.addStrategy(ProxySearch.Strategy.WIN);
        }
        else if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.LINUX) {
            proxySearch.addStrategy(ProxySearch.Strategy.GNOME);
            proxySearch.addStrategy(ProxySearch.Strategy.KDE);
            proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
            proxySearch.addStrategy(ProxySearch.Strategy.ENV_VAR);
        }
        proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
        proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);

        HttpHost proxyHttpHost = null;

        final ProxySelector proxySelector = proxySearch.getProxySelector();
        if (proxySelector != null) {
            // Changing the default affects later java.net connections in this JVM, such as the
            // getdown.txt download.
            ProxySelector.setDefault(proxySelector);
            List<Proxy> proxyServerList = proxySelector.select(uri);
            if (proxyServerList != null && !proxyServerList.isEmpty()) {
                // Each entry with a socket address overwrites the result, so the last one wins; a
                // DIRECT entry has no address and is skipped. For [proxy:8080, DIRECT] the result
                // is proxy:8080, and for [DIRECT] it is null.
                for (Proxy proxyServer : proxyServerList) {
                    SocketAddress sa = proxyServer.address();
                    if (sa instanceof InetSocketAddress) {
                        String proxyHost = ((InetSocketAddress)sa).getHostName();
                        int proxyPort = ((InetSocketAddress)sa).getPort();
                        proxyHttpHost = new HttpHost(proxyHost, proxyPort);
                    }
                }
            }
        }
        
        if (proxyHttpHost!=null) {
        	LOG.info("Using proxy server '"+proxyHttpHost.toURI()+"' to access '" + uri + "'");
        } else {
        	LOG.info("No proxy server will be used to access '" + uri + "'");
        }
        return proxyHttpHost;
    }

    
    
}
