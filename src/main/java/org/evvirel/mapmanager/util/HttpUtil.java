/*
 * Issues HTTP HEAD requests through a Volley queue to learn a download's size and last-modified
 * time without fetching the body. The asynchronous method writes both values into the given
 * DownloadInfo on the network thread and then hands that same object to the listener. The
 * synchronous wrapper drives it through a RequestFuture and blocks until either callback fires.
 */
package org.evvirel.mapmanager.util;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.evvirel.mapmanager.DownloadInfo;

public class HttpUtil {

    public static void fetchSizeAndTimeSync(RequestQueue requestQueue, DownloadInfo info) throws InterruptedException, ExecutionException {
        // The future serves as both success and error listener, so get() throws ExecutionException
        // when the request fails; on success the results are read from info afterwards.
        RequestFuture<DownloadInfo> futureInfo = RequestFuture.newFuture();
        requestSizeAndTime(requestQueue, info, futureInfo, futureInfo);
        futureInfo.get();
    }

    public static void requestSizeAndTime(RequestQueue requestQueue, final DownloadInfo info, final Response.Listener<DownloadInfo> listener, Response.ErrorListener errorListener) {
        Log.d("HttpUtil", "Getting size and time: " + info.getUri());
        Request<DownloadInfo> request = new Request<DownloadInfo>(Request.Method.HEAD, info.getUri().toString(), errorListener) {

            @Override
            protected Response<DownloadInfo> parseNetworkResponse(NetworkResponse response) {
                try {
                    // A missing or non-numeric Content-Length throws here and, like a missing or
                    // unparsable Last-Modified, becomes a VolleyError.
                    long size = Long.valueOf(response.headers.get("Content-Length"));
                    info.setSize(size);
                    String lastModified = response.headers.get("Last-Modified");
                    // The English locale keeps day and month names parseable on devices set to
                    // other languages.
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                    Date date = format.parse(lastModified);
                    info.setLastModified(date);
                    return Response.success(info, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    Log.e("HttpUtil", "Failed to process response.", e);
                    return Response.error(new VolleyError(e));
                }
            }

            @Override
            protected void deliverResponse(DownloadInfo result) {
                listener.onResponse(result);
            }
        };
        // Uses a 3000 ms timeout and one retry; the backoff multiplier of 1 makes the retry also
        // wait 3000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 1, 1f));
        requestQueue.add(request);
    }
}
