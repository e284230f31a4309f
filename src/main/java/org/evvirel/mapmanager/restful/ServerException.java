/*
 * Raised when the server answers with an ErrorResponse, carrying its code and message.
 */
package org.evvirel.mapmanager.restful;

public class ServerException extends RestfulException {

    public ServerException(String method, String url, int statusCode, String responseData) {
        super(method, url, statusCode, responseData);
    }
}
