/*
 * Reports a failed HTTP call. The message joins the method, URL, status (-1 when no response
 * arrived) and response text.
 */
package org.evvirel.mapmanager.restful;

public class RestfulException extends Exception {

    private String method;
    private String url;
    private int statusCode;
    public RestfulException(String method, String url, int statusCode, String responseData) {
        super(method + " " + url + ": " + statusCode + " " + responseData);
        this.method = method;
        this.url = url;
        this.statusCode = statusCode;
    }
}
