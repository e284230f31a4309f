/*
 * Builds a URL string by joining path segments with slashes and, when query parameters are
 * present, appending them after ? or &.
 */
package org.evvirel.mapmanager.util;

import java.util.ArrayList;

public class UrlBuilder {
    private String url;
    private ArrayList<String> queryParams;

    private UrlBuilder() {

    }

    private UrlBuilder(String url) {
        this.url = url;
    }

    public static UrlBuilder of(String url) {
        return new UrlBuilder(url);
    }

    public UrlBuilder appendPath(String segment) {
        this.url = this.url != null ? this.url + "/" + segment : segment;
        return this;
    }

    public String build() {
        if (queryParams == null || queryParams.size() == 0) {
            return url;
        }
        StringBuffer buffer = new StringBuffer();
        if (url != null) {
            buffer.append(url);
        }
        for (int i = 0; i < queryParams.size(); i++) {
            String param = queryParams.get(i);
            // Only the first parameter decides the separator: & when the URL already contains ?,
            // otherwise ?; with no base URL the first parameter gets no separator.
            if (i == 0) {
                if (url != null) {
                    if (url.indexOf('?') == -1) {
                        buffer.append('?');
                    } else {
                        buffer.append('&');
                    }
                }
            } else {
                buffer.append('&');
            }
            buffer.append(param);
        }
        return buffer.toString();
    }
}
