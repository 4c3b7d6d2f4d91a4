package com.norvivel.mdm.android.client.thirdparty.afw;

import java.net.URI;

/**
 * Host part of a server URL, e.g. "https://mdm.example.com:8443/mobile" gives "mdm.example.com".
 */
public class DomainExtractor {

    /**
     * A URL without a scheme is read as http; null when no host can be found.
     */
    public static String extractDomain(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String u = url.trim();
        if (!u.contains("://")) {
            u = "http://" + u;
        }
        try {
            return new URI(u).getHost();
        } catch (Exception e) {
            return null;
        }
    }
}
