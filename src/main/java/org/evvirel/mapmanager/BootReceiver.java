/*
 * Re-registers the update-check schedule for every broadcast it receives, since it never checks
 * the intent's action.
 */
package org.evvirel.mapmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.evvirel.mapmanager.service.UpdateCheckService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateCheckService.refreshSchedule(context);
    }
}
