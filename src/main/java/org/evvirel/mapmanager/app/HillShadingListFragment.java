/*
 * On every resume, lists the ".hgt" files of the hill-shading folder in sorted order and asks
 * HillShadingDatabase, once per file, whether its block is recorded. The answers are computed up
 * front into an array that the adapter captures, so the database is closed before any row is
 * drawn. Each row shows the file name, and its second line shows the formatted size inside the
 * used or unused string.
 */
package org.evvirel.mapmanager.app;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.database.HillShadingDatabase;
import org.evvirel.mapmanager.util.FileUtil;

/**
 * Lists the hill-shading tiles (".hgt" files) in the hill-shading folder with their name, size and
 * whether a map references them (its rows stay after an uninstall). The rows have no actions.
 */
public class HillShadingListFragment extends ListFragment {

    public static HillShadingListFragment newInstance() {
        return new HillShadingListFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.hill_shading_none));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read afresh on every resume, so tiles installed or removed meanwhile show up.
        File[] tiles = MapPreferences.getHillShadingDir(getContext()).listFiles(file -> file.isFile() && file.getName().endsWith(".hgt"));
        // listFiles returns null when the folder is missing or unreadable; an empty array then
        // shows the empty text.
        if (tiles == null) {
            tiles = new File[0];
        }
        // File compares by path, so within the one folder the rows come out in name order,
        // N46E009.hgt before N47E009.hgt.
        Arrays.sort(tiles);
        boolean[] used = new boolean[tiles.length];
        HillShadingDatabase database = new HillShadingDatabase(getContext());
        try {
            for (int i = 0; i < tiles.length; i++) {
                // Blocks are recorded by the file name without ".hgt".
                String name = tiles[i].getName();
                // Cuts the four characters of ".hgt", so N47E009.hgt gives N47E009.
                used[i] = database.hasBlock(name.substring(0, name.length() - 4));
            }
        } finally {
            database.close();
        }
        setListAdapter(new ArrayAdapter<File>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, tiles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // ArrayAdapter has already put the File's toString, its full path, into text1; it
                // is overwritten with the bare name. used can be indexed by position because the
                // adapter keeps the array's order.
                File tile = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(tile.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(getString(used[position]
                        ? R.string.hill_shading_tile_used : R.string.hill_shading_tile_unused,
                        FileUtil.formatSize(tile.length())));
                return row;
            }
        });
    }
}
