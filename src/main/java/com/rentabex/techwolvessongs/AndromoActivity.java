/*
 * Gives every screen a shared shell of navigation drawer, toolbar and content frame. onCreate
 * calls the no-argument setContentView() hook, and a subclass overrides it to call
 * setContentView(int) with its own layout. That call inflates the shell and nests the screen's
 * layout in it. It then either locks the drawer and offers Up, on detail screens, or fills the
 * drawer with every screen from the class-name array. After creation, onPostCreate syncs the
 * drawer icon and calls the swatch hook once. A posted message calls the ad hook after onCreate
 * returns. Subclasses change behaviour only by overriding the boolean and hook methods.
 */
package com.rentabex.techwolvessongs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The base of every screen. A screen sets its layout in the setContentView() hook; the layout is
 * placed under a toolbar inside a navigation drawer that lists the screens of
 * R.array.activity_000_classes. Detail screens show Up instead of the drawer toggle.
 */
public class AndromoActivity extends AppCompatActivity {
    /**
     * Assigned in setContentView(int) and read later by the drawer click listener, so it stays
     * null on a screen that never calls setContentView(int).
     */
    private DrawerLayout drawerLayout;
    /**
     * Created only on non-detail screens with a toolbar, so it is null otherwise; onPostCreate
     * checks for that before syncing.
     */
    private ActionBarDrawerToggle drawerToggle;

    /** Tells whether a screen has a parent screen that Up can go to. */
    public static class NavigationHelper {

        /**
         * True when the screen's parent class names hold a screen other than itself. The style is
         * the screen's navigation style; every screen here uses "material".
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // For example, on screen A with the array {A, B}, the loop returns true at B; an array
            // holding only A, or an empty array, gives false.
            for (String className : activity.getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The handler belongs to the main thread, so the hook runs only after onCreate and the
        // rest of the current message have finished, when the content view already exists.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Hook: the screen calls setContentView(int) with its layout here. */
    protected void setContentView() {
    }

    /** Places the layout in the drawer layout's content frame, under the toolbar. */
    @Override
    public void setContentView(int layoutResID) {
        // Every call inflates the shell anew, so calling setContentView(int) twice rebuilds the
        // toolbar and the drawer list.
        super.setContentView(R.layout.andromo_activity);
        // Inflating with a non-null root attaches the screen's views to the content frame, so
        // nothing else needs to add them.
        getLayoutInflater().inflate(layoutResID, findViewById(R.id.andromo_content));
        drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // With the toolbar hidden, no support action bar is set, so getSupportActionBar() would
        // return null; each later action-bar call is guarded by isToolbarEnabled() for that
        // reason.
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
        }
        if (isDetailActivity()) {
            // A locked-closed drawer cannot be swiped open, and no list is filled. Detail screens
            // navigate only by Up, which onOptionsItemSelected turns into finish().
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (isToolbarEnabled()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        } else {
            if (isToolbarEnabled()) {
                // The toggle ties the toolbar's navigation icon to the drawer; its icon state is
                // synced later, in onPostCreate.
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                        R.string.drawer_open, R.string.drawer_close);
                drawerLayout.addDrawerListener(drawerToggle);
            }
            // The list is filled even without a toolbar, so the drawer can still be opened by
            // swiping.
            fillNavigationList();
        }
    }

    private void fillNavigationList() {
        // The titles array is built in this order, so a clicked list position is also the index of
        // its class name. The array is final so the click listener can read it.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            titles[i] = getScreenTitle(classNames[i]);
        }
        ListView list = findViewById(R.id.navigation_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName(Context, String) uses this app's package, so each array entry must
                // be the full name of a class in this app.
                startActivity(new Intent().setClassName(AndromoActivity.this, classNames[position]));
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
    }

    /** The screen's label in the manifest, or its simple class name when it has none. */
    private String getScreenTitle(String className) {
        try {
            PackageManager pm = getPackageManager();
            ActivityInfo info = pm.getActivityInfo(new ComponentName(this, className), 0);
            // Only a label declared for the activity itself is used; otherwise each entry falls
            // back to its simple class name, which keeps entries without their own label distinct.
            if (info.labelRes != 0 || info.nonLocalizedLabel != null) {
                return info.loadLabel(pm).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not declared: the class name
        }
        // For example, "com.rentabex.techwolvessongs.Player" gives "Player". A name with no dot
        // has lastIndexOf -1, so the whole string is kept.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Called after the state is restored, so the toggle icon matches whether the drawer
            // was left open.
            drawerToggle.syncState();
        }
        // This is the only call of the swatch hook in this class, made once per creation.
        onToolbarSwatchReady(-1, -1);
    }

    /** Up on a detail screen returns to the screen below it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is handled here only on detail screens; on other screens it goes on to
        // super.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Screens call this last from onCreateOptionsMenu(Menu); the menu shows when displayMenu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean displayMenu) {
        // The menu shows only when both super and displayMenu are true, so passing false hides a
        // menu even after it has been inflated.
        return super.onCreateOptionsMenu(menu) && displayMenu;
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null", not null.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** True when the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // This is the same array that fills the drawer, so every listed screen counts as a
        // possible parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Called only from setContentView(int), on detail screens with a toolbar, to decide
        // whether Up shows.
        return new NavigationHelper().isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Runs once, after onCreate, when the screen may load its ads. */
    public void onDelayedAdLoad() {
    }

    /**
     * Receives the toolbar's background and text colours; -1 means none, the theme's colours
     * stay. Called once after onCreate with (-1, -1), as no colours are taken from artwork.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }
}
