/*
 * Base activity that the sound screens extend. Its hooks return off-by-default values (no toolbar,
 * no parent, no analytics names), and a subclass turns a feature on by overriding the matching
 * hook. onCreate calls the layout hook before it looks up the toolbar. The Up branch needs a
 * subclass that overrides isParentReachable() to return true and whose getParentClassNamesArray()
 * names at least one class.
 */
package com.nordaria.realanimalsounds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the sound screens. onCreate lets the subclass set its layout through the no-argument
 * setContentView() hook, then installs the layout's Toolbar as the action bar. Up goes back to the
 * first class that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Answers whether a screen has a parent to go Up to. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True only for an AndromoActivity whose parent list holds at least one name; any other
         * Activity gives false.
         */
        public boolean isReachable(Activity activity, String theme) {
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the subclass's layout first; without it, findViewById below would find no toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The Up arrow is shown only when the subclass reports a reachable parent.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * With the toolbar disabled there is no support action bar, so the title goes to the window
     * instead.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The subclass has inflated its menu already; the base has no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // isParentReachable() is checked first, so the array below is indexed only when a parent
        // is reported.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP reuses a parent already in the task and drops the screens above it;
            // finish() then closes this one as well.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when ads may be loaded late; the ad service is not part of this app. */
    public void onDelayedAdLoad() {
    }

    /**
     * Off by default; a subclass that returns true needs a view with id toolbar in its layout.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected void onToolbarSwatchReady(int color, int secondColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
