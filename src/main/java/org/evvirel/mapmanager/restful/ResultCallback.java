/*
 * Receives the successful result of an asynchronous request, typed per call.
 */
package org.evvirel.mapmanager.restful;

public interface ResultCallback<T> {
    void onResult(T result);
}
