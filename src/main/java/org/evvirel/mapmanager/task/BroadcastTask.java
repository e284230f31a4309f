/*
 * Base for background tasks that run as Runnables and report progress as local broadcasts, using a
 * manager obtained once from the constructor's context. sendMapMessage puts a map id and a message
 * text as extras on an intent whose action is the given string.
 */
package org.evvirel.mapmanager.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class BroadcastTask implements Runnable {
    protected Context context;
    private LocalBroadcastManager broadcastManager;

    public BroadcastTask(Context context) {
        this.context = context;
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    protected void sendBroadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    protected void sendMapMessage(String mapId, String action, String message) {
        Intent intent = new Intent(action);
        intent.putExtra("org.evvirel.mapmanager.EXTRA_MAP_ID", mapId);
        intent.putExtra("org.evvirel.mapmanager.EXTRA_MESSAGE", message);
        sendBroadcast(intent);
    }

}
