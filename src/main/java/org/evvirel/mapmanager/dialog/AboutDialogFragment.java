/*
 * Shows an about dialog whose title is the version string and whose body is a fixed timestamp
 * above scrollable, link-enabled HTML credits. The static show method creates the fragment with
 * empty arguments and adds it under its simple class name, and onCreateDialog builds the whole
 * view.
 */
package org.evvirel.mapmanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.evvirel.mapmanager.R;

public class AboutDialogFragment extends DialogFragment {
    public static void show(FragmentManager fragmentManager) {
        Bundle args = new Bundle();
        AboutDialogFragment dialog = new AboutDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, AboutDialogFragment.class.getSimpleName());
    }

    private String getVersionString(Context context){
        // The version name and code are fixed literals passed as format arguments to the
        // release_version string.
        return context.getString(R.string.release_version, "1.2.2", 1220);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_about, null);
        TextView time = layout.findViewById(R.id.subtitle);
        // A fixed epoch milliseconds value, formatted in the default date-time style of the device
        // locale.
        time.setText(SimpleDateFormat.getDateTimeInstance().format(new Date(1530243506109L)));
        TextView textView = layout.findViewById(R.id.credits);
        // Html.fromHtml with a mode flag exists only from API 24 (N); older releases use the
        // one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(getString(R.string.about_content), Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(getString(R.string.about_content)));
        }
        // Makes links in the HTML credits open when tapped instead of being plain text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The inflated layout goes inside a ScrollView so long credits can scroll inside the
        // dialog.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);
        builder.setTitle(getVersionString(activity));
        builder.setView(scrollView);
        builder.setNegativeButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        return builder.create();
    }
}
