/*
 * Hosts the hill-shading list fragment under a toolbar whose Up button acts as Back.
 */
package org.evvirel.mapmanager.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.evvirel.mapmanager.R;

public class HillShadingActivity extends AppCompatActivity {

    private HillShadingListFragment fragment;

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hill_shading);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();

        // Only a first creation adds a new fragment. On recreation the fragment manager has
        // already restored it into R.id.content, so it is looked up instead; adding it again would
        // stack a duplicate.
        if (savedInstanceState == null) {
            fragment = HillShadingListFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        } else {
            fragment = (HillShadingListFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up is handled as Back, which returns to whatever screen launched this one rather
            // than starting a parent activity.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
