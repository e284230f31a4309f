/*
 * Subclasses add requests to requestQueue between attach and detach; a new queue is built on every
 * attach.
 */
package org.evvirel.mapmanager.app;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the Volley queue of a fragment: made on attach, cancelled and stopped on detach.
 */
public abstract class RequestQueueFragment extends Fragment {
    protected RequestQueue requestQueue;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        requestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The always-true filter cancels every pending request before the dispatcher threads stop,
        // so no response is delivered after detach.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
    }
}
