/*
 * Browses folders under a storage root and returns the chosen file or folder to the target
 * fragment through its onActivityResult. A selection sends RESULT_OK with a file Uri as data, and
 * cancelling sends RESULT_CANCELED with an empty Intent. show packs the title, start folder,
 * folder mode and optional extension filter into arguments, and onCreateDialog reads them back.
 * listDirectory alone updates root, currentDir, the breadcrumb and the list, and both item clicks
 * and root switches go through it. In folder mode files are hidden and a Choose button returns
 * currentDir.
 */
package org.evvirel.mapmanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evvirel.mapmanager.R;

public class FileChooserDialogFragment extends DialogFragment {
    private static final String TAG = "FileChooser";
    /**
     * Extensions are stored only when some are given, so a missing array means no filter. Each
     * extension is tested with endsWith against the lower-cased file name, so one containing
     * upper-case letters never matches.
     */
    public static void show(FragmentManager fragmentManager, Fragment parent, int requestCode, String title, File rootFolder, boolean folderMode, String... extensions) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("folder", rootFolder);
        args.putBoolean("directory", folderMode);
        if(extensions.length > 0){
            args.putStringArray("extensions", extensions);
        }
        FileChooserDialogFragment dialog = new FileChooserDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(parent, requestCode);
        dialog.show(fragmentManager, FileChooserDialogFragment.class.getSimpleName());
    }

    private ListView fileList;
    private File root;
    private TextView breadcrumbView;
    /**
     * Same order as the spinner's names, so a spinner position indexes the matching root; only
     * external storage is added.
     */
    private List<File> roots = new ArrayList<>();
    private File currentDir;
    private String[] extensions;
    private boolean directoryMode;

    /**
     * Returns false and leaves all state untouched when the root or folder is missing or either
     * listing fails. On success the list shows ".." first when there is a parent inside the root,
     * then sorted folders, then sorted files. Names starting with a dot and unreadable entries are
     * left out.
     */
    private boolean listDirectory(File rootFolder, File folder){
        Log.d(TAG, "Refreshing: " + folder.getAbsolutePath());
        if(!rootFolder.exists()){
            Log.w(TAG, "Root not exist: " + rootFolder);
            return false;
        }
        if(!folder.exists()){
            Log.w(TAG, "Path not exist: " + folder);
            return false;
        }
        File[] authorizedDirs = folder.listFiles((FileFilter) file -> file.isDirectory() && file.canRead() && !file.getName().startsWith("."));
        File[] authorizedFiles = folder.listFiles((FileFilter) file -> {
            // In directory mode no files are listed, so only folders can be navigated and picked
            // with the Choose button.
            if(directoryMode || file.isDirectory()){
                return false;
            }
            if(!file.canRead()){
                return false;
            }
            if(file.getName().startsWith(".")){
                return false;
            }
            if(extensions == null){
                return true;
            }
            for(String extension : extensions){
                if(file.getName().toLowerCase().endsWith(extension)){
                    return true;
                }
            }
            return false;
        });
        // File.listFiles returns null when the path is not a readable directory or an I/O error
        // occurs.
        if(authorizedDirs == null || authorizedFiles == null){
            Log.d(TAG, "Listing is null");
            return false;
        }
        // State is updated only after both listings succeed, so a failed call keeps showing the
        // previous folder.
        root = rootFolder;
        currentDir = folder;
        String[] fileNames;
        int index = 0;
        // No ".." entry at the root or at the top of the file system; otherwise one extra slot
        // holds it at index 0.
        if(folder.getParentFile() == null || folder.equals(rootFolder)){
            fileNames = new String[authorizedDirs.length + authorizedFiles.length];
        } else {
            fileNames = new String[authorizedDirs.length + authorizedFiles.length + 1];
            fileNames[index] = "..";
            index ++;
        }
        // Folders and files are sorted separately, by path, so all folders stay ahead of all
        // files.
        Arrays.sort(authorizedDirs);
        Arrays.sort(authorizedFiles);
        for(File dir : authorizedDirs){
            fileNames[index] = dir.getName();
            index ++;
        }
        for(File file : authorizedFiles){
            fileNames[index] = file.getName();
            index ++;
        }
        // Shows the path relative to the root: with root /storage/emulated/0 and current folder
        // /storage/emulated/0/Maps the breadcrumb is /Maps, and at the root itself the empty
        // result becomes the separator.
        String breadcrumb = currentDir.getPath();
        if(breadcrumb.startsWith(rootFolder.getPath())){
            breadcrumb = breadcrumb.replace(rootFolder.getPath(), "");
        }
        if(breadcrumb.length() == 0){
            breadcrumb = File.separator;
        }
        breadcrumbView.setText(breadcrumb);
        // Forces each row onto one line so long names don't wrap.
        fileList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, fileNames){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setSingleLine(true);
                return view;
            }
        });
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        directoryMode = getArguments().getBoolean("directory", false);
        extensions = getArguments().getStringArray("extensions");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_file_chooser, null);
        List<String> rootNames = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        rootNames.add(getString(R.string.file_chooser_internal_storage));
        Spinner rootSpinner = view.findViewById(R.id.root);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.action_bar_spinner, R.id.text, rootNames);
        adapter.setDropDownViewResource(R.layout.action_bar_spinner_dropdown);
        rootSpinner.setAdapter(adapter);
        breadcrumbView = view.findViewById(R.id.breadcrumb);
        fileList = view.findViewById(R.id.list);
        // The tapped name is resolved against currentDir; a folder, including the parent reached
        // through "..", is listed, and anything else is returned as the selection.
        fileList.setOnItemClickListener((parent, itemView, position, id) -> {
            String selected = (String) fileList.getItemAtPosition(position);
            File newFile = childFile(selected);
            if(newFile.isDirectory()){
                listDirectory(root, newFile);
            } else {
                selectFile(newFile);
            }
        });

        // The start folder picks the first root whose absolute path is a prefix of it, and the
        // spinner is moved to that root.
        File folder = (File) getArguments().getSerializable("folder");
        if(folder != null) {
            for(int i = 0; i < roots.size(); i ++){
                File file = roots.get(i);
                if(folder.getAbsolutePath().startsWith(file.getAbsolutePath())){
                    root = file;
                    rootSpinner.setSelection(i);
                    break;
                }
            }
        }
        // With no folder given or no matching root, browsing starts at the top of the first root;
        // a folder that can't be listed starts at the top of its root.
        if(root == null) {
            root = roots.get(0);
            folder = root;
        }
        if(!listDirectory(root, folder)) {
            listDirectory(root, root);
        }

        // If listing the chosen root fails, the spinner goes back to position 0; choosing the root
        // already shown does nothing.
        rootSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                File newRoot = roots.get(position);
                if(!switchRoot(newRoot)){
                    rootSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The Cancel button and a cancel of the dialog both report RESULT_CANCELED to the target.
        builder.setTitle(getArguments().getString("title")).setView(view).setNegativeButton(R.string.cancel, (dialog, which) -> cancelSelection());
        if(directoryMode){
            builder.setPositiveButton(R.string.file_chooser_choose, (dialog, which) -> selectFile(currentDir));
        }
        return builder.create();
    }

    /**
     * Relies on a target fragment having been set, as show does.
     */
    private void cancelSelection() {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancelSelection();
        super.onCancel(dialog);
    }

    /**
     * ".." means the parent of currentDir and may be null; any other name is a child of
     * currentDir.
     */
    private File childFile(String name) {
        if(name.equals("..")){
            return currentDir.getParentFile();
        } else {
            return new File(currentDir, name);
        }
    }

    /**
     * A null file is reported as a cancel. The dialog closes in both cases.
     */
    private void selectFile(File file) {
        if(file == null){
            cancelSelection();
        } else {
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(file));
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }

    /**
     * Lists the new root from its top, and returns listDirectory's result so the caller can undo
     * the spinner change.
     */
    private boolean switchRoot(File newRoot) {
        if(newRoot.equals(root)){
            return true;
        }
        Log.d(TAG, "Switching root: " + newRoot.getAbsolutePath());
        return listDirectory(newRoot, newRoot);
    }
}
