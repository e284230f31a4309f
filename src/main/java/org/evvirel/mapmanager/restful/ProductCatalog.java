/*
 * Sends two kinds of backend calls through a RestfulClient. verifyPurchase is asynchronous and
 * returns a boolean through callbacks. updateMapInfo blocks while it uploads map metadata. Both
 * POST a protobuf message to a path under /restful.
 */
package org.evvirel.mapmanager.restful;

import com.android.volley.RequestQueue;

import org.evvirel.mapmanager.util.UrlBuilder;
import org.evvirel.proto.MapMetadata;
import org.evvirel.proto.OrderRequest;
import org.evvirel.proto.OrderResponse;

public class ProductCatalog {

    private RestfulClient client;

    private ProductCatalog(RestfulClient client) {
        this.client = client;
    }

    public static ProductCatalog getInstance(RequestQueue queue) {
        // Each call wraps the given queue in a new client. The base URL comes from the
        // mapmanager.backend system property, with a built-in default when it is unset.
        return new ProductCatalog(RestfulClient.create(queue, System.getProperty("mapmanager.backend", "https://backend.example")));
    }

    public void verifyPurchase(String orderId, String productId, String packageName, ResultCallback<Boolean> resultCallback, ErrorCallback errorCallback) {
        OrderRequest request = (OrderRequest) OrderRequest.newBuilder().setOrderId(orderId).setProductId(productId).setPackageName(packageName).build();
        String url = UrlBuilder.of("/restful").appendPath("order").build();
        // The reply is parsed with an OrderResponse builder and only its boolean result reaches
        // resultCallback. A server ErrorResponse or a transport failure goes to errorCallback
        // instead.
        client.requestAsync(url, request, new RestfulClient.Callback<OrderResponse>(OrderResponse.newBuilder(), response -> resultCallback.onResult(response.getResult()), errorCallback));
    }

    public void updateMapInfo(String orderId, String packageName, MapMetadata request) {
        // The path segments are map, then the order ID, then the package name.
        String url = UrlBuilder.of("/restful").appendPath("map").appendPath(orderId).appendPath(packageName).build();
        // Blocks the calling thread until Volley finishes. A null fallback means a non-error reply
        // parses to null, which is ignored. Failures are rethrown unchecked to the caller.
        client.request(url, request, null);
    }
}
