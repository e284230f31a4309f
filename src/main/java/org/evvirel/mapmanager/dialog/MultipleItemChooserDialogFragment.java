/*
 * Shows a titled list of strings and reports the tapped entry to a target fragment. show stores
 * the title and items as arguments and sets the target and request code. A tap sends RESULT_OK
 * with the item text and its position, and a cancel sends RESULT_CANCELED with an empty Intent,
 * both through the target's onActivityResult.
 */
package org.evvirel.mapmanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import org.evvirel.mapmanager.util.ReportUtil;

public class MultipleItemChooserDialogFragment extends DialogFragment {
    public static void show(FragmentManager fragmentManager, String title, String[] items, Fragment target, int requestCode) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", items);
        MultipleItemChooserDialogFragment dialog = new MultipleItemChooserDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(target, requestCode);
        dialog.show(fragmentManager, MultipleItemChooserDialogFragment.class.getSimpleName());
    }
    /**
     * Extra keys are prefixed with the class name so they don't clash with other extras the target
     * receives.
     */
    public static final String EXTRA_POSITION = MultipleItemChooserDialogFragment.class.getName() + ".EXTRA_POSITION";
    public static final String EXTRA_ITEM = MultipleItemChooserDialogFragment.class.getName() + ".EXTRA_ITEM";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] items = getArguments().getStringArray("items");
        // which is the tapped row index, so items[which] is its text, read from the same arguments
        // the list was built from.
        builder.setTitle(getArguments().getString("title")).setItems(ReportUtil.toCharSequences(items), (dialog, which) -> {
            final Intent intent = new Intent();
            intent.putExtra(EXTRA_ITEM, items[which]);
            intent.putExtra(EXTRA_POSITION, which);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Needs the target set by show; the result is sent after the base class has handled the
        // cancel.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
    }
}
