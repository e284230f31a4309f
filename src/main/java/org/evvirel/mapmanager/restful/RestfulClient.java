/*
 * POSTs protobuf messages to paths under a base URL through a Volley queue, either blocking
 * (request) or with callbacks (requestAsync). Both build a ProtobufRequest, whose parser first
 * reads the body as an ErrorResponse and otherwise falls back to a caller-supplied builder. The
 * callback path turns an ErrorResponse into a ServerException and other failures into their cause
 * or a RestfulException, then hands them to the Callback's ErrorCallback. The blocking path
 * rethrows failures without declaring them. Every request gets a 20 s timeout and no retries.
 */
package org.evvirel.mapmanager.restful;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.UninitializedMessageException;

import org.evvirel.proto.ErrorResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class RestfulClient {

    private RequestQueue queue;
    private String baseUrl;

    public RestfulClient(RequestQueue queue, String baseUrl) {
        this.queue = queue;
        this.baseUrl = baseUrl;
    }

    public static RestfulClient create(RequestQueue queue, String baseUrl) {
        return new RestfulClient(queue, baseUrl);
    }

    /**
     * Used only for log lines and exception text. A code outside the five listed Volley methods
     * reads "(UNKNOWN)".
     */
    private String methodName(int method) {
        switch (method) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            default:
                return "(UNKNOWN)";
        }
    }

    /**
     * Queues the request and waits on a RequestFuture. The future serves as both success and error
     * listener. Unlike sendRequest, the parsed message is returned without an ErrorResponse check.
     */
    private MessageLite execute(int method, String url, MessageLite request, final MessageLite.Builder fallback) {
        try {
            String requestUrl = baseUrl + url;
            Log.d("Restful", "Making request: " + methodName(method) + " " + url);
            RequestFuture future = RequestFuture.newFuture();
            ProtobufRequest byteRequest = new ProtobufRequest(method, requestUrl, request, fallback, future, future);
            byteRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
            queue.add(byteRequest);
            try {
                // Blocks until Volley delivers. An InterruptedException falls to the outer catch
                // and is rethrown as is.
                return (MessageLite) future.get();
            } catch (ExecutionException e) {
                // The future wraps the VolleyError it received, so the cause is unwrapped to
                // inspect it.
                VolleyError volleyError = (VolleyError) e.getCause();
                if (volleyError instanceof TimeoutError) {
                    throw (TimeoutError) volleyError;
                }
                // A parse failure carries the protobuf exception as its cause. An HTTP failure
                // with no cause becomes a RestfulException, with status -1 when no response
                // arrived.
                Throwable cause = volleyError.getCause();
                if (cause == null) {
                    int statusCode = volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : -1;
                    cause = new RestfulException(methodName(method), requestUrl, statusCode, volleyError.getMessage());
                }
                // A non-Exception Throwable, such as an Error, is wrapped so it can still be
                // thrown from here.
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                } else {
                    throw new RuntimeException(cause);
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions such as RestfulException escape without a throws clause. The
            // throw keyword only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The Callback's errorListener builder is passed as the fallback parser. Volley calls the
     * listeners on its delivery thread. Log lines use the relative URL, while RestfulException
     * gets the full one.
     */
    private <T extends MessageLite> void sendRequest(final int method, String url, final MessageLite request, final Callback<T> callback) {
        final String requestUrl = url;
        final String fullUrl = this.baseUrl + requestUrl;
        Log.d("Restful", "Making request: " + methodName(method) + " " + requestUrl);
        ProtobufRequest byteRequest = new ProtobufRequest(method, fullUrl, request, callback.errorListener,
                new Response.Listener<MessageLite>() {
                    @Override
                    public void onResponse(MessageLite response) {
                        handleResponse(method, requestUrl, request, response, callback);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                    // A timeout reaches the error callback unchanged rather than wrapped.
                    if (error instanceof TimeoutError) {
                        dispatchError(callback, error);
                        return;
                    }
                    // Same unwrapping as in execute: a parse failure yields the protobuf
                    // exception, and an HTTP error without a cause yields a RestfulException.
                    Throwable cause = error.getCause();
                    if (cause == null) {
                        int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                        cause = new RestfulException(methodName(method), fullUrl, statusCode, error.getMessage());
                    }
                    dispatchError(callback, cause);
            }
        });
        byteRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        queue.add(byteRequest);
    }

    /**
     * Synchronized on the client, so responses are handled one at a time. ServerException carries
     * the relative URL with the server's code and message. A null message, which occurs when no
     * fallback builder exists, goes to the result listener as null.
     */
    private synchronized <T extends MessageLite> void handleResponse(int method, String url, MessageLite request, MessageLite response, Callback<T> callback) {
        Log.d("Restful", "Handling response: " + response);
        if (response instanceof ErrorResponse) {
            ErrorResponse errorResponse = (ErrorResponse) response;
            dispatchError(callback, new ServerException(methodName(method), url, errorResponse.getCode(), errorResponse.getMessage()));
        } else {
            try {
                // The cast is erased, so a type mismatch surfaces inside the listener. It is then
                // caught below like any other listener failure and sent to the error callback.
                callback.resultListener.onResult((T) response);
            } catch (final Exception e) {
                dispatchError(callback, e);
            }
        }
    }

    /**
     * Synchronous POST. The result type is an unchecked cast chosen by the caller, and failures
     * surface as undeclared exceptions.
     */
    public <T extends MessageLite> T request(String url, MessageLite request, final MessageLite.Builder fallback) {
        return (T) execute(Request.Method.POST, url, request, fallback);
    }

    public <T extends MessageLite> void requestAsync(String url, MessageLite request, final Callback<T> callback) {
        sendRequest(Request.Method.POST, url, request, callback);
    }

    /**
     * A missing ErrorCallback drops the error silently. An exception thrown by the handler is only
     * logged, so it never propagates into Volley's delivery.
     */
    protected void dispatchError(Callback callback, final Throwable error) {
        try {
            if (callback.onError != null) {
                callback.onError.onError(error);
            }
        } catch (Exception e) {
            Log.e("Restful", "Failed to dispatch error.", e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so the
        // original throwable propagates untouched.
        throw (T) thrown;
    }

    /**
     * Sends a message as a protobuf body and parses the reply. The reply is read as an
     * ErrorResponse first and, if that fails, with the fallback builder.
     */
    private class ProtobufRequest extends Request<MessageLite> {

        private final Object lock = new Object();

        /**
         * May be null, in which case the request has no body.
         */
        private final MessageLite body;
        /**
         * May be null; a reply that isn't an ErrorResponse then parses to a null message.
         */
        private final MessageLite.Builder fallback;

        private Response.Listener<MessageLite> listener;

        public ProtobufRequest(int method, String url, MessageLite body, final MessageLite.Builder fallback, Response.Listener<MessageLite> listener,
                               Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.body = body;
            this.fallback = fallback;
            this.listener = listener;
        }

        @Override
        protected Response<MessageLite> parseNetworkResponse(NetworkResponse response) {
            try {
                try {
                    ErrorResponse.Builder builder = (ErrorResponse.Builder) ErrorResponse.newBuilder().mergeFrom(response.data);
                    return Response.success(builder.build(), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    if (fallback != null) {
                        return Response.success(fallback.clone().mergeFrom(response.data).build(), HttpHeaderParser.parseCacheHeaders(response));
                    } else {
                        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                    }
                }
            } catch (UninitializedMessageException e) {
                return Response.error(new ParseError(e));
            } catch (InvalidProtocolBufferException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(MessageLite response) {
            Response.Listener<MessageLite> listener;
            // The listener is read under the lock so a concurrent cancel() cannot clear it partway
            // through delivery.
            synchronized (lock) {
                listener = this.listener;
            }
            // A null listener means cancel() has already run, so the response is dropped.
            if (listener != null) {
                listener.onResponse(response);
            }
        }

        @Override
        public void cancel() {
            // Clearing the listener after Volley's own cancel makes deliverResponse drop any
            // response that is already in flight.
            super.cancel();
            synchronized (lock) {
                this.listener = null;
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<String, String>();
            // Both the sent body and the expected reply are declared as protobuf.
            headers.put("Content-Type", "application/x-protobuf");
            headers.put("Accept", "application/x-protobuf");
            return headers;
        }

        @Override
        public String getBodyContentType() {
            // Volley takes the body's Content-Type from here, so it must agree with the header
            // above.
            return "application/x-protobuf";
        }

        @Override
        public byte[] getBody() {
            if (body == null) {
                return null;
            }
            return body.toByteArray();
        }
    }

    /**
     * Groups the per-call handlers. errorListener is a builder used as the fallback parser for
     * replies. onError may be null, and dispatchError then ignores errors.
     */
    public static class Callback<T extends MessageLite> {
        private MessageLite.Builder errorListener;
        private ResultCallback<T> resultListener;
        private ErrorCallback onError;

        public Callback(final MessageLite.Builder errorListener, final ResultCallback<T> resultListener, final ErrorCallback onError) {
            this.errorListener = errorListener;
            this.resultListener = resultListener;
            this.onError = onError;
        }
    }

    /**
     * 20 000 ms per attempt. With zero retries each request makes a single attempt, so the backoff
     * multiplier of 1 never takes effect.
     */
    private static final int DEFAULT_TIMEOUT_MS =  20 * 1000;
    private static final int DEFAULT_MAX_RETRIES = 0;
    private static final float DEFAULT_BACKOFF_MULT = 1f;
}
