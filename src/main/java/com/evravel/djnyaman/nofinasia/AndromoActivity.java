/*
 * Gives every screen the same start-up and navigation. onCreate calls the subclass's
 * setContentView() hook, installs the toolbar if the subclass enables it, and then posts one task
 * that reports unknown toolbar colours and starts the delayed ad load. onStart logs a view each
 * time the screen becomes visible. Up from the home button goes through ParentChecker, which picks
 * the first declared parent class. The screen then returns to that parent and finishes itself. The
 * hooks run inside super.onCreate, so they cannot rely on fields that a subclass sets after that
 * call.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content view through the subclass's setContentView() hook,
 * installs the layout's Toolbar as the action bar, handles Up navigation to the parent activity
 * and reports the screen to analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The fully qualified names of the Activity classes that may be parents of this Activity. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Toolbar background and title text colors; -1 where a color is not known. */
    protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout set here must hold a Toolbar with id toolbar whenever isToolbarEnabled() is
        // true, because the next lines look it up and use the action bar built from it.
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The Up arrow appears only when isParentReachable() is true, and
            // onOptionsItemSelected applies the same check before it handles the home button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // Posted, so it runs after the subclass's onCreate has set up its views. There is no
        // swatch (no image to take colours from), so the screens keep their theme's colours.
        new Handler().post(new Runnable() {
            public void run() {
                // -1 for both values tells the subclass that neither colour is known.
                onToolbarSwatchReady(-1, -1);
                // The ad load runs in the same posted task right after the colour call, so
                // subclasses always receive the colours first.
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every onStart, not once per creation, so a screen that comes back from the
        // background logs another view.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called once the screen is set up; subclasses load their ads here. */
    public void onDelayedAdLoad() {
    }

    /** Returns display: whether the menu the subclass filled is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        // The result is true only when both the superclass call and display are true.
        return super.onCreateOptionsMenu(menu) && display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A home press with no reachable parent falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The parent is resolved at click time. For names {A, B} where A is not declared in
            // the manifest, B is chosen.
            String parent = ParentChecker.findParent(this, getParentClassNamesArray());
            // Back to the parent's existing instance, closing this screen.
            Intent intent = new Intent().setClassName(this, parent);
            // CLEAR_TOP removes the screens above the parent in the task. SINGLE_TOP hands the
            // intent to the existing parent instead of creating a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Finishing covers the case where the parent was not in the task and a fresh one was
            // started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether Up can lead anywhere: a parent named by the activity's
     * getParentClassNamesArray() is an activity of this app.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String style) {
            // The cast requires the activity to be a subclass of the enclosing base class.
            return findParent(activity, ((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }

        /** The first of the names that is an activity of this app, or null. */
        static String findParent(Activity activity, String[] classNames) {
            for (String name : classNames) {
                try {
                    // getActivityInfo throws NameNotFoundException for a component that is not in
                    // the manifest. Flags 0 suffice because only existence is checked.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared; try the next name.
                }
            }
            // Returns null when no name matches, which includes an empty array.
            return null;
        }
    }
}
