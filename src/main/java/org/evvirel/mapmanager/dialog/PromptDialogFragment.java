/*
 * Builds and shows a confirmation dialog whose settings all live in one Bundle filled by the
 * nested Builder. show passes that Bundle as the fragment arguments, and onCreateDialog wraps the
 * arguments in a new Builder to read them back. The settings therefore live in the fragment's
 * arguments and not in fields. Before showing, a show-condition preference or a never-show
 * preference can suppress the dialog. Button presses first save the never-show checkbox, then send
 * the configured result code. The code goes to the target fragment's onActivityResult, or else to
 * an activity implementing ResultListener with the settings as extras.
 */
package org.evvirel.mapmanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import org.evvirel.mapmanager.MapPreferences;

public class PromptDialogFragment extends DialogFragment {
    public static Builder newBuilder(FragmentActivity activity) {
        return new Builder(activity);
    }
    /**
     * Rebuilt from the arguments in onCreateDialog; the button handlers, onCancel and
     * saveNeverShowPreference all read settings through it.
     */
    private Builder builder;
    private SharedPreferences preferences;
    private CheckBox neverShowCheckbox;

    /**
     * Receives results when no target fragment is set; its intent carries all dialog settings as
     * extras.
     */
    public interface ResultListener {
        void onResult(int requestCode, int result, Intent intent);
    }
    /**
     * Only ever writes true, so unchecking the box never clears an earlier choice. The key test
     * runs first, and the checkbox is created only when a key exists.
     */
    private void saveNeverShowPreference() {
        if(builder.getNeverShowKey() != null && neverShowCheckbox.isChecked()){
            preferences.edit().putBoolean(builder.getNeverShowKey(), true).apply();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        if(activity == null){
            return super.onCreateDialog(savedInstanceState);
        }
        builder = new Builder(activity, getArguments(), getTargetRequestCode(), getTargetFragment());
        preferences = MapPreferences.getPreferences(activity);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(this.builder.getTitle())
                .setMessage(this.builder.getMessage())
                .setIcon(this.builder.getIcon());
        // The layout and checkbox are resource ids stored by setNeverShowOption; the checkbox
        // label is set from the stored text.
        if(this.builder.getNeverShowKey() != null) {
            View view = activity.getLayoutInflater().inflate(this.builder.getNeverShowLayout(), null);
            neverShowCheckbox = view.findViewById(this.builder.getNeverShowCheckbox());
            neverShowCheckbox.setText(this.builder.getNeverShowText());
            dialogBuilder.setView(view);
        }
        // A button appears only when its text was set; the getters return null otherwise.
        if(this.builder.getPositiveText() != null){
            dialogBuilder.setPositiveButton(this.builder.getPositiveText(), (dialog, which) -> {
                saveNeverShowPreference();
                this.builder.sendPositiveResult();
            });
        }
        if(this.builder.getNegativeText() != null){
            dialogBuilder.setNegativeButton(this.builder.getNegativeText(), (dialog, which) -> {
                saveNeverShowPreference();
                this.builder.sendNegativeResult();
            });
        }
        return dialogBuilder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        saveNeverShowPreference();
        // Cancel sends a result only when "onCancelRequested" is true in the arguments and
        // getActivity() is non-null.
        if(!builder.isCancelRequested()) {
            return;
        }
        if(getActivity() == null){
            return;
        }
        builder.sendCancelResult();
    }

    /**
     * Collects settings into args. The public path starts with an empty Bundle, request code 0 and
     * no target; onCreateDialog uses the four-argument constructor to wrap existing arguments.
     */
    public static class Builder {
        private FragmentActivity activity;
        private Fragment targetFragment;
        private Bundle args;
        private int requestCode;

        Builder(FragmentActivity activity){
            this(activity, new Bundle(), 0, null);
        }

        Builder(FragmentActivity activity, Bundle args, int requestCode, Fragment targetFragment){
            this.activity = activity;
            this.args = args;
            this.requestCode = requestCode;
            this.targetFragment = targetFragment;
        }

        /**
         * A target fragment gets an empty Intent. Otherwise a ResultListener activity gets the
         * args as extras, and with neither the result is dropped.
         */
        private void sendResult(int result){
            if(targetFragment != null){
                targetFragment.onActivityResult(requestCode, result, new Intent());
            } else if(activity instanceof ResultListener){
                Intent intent = new Intent();
                intent.putExtras(args);
                ((ResultListener) activity).onResult(requestCode, result, intent);
            }
        }

        String getTitle() {
            return args.getString("title", null);
        }

        public Builder setMessage(int messageRes) {
            return setMessage(activity.getString(messageRes));
        }

        public Builder setPositiveButton(int positiveTextRes, int positiveResult) {
            return setPositiveButton(activity.getString(positiveTextRes), positiveResult);
        }

        /**
         * Resolves the key and label resources to strings, then stores them with the layout and
         * checkbox ids.
         */
        public Builder setNeverShowOption(int neverShowKeyRes, int neverShowLayoutRes, int neverShowCheckBoxRes, int neverShowTextRes){
            return setNeverShowOption(
                    activity.getString(neverShowKeyRes),
                    neverShowLayoutRes, neverShowCheckBoxRes,
                    activity.getString(neverShowTextRes));
        }

        /**
         * Also marks a result as requested through setRequestCode, which show checks before
         * sending a never-show result.
         */
        public Builder setTargetFragment(int requestCode, Fragment fragment) {
            setRequestCode(requestCode);
            this.targetFragment = fragment;
            return this;
        }

        public Builder setShowCondition(int keyRes, boolean value) {
            return setShowCondition(activity.getString(keyRes), value);
        }


        public Builder setMessage(CharSequence message) {
            args.putCharSequence("message", message);
            return this;
        }

        public Builder setPositiveButton(String positiveText, int positiveResult) {
            args.putString("positiveText", positiveText);
            args.putInt("positiveResult", positiveResult);
            return this;
        }

        public Builder setNeverShowOption(String neverShowKey, int neverShowLayout, int neverShowCheckbox, int neverShowText) {
            return setNeverShowOption(neverShowKey, neverShowLayout, neverShowCheckbox, activity.getString(neverShowText));
        }
        public Builder setNeverShowOption(String neverShowKey, int neverShowLayout, int neverShowCheckbox, String neverShowText) {
            args.putString("neverShowKey", neverShowKey);
            args.putInt("neverShowLayout", neverShowLayout);
            args.putInt("neverShowCheckbox", neverShowCheckbox);
            args.putString("neverShowText", neverShowText);
            return this;
        }

        public Builder setIcon(int iconRes) {
            args.putInt("icon", iconRes);
            return this;
        }

        /**
         * Returns 0 when no icon was set.
         */
        int getIcon() {
            return args.getInt("icon");
        }

        public Builder setShowCondition(String key, boolean value) {
            args.putString("showConditionKey", key);
            args.putBoolean("showConditionKeyValue", value);
            return this;
        }

        CharSequence getMessage() {
            return args.getCharSequence("message", null);
        }

        /**
         * The flag lets show tell an explicit result from the RESULT_CANCELED default of
         * getNeverShowResult.
         */
        public Builder setNeverShowResult(int neverShowResult) {
            args.putInt("neverShowResult", neverShowResult);
            args.putBoolean("hasNeverShowResult", true);
            return this;
        }

        public Builder setNegativeButton(int negativeTextRes, int result) {
            return setNegativeButton(activity.getString(negativeTextRes), result);
        }

        public Builder setNegativeButton(String negativeText, int result){
            args.putString("negativeText", negativeText);
            args.putInt("negativeResult", result);
            return this;
        }

        String getShowConditionKey() {
            return args.getString("showConditionKey", null);
        }

        /**
         * Setting any request code, 0 included, marks resultRequested.
         */
        public Builder setRequestCode(int requestCode) {
            args.putBoolean("resultRequested", true);
            this.requestCode = requestCode;
            return this;
        }

        boolean getShowConditionValue() {
            // false when unset, matching the default used by the lookup in show.
            return args.getBoolean("showConditionKeyValue", false);
        }

        String getNeverShowKey() {
            return args.getString("neverShowKey", null);
        }

        int getNeverShowLayout() {
            return args.getInt("neverShowLayout");
        }

        int getNeverShowCheckbox() {
            return args.getInt("neverShowCheckbox");
        }

        String getNeverShowText() {
            return args.getString("neverShowText", null);
        }

        boolean hasNeverShowResult() {
            return args.getBoolean("hasNeverShowResult", false);
        }

        int getNeverShowResult() {
            return args.getInt("neverShowResult", Activity.RESULT_CANCELED);
        }

        /**
         * false when unset, and then a cancel sends no result.
         */
        boolean isCancelRequested() {
            return args.getBoolean("onCancelRequested", false);
        }

        int getOnCancelResult() {
            return args.getInt("onCancelResult", Activity.RESULT_CANCELED);
        }

        String getPositiveText() {
            // null when unset, so no positive button is added.
            return args.getString("positiveText");
        }

        int getPositiveResult() {
            return args.getInt("positiveResult");
        }

        String getNegativeText() {
            return args.getString("negativeText");
        }

        int getNegativeResult() {
            return args.getInt("negativeResult");
        }

        boolean isResultRequested(){
            return args.getBoolean("resultRequested", false);
        }

        void sendNeverShowResult() {
            sendResult(getNeverShowResult());
        }

        void sendCancelResult(){
            sendResult(getOnCancelResult());
        }

        void sendPositiveResult() {
            sendResult(getPositiveResult());
        }

        void sendNegativeResult() {
            sendResult(getNegativeResult());
        }

        /**
         * Example: with show condition key k and value true, a stored false differs and nothing is
         * shown, while a missing key reads the default true and shows. A stored never-show true
         * also skips the dialog. It then sends a result only when setRequestCode and
         * setNeverShowResult were both called, posted to the UI thread.
         */
        public void show() {
            final SharedPreferences preferences = MapPreferences.getPreferences(activity);
            String showConditionKey = getShowConditionKey();
            if(showConditionKey != null){
                if(preferences.getBoolean(showConditionKey, getShowConditionValue()) != getShowConditionValue()){
                    return;
                }
            }
            String neverShowKey = getNeverShowKey();
            if(neverShowKey != null){
                if(preferences.getBoolean(neverShowKey, false)){
                    if(isResultRequested()){
                        if(hasNeverShowResult()){
                            activity.runOnUiThread(this::sendNeverShowResult);
                        }
                    }
                    return;
                }
            }
            PromptDialogFragment dialog = new PromptDialogFragment();
            // The Builder's own Bundle becomes the arguments, so onCreateDialog reads exactly
            // these settings.
            dialog.setArguments(args);
            dialog.setTargetFragment(targetFragment, requestCode);
            dialog.show(activity.getSupportFragmentManager(), PromptDialogFragment.class.getSimpleName());
        }
    }

}
