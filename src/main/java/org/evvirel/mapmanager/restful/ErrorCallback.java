/*
 * Receives the failure of an asynchronous request as a Throwable.
 */
package org.evvirel.mapmanager.restful;

public interface ErrorCallback {
    void onError(Throwable error);
}
