/*
 * Creates a DownloadService on each attach and cancels its work on detach. It also wraps
 * LocalBroadcastManager, so these broadcasts stay inside the app's process.
 */
package org.evvirel.mapmanager.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.evvirel.mapmanager.service.DownloadService;

/**
 * Gives a fragment the DownloadService and the app-local broadcasts.
 */
public abstract class MapServiceFragment extends BillingFragment {
    protected DownloadService downloadService;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new service is made on every attach; onDetach calls cancelAll on the one made here.
        downloadService = new DownloadService(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        downloadService.cancelAll();
    }

    /**
     * These three wrappers use getContext(), so call them only while attached. A receiver
     * registered through them must also be unregistered through them.
     */
    protected void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    protected void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }
}
