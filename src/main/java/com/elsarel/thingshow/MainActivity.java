/*
 * Runs the app's one screen as up to three panes (a master channel list, a detail pane and an
 * extra editor pane) and moves between them on request. Child fragments post a Bundle under the
 * "channel_op" result key, and the listener set up in onCreate reads its "opcode" (and often a
 * numeric "type") to pick a fragment class. It hands that fragment to showDetail or showExtra,
 * which replace the pane's fragment under the tag "detail" or "extra" and set container visibility
 * from splitScreen. dismissTopFragment undoes this, closing the extra pane before the detail pane,
 * and lets editors with unsaved changes ask for confirmation first. It also applies the dark-mode
 * preferences, shows banner and interstitial ads once billing is set up, and finishes with a
 * result when started by a home-screen widget.
 */
package com.elsarel.thingshow;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.chart.ChangeFragment;
import app.chart.AdCloseCallback;
import app.chart.AdLoadCallback;
import app.chart.FieldListFragment;
import app.chart.BillingManager;
import app.chart.CancelClickListener;
import app.chart.StatusUpdateCancelClickListener;
import app.chart.ChangeWidgetFragment;
import app.chart.ChannelDatabase;
import app.chart.ChannelFragment;
import app.chart.PublicChannelEditFragment;
import app.chart.VirtualChannelFragment;
import app.chart.ChannelListFragment;
import app.chart.WidgetListFragment;
import app.chart.ChartFragment;
import app.chart.WebChartFragment;
import app.chart.ChannelEditor;
import app.chart.ChartOptionsFragment;
import app.chart.ListFragment;
import app.chart.ConfirmDialog;
import app.chart.ConfirmDiscardListener;
import app.chart.FieldListDeleteListener;
import app.chart.FragmentDeleteListener;
import app.chart.ChangeWidgetCancelClickListener;
import app.chart.GaugeEditorFragment;
import app.chart.LampIndicatorFragment;
import app.chart.MultipleChartFragment;
import app.chart.NumericDisplayFragment;
import app.chart.SettingsFragment;
import app.chart.WidgetConfig;
import app.chart.SettingsSaveListener;
import app.chart.WidgetHeaderListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements WidgetHeaderListener {
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public ActionBar actionBar;
    public BillingManager billingManager;
    /**
     * True only in landscape, on a device whose R.bool.isTablet resource is true, with the
     * "split_screen_view" preference at "yes". showDetail, showExtra and dismissTopFragment read
     * it, so updateLayoutMode must have run first.
     */
    public boolean splitScreen;
    /**
     * Set only when launch extras opened a pane in onCreate. It makes back from the detail pane
     * finish the activity with RESULT_CANCELED.
     */
    public boolean fromWidget = false;
    public NavigationView navigationView;
    public FrameLayout adContainer;
    /**
     * Set to true as soon as updateAds starts building a banner and cleared whenever the banner is
     * torn down. It stops a second banner from being added, and the load callbacks check it so
     * they ignore a banner that was already removed.
     */
    public boolean adShown;
    /**
     * Follows onResume and onPause so that updateAds only builds ads while the activity is in the
     * foreground.
     */
    public boolean resumed;
    /**
     * The fragment that showDetail was asked to open while the current detail editor was asking
     * whether to discard changes. It is shown when a "detail_reopen" result arrives.
     */
    public Fragment pendingDetail;
    /**
     * Cleared before each load request in updateAds. dismissTopFragment shows it only when it is
     * non-null.
     */
    public InterstitialAd interstitialAd;

    /**
     * Builds the toolbar and drawer, adds the master list on a fresh start, and computes the
     * layout mode. It then wires the drawer actions, the dark-mode switch and the "channel_op"
     * listener, and finally acts on any launch extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        adShown = false;
        resumed = false;

        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        // After the activity is recreated, the fragment manager restores the "master" fragment
        // itself. Adding it again here would stack a second list.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.add(R.id.master_container, new ChannelListFragment(), "master");
            transaction.commit();
        }

        // Must run before any showDetail call further down (launch extras or results), because
        // those calls read splitScreen.
        updateLayoutMode(getResources().getConfiguration());

        drawerLayout = findViewById(R.id.drawer_layout);
        // The two strings are the accessibility descriptions ActionBarDrawerToggle uses for the
        // open and closed drawer states.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        drawerToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // close drawer when item is tapped
                        drawerLayout.closeDrawers();
                        if (item.getItemId() == R.id.action_settings)
                            showDetail(new SettingsFragment());
                        else if (item.getItemId() == R.id.action_remove_ads)
                            billingManager.checkForPurchases();
                        // Returning false leaves the tapped item unselected in the navigation
                        // menu.
                        return false;
                    }
                });

        adContainer = findViewById(R.id.ad_container);

        // Runs before the switch listener below is attached, so the setChecked call inside
        // updateDarkMode cannot write the preference back at this point.
        updateDarkMode();

        // The drawer switch stores the manual choice and applies it.
        SwitchCompat darkModeSwitch = navigationView.getMenu().findItem(R.id.action_dark_mode).getActionView().findViewById(R.id.switch_id);
        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The manual choice goes to the "Prefs" file. The "daynight_mode" setting that
                // decides whether the switch applies at all lives in the default shared
                // preferences.
                getSharedPreferences("Prefs", MODE_PRIVATE).edit().putBoolean("dark_mode", isChecked).apply();
                updateDarkMode();
            }
        });

        // Cases that end in return do their own navigation. Cases that end in break leave a
        // fragment for the showExtra call after the switch.
        getSupportFragmentManager().setFragmentResultListener("channel_op", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {

                Fragment fragment = null;

                // The default "" keeps a missing opcode from reaching the switch as null, which
                // would throw. An empty or unknown opcode matches no case and leaves fragment
                // null, so nothing happens.
                switch (result.getString("opcode", "")) {
                    case "view_channel":
                        int type = result.getInt("type");
                        boolean choose = result.getBoolean("choose_mode", false);
                        // Type 4 opens a ChartFragment and every other type opens a
                        // WidgetListFragment. With choose_mode true the fragment goes to the extra
                        // pane through the break instead. For example, type=1 with
                        // choose_mode=true puts a WidgetListFragment in the extra pane.
                        if (type == 4) {
                            fragment = new ChartFragment();
                        } else {
                            fragment = new WidgetListFragment();
                        }
                        // The whole result Bundle, "opcode" included, becomes the new fragment's
                        // arguments.
                        fragment.setArguments(result);
                        if( !choose)
                        {
                            showDetail(fragment);
                            return;
                        }
                        break;
                    case "view_chart":
                        showChart(result);
                        return;
                    case "view_widget":
                        fragment = new ListFragment();
                        fragment.setArguments(result);
                        showDetail(fragment);
                        return;
                    // Both go through onBackPressed, which is dismissTopFragment(false), so the
                    // discard prompts still apply.
                    case "closed":
                    case "edited":
                        onBackPressed();
                        return;
                    case "change_widget":
                        fragment = new ChangeWidgetFragment();
                        fragment.setArguments(result);
                        break;
                    // Ends the home-screen widget configuration flow by returning the widget ID
                    // with RESULT_OK. This replaces the RESULT_CANCELED set at launch.
                    case "add_app_widget":
                        int widgetId = result.getInt("id");
                        Intent intent = new Intent();
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    case "edit":
                        int channelType = result.getInt("type");
                        // Channel types 0, 1, 2 and 4 map to editors. Any other type leaves
                        // fragment null, so nothing is shown.
                        if (channelType == 0)
                            fragment = new PublicChannelEditFragment();
                        else if (channelType == 1)
                            fragment = new ChannelFragment();
                        else if (channelType == 2)
                            fragment = new VirtualChannelFragment();
                        else if (channelType == 4)
                            fragment = new MultipleChartFragment();
                        if (fragment != null) {
                            fragment.setArguments(result);
                            showDetail(fragment);
                        }
                        return;
                    case "add_widget":
                        int widgetType = result.getInt("type");
                        // Widget types 1 to 4 map to editors shown in the extra pane. Other types
                        // show nothing.
                        if (widgetType == 1)
                            fragment = new GaugeEditorFragment();
                        else if (widgetType == 3)
                            fragment = new LampIndicatorFragment();
                        else if (widgetType == 2)
                            fragment = new NumericDisplayFragment();
                        else if (widgetType == 4)
                            fragment = new ChangeFragment();
                        if (fragment != null) {
                            fragment.setArguments(result);
                            showExtra(fragment);
                        }
                        return;
                    case "change_url":
                        fragment = new ChartOptionsFragment();
                        fragment.setArguments(result);
                        break;
                    case "detail_reopen":
                        // The "detail_reopen" key matches the argument showDetail passes to the
                        // detail editor's discard check.
                        if (pendingDetail != null)
                            showDetail(pendingDetail);
                        return;
                    case "deleted":
                        // A forced dismissal skips the discard checks on the detail pane.
                        dismissTopFragment(true);
                        return;
                    case "added":
                        // Closes the editor, then reloads the list and scrolls to its last entry.
                        onBackPressed();
                        refreshMaster("scroll");
                        return;
                }

                // Only "view_channel" in choose mode, "change_widget" and "change_url" arrive here
                // with a fragment.
                if (fragment != null) {
                    showExtra(fragment);
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A home-screen widget configuration launch carries a valid widget ID. A chart
            // shortcut carries the opcode "view_chart" with "num" and "index".
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            String opcode = extras.getString("opcode");

            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Fragment fieldListFragment = new FieldListFragment();
                fieldListFragment.setArguments(extras);
                // The result is set to RESULT_CANCELED up front, so leaving by any route other
                // than "add_app_widget" reports that configuration was cancelled.
                setResult(RESULT_CANCELED);
                showDetail(fieldListFragment);
            } else if (opcode != null && opcode.equals("view_chart")) {
                // "index" picks one of channel num's widgets. If it is out of range the method
                // returns without opening anything and fromWidget stays false. For example, with 2
                // widgets and index 2 the check 2 >= 2 is true, so it returns.
                int index = extras.getInt("index", 0);
                int num = extras.getInt("num");
                ChannelDatabase db_channel = ChannelDatabase.getInstance(getApplicationContext());
                List<WidgetConfig> widgets = db_channel.getWidgets(num, null);
                if (index >= widgets.size())
                    return;
                WidgetConfig widget = widgets.get(index);
                // Adds the widget and header fields so the chart pane gets the same argument keys
                // it would get from a "view_chart" result.
                extras.putSerializable("widget", widget);
                extras.putInt("num", num);
                extras.putString("title", widget.channelLabel);
                extras.putString("subtitle", widget.title);
                extras.putInt("type", widget.sourceType);
                showChart(extras);
            } else {
                // Extras of any other kind open nothing and leave fromWidget false.
                return;
            }
            // Reached only after one of the two branches above has shown a pane.
            fromWidget = true;
        }
    }

    /**
     * The stored manual choice, false when it has never been set.
     */
    public boolean isDarkModeEnabled() {
        SharedPreferences sharedPreferences = getSharedPreferences("Prefs", MODE_PRIVATE);
        return sharedPreferences.getBoolean("dark_mode", false);
    }

    /**
     * If "daynight_mode" is "system" (the default), the app follows the system setting and the
     * drawer switch is disabled. Any other value enables the switch, sets it to the stored choice,
     * and forces night mode on or off to match. setDefaultNightMode applies to the whole app, and
     * AppCompat recreates started activities when the mode actually changes.
     */
    public final void updateDarkMode() {
        MenuItem item = navigationView.getMenu().findItem(R.id.action_dark_mode);
        View actionView = item.getActionView();
        SwitchCompat darkModeSwitch = actionView.findViewById(R.id.switch_id);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String daynight_theme = preferences.getString("daynight_mode", "system");
        if (daynight_theme.equals("system")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            navigationView.getMenu().findItem(R.id.action_dark_mode).setEnabled(false);
            darkModeSwitch.setEnabled(false);
        } else {
            navigationView.getMenu().findItem(R.id.action_dark_mode).setEnabled(true);
            darkModeSwitch.setEnabled(true);
            // Once the onCreate listener is attached, this fires it only if the state changes, and
            // it then writes back the same value it just read.
            darkModeSwitch.setChecked(isDarkModeEnabled());
            if (isDarkModeEnabled() == true) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

    }

    /**
     * For sub-screens it swaps the drawer icon for an up arrow that runs onBackPressed, and locks
     * the drawer closed so it cannot be swiped open. Passing false restores the drawer icon and
     * unlocks the drawer.
     */
    public void setBackNavigation(boolean isSubScreen) {
        if (isSubScreen) {
            // ActionBarDrawerToggle only calls the toolbar navigation click listener while the
            // drawer indicator is disabled, so this line has to come first.
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            actionBar.setDisplayHomeAsUpEnabled(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.setToolbarNavigationClickListener(null);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Recomputes splitScreen and then sets the three containers from the fragments that currently
     * hold the "extra" and "detail" tags. For example, on a tablet in landscape with a
     * SettingsFragment in detail and no extra: master is GONE, detail is VISIBLE and extra is
     * GONE. On a phone with no detail, only master is shown.
     */
    public final void updateLayoutMode(Configuration newConfig) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String pref = preferences.getString("split_screen_view", "yes");
        splitScreen = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) && getResources().getBoolean(R.bool.isTablet) && pref.equals("yes");

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("detail");
        // An open extra pane always takes the screen. In split mode the detail pane stays visible
        // beside it, and the master is hidden either way.
        if (getSupportFragmentManager().findFragmentByTag("extra") != null) {
            if (splitScreen) {
                findViewById(R.id.master_container).setVisibility(View.GONE);
                findViewById(R.id.detail_container).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.master_container).setVisibility(View.GONE);
                findViewById(R.id.detail_container).setVisibility(View.GONE);
            }
            findViewById(R.id.extra_container).setVisibility(View.VISIBLE);
        } else {
            if (splitScreen) {
                // These types take the full width and hide the master even in split mode. The same
                // list appears in showDetail and dismissTopFragment, so keep all three in step.
                if (fragment instanceof SettingsFragment ||
                        fragment instanceof FieldListFragment ||
                        fragment instanceof WebChartFragment ||
                        fragment instanceof ListFragment ||
                        fragment instanceof ChannelEditor ||
                        fragment instanceof ChartFragment)
                    findViewById(R.id.master_container).setVisibility(View.GONE);
                else
                    findViewById(R.id.master_container).setVisibility(View.VISIBLE);
                findViewById(R.id.detail_container).setVisibility(View.VISIBLE);
            } else {
                if (fragment == null) {
                    findViewById(R.id.master_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.detail_container).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.master_container).setVisibility(View.GONE);
                    findViewById(R.id.detail_container).setVisibility(View.VISIBLE);
                }
            }
            findViewById(R.id.extra_container).setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Layout is recomputed first so that split mode follows the new orientation.
        updateLayoutMode(newConfig);

        // The banner size depends on screen width and orientation, so it is torn down here and
        // rebuilt by updateAds. Destroying the old banner drops its listener.
        if (adShown == true) {
            ((AdView) adContainer.getChildAt(0)).destroy();
            // updateAds always inserts the banner at index 0, so child 0 is the banner.
            adContainer.removeViewAt(0);
            adContainer.setVisibility(View.GONE);
            adShown = false;
            if (navigationView != null && navigationView.getMenu() != null) {
                MenuItem menuItem = navigationView.getMenu().findItem(R.id.action_remove_ads);
                // Stays hidden until a new banner loads, because onAdLoaded shows it again.
                menuItem.setVisible(false);
            }
        }
        // adShown is now false, so this builds a new banner sized for the new screen width.
        updateAds();
    }


    /**
     * If the current detail is one of the four channel editors and its discard check returns true,
     * the requested fragment is stored in pendingDetail and nothing else changes. Otherwise the
     * requested fragment replaces the detail pane.
     */
    public void showDetail(Fragment fragment) {
        Fragment currentDetail = getSupportFragmentManager().findFragmentByTag("detail");
        if (currentDetail != null) {
            if (currentDetail instanceof PublicChannelEditFragment) {
                boolean cancel = ((PublicChannelEditFragment) currentDetail).confirmDiscard("detail_reopen");
                if (cancel) {
                    pendingDetail = fragment;
                    return;
                }
            } else if (currentDetail instanceof ChannelFragment) {
                boolean cancel = ((ChannelFragment) currentDetail).confirmDiscardChanges("detail_reopen");
                if (cancel) {
                    pendingDetail = fragment;
                    return;
                }
            } else if (currentDetail instanceof VirtualChannelFragment) {
                boolean cancel = ((VirtualChannelFragment) currentDetail).confirmDiscard("detail_reopen");
                if (cancel) {
                    pendingDetail = fragment;
                    return;
                }
            } else if (currentDetail instanceof MultipleChartFragment) {
                boolean cancel = ((MultipleChartFragment) currentDetail).handleDiscard("detail_reopen");
                if (cancel) {
                    pendingDetail = fragment;
                    return;
                }
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Every other lookup in this class finds the detail fragment by the "detail" tag.
        transaction.replace(R.id.detail_container, fragment, "detail");
        transaction.commit();

        setBackNavigation(true);

        // On a phone only the detail pane is shown. In split mode the master stays beside it
        // unless the fragment is one of the full-width types. The extra container is left as it
        // is.
        if (!splitScreen) {
            findViewById(R.id.master_container).setVisibility(View.GONE);
            findViewById(R.id.detail_container).setVisibility(View.VISIBLE);
        } else if (fragment instanceof SettingsFragment ||
                fragment instanceof FieldListFragment ||
                fragment instanceof WebChartFragment ||
                fragment instanceof ListFragment ||
                fragment instanceof ChannelEditor ||
                fragment instanceof ChartFragment) {
            findViewById(R.id.master_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.master_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the fragment in the extra pane with no discard check on anything already there. The
     * master is hidden in both modes, and the detail pane stays visible only in split mode.
     */
    public void showExtra(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.extra_container, fragment, "extra");
        transaction.commit();

        setBackNavigation(true);

        if (splitScreen) {
            findViewById(R.id.master_container).setVisibility(View.GONE);
            findViewById(R.id.detail_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.master_container).setVisibility(View.GONE);
            findViewById(R.id.detail_container).setVisibility(View.GONE);
        }
        findViewById(R.id.extra_container).setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing unless the "master" fragment is a ChannelListFragment. Otherwise it reloads
     * that fragment's channel list from the database in place and refreshes the adapter. "scroll"
     * then jumps to the last row and "detail_removed" clears the selection to -1; any other opcode
     * only reloads.
     */
    public final void refreshMaster(String opcode) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("master");
        if (fragment instanceof ChannelListFragment) {
            ChannelListFragment channelListFragment = (ChannelListFragment) fragment;
            ChannelDatabase db_channel = ChannelDatabase.getInstance(channelListFragment.requireContext());
            db_channel.loadChannels(channelListFragment.channels, false);
            channelListFragment.channelAdapter.notifyDataSetChanged();
            switch (opcode) {
                case "scroll":
                    channelListFragment.channelList.scrollToPosition(channelListFragment.channels.size() - 1);
                    break;
                case "detail_removed":
                    channelListFragment.selectedChannelNum = -1;
            }
        }
    }

    /**
     * Runs in this order, and the first step that acts ends the call: hide the keyboard; close an
     * open drawer; close the extra pane; close the detail pane; otherwise fall back to default
     * back handling. detail_force skips the detail pane's discard and cancel checks but not the
     * extra pane's.
     */
    public final void dismissTopFragment(boolean detail_force) {

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            View focused = getCurrentFocus();
            if (focused == null)
                focused = new View(this);
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("extra");
        Fragment detail = getSupportFragmentManager().findFragmentByTag("detail");
        if (fragment != null) {
            if(fragment instanceof WidgetListFragment)
            {
               // handleBack returning true means the fragment used the back press itself.
               if( ((WidgetListFragment) fragment).handleBack())
                   return;
            }
            if (fragment instanceof ChangeWidgetFragment) {
                ChangeWidgetFragment widgetFragment = (ChangeWidgetFragment) fragment;
                boolean cancel = false;
                // Menu item 1 being visible is used as the "has unsaved changes" signal for these
                // extra editors. Item 2 plays that role for FieldListFragment.
                if (widgetFragment.menu != null && widgetFragment.menu.getItem(1).isVisible()) {
                    cancel = true;
                    ChangeWidgetCancelClickListener listener = new ChangeWidgetCancelClickListener(widgetFragment);
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.title = widgetFragment.getResources().getString(R.string.discard_changes);
                    dialog.message = widgetFragment.getResources().getString(R.string.changes_lost);
                    dialog.positiveText = widgetFragment.getResources().getString(R.string.discard);
                    dialog.positiveListener = listener;
                    dialog.negativeText = widgetFragment.getResources().getString(R.string.cancel);
                    dialog.negativeListener = listener;
                    widgetFragment.dialog = dialog;
                    dialog.show();
                } else {
                    // With no unsaved changes, the editor broadcasts "widget_changed" with
                    // "cancel" set, and then falls through to the removal below.
                    Intent intent = new Intent("com.elsarel.thingshow.widget_changed");
                    intent.putExtra("cancel", true);
                    if( widgetFragment.getContext()!=null)
                        widgetFragment.getContext().sendBroadcast(intent);
                }
                // While the dialog is up, the editor stays open and the dialog's listener handles
                // the user's choice.
                if(cancel)
                    return;
            }
            if (fragment instanceof GaugeEditorFragment) {
                GaugeEditorFragment gaugeFragment = (GaugeEditorFragment)fragment;
                boolean cancel = false;
                if (gaugeFragment.menu != null && gaugeFragment.menu.getItem(1).isVisible()) {
                    cancel = true;
                    CancelClickListener listener = new CancelClickListener(gaugeFragment);
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.title = gaugeFragment.getResources().getString(R.string.confirm_discard);
                    dialog.message = gaugeFragment.getResources().getString(R.string.changes_lost);
                    dialog.positiveText = gaugeFragment.getResources().getString(R.string.discard);
                    dialog.positiveListener = listener;
                    dialog.negativeText = gaugeFragment.getResources().getString(R.string.cancel);
                    dialog.negativeListener = listener;
                    gaugeFragment.dialog = dialog;
                    dialog.show();
                } else {
                    // When there are no unsaved changes, the gauge editor also cancels its pending
                    // load task before broadcasting.
                    if (gaugeFragment.loadTask != null)
                        gaugeFragment.loadTask.cancel(true);
                    Intent intent = new Intent("com.elsarel.thingshow.widget_changed");
                    intent.putExtra("cancel", true);
                    if( gaugeFragment.getContext()!=null)
                        gaugeFragment.getContext().sendBroadcast(intent);
                }
                if(cancel)
                    return;
            }
            if ( fragment instanceof LampIndicatorFragment) {
                LampIndicatorFragment lampFragment = ( LampIndicatorFragment)fragment;
                boolean cancel = false;
                if (lampFragment.menu != null && lampFragment.menu.getItem(1).isVisible()) {
                    cancel = true;
                    ConfirmDiscardListener listener = new ConfirmDiscardListener(lampFragment);
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.title = lampFragment.getResources().getString(R.string.confirm_discard);
                    dialog.message = lampFragment.getResources().getString(R.string.changes_lost);
                    dialog.positiveText = lampFragment.getResources().getString(R.string.discard);
                    dialog.positiveListener = listener;
                    dialog.negativeText = lampFragment.getResources().getString(R.string.cancel);
                    dialog.negativeListener = listener;
                    // The lamp editor keeps its dialog in confirmDialog rather than dialog.
                    lampFragment.confirmDialog = dialog;
                    dialog.show();
                } else {
                    Intent intent = new Intent("com.elsarel.thingshow.widget_changed");
                    intent.putExtra("cancel", true);
                    if( lampFragment.getContext()!=null)
                        lampFragment.getContext().sendBroadcast(intent);
                }
                if(cancel)
                    return;
            }
            if(fragment instanceof  NumericDisplayFragment)
            {
                NumericDisplayFragment numericFragment = (NumericDisplayFragment) fragment;
                boolean cancel = false;
                if(numericFragment.menu!=null && numericFragment.menu.getItem(1).isVisible())
                {
                    cancel = true;
                    FragmentDeleteListener listener = new FragmentDeleteListener(numericFragment);
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.title = numericFragment.getResources().getString(R.string.confirm_discard);
                    dialog.message = numericFragment.getResources().getString(R.string.changes_lost);
                    dialog.positiveText = numericFragment.getResources().getString(R.string.discard);
                    dialog.positiveListener = listener;
                    dialog.negativeText = numericFragment.getResources().getString(R.string.cancel);
                    dialog.negativeListener = listener;
                    numericFragment.confirmDialog = dialog;
                    dialog.show();
                }
                else
                {
                    // The numeric editor cancels its load task only if that task has not already
                    // been cancelled.
                    if(numericFragment.loadTask!=null && !numericFragment.loadTask.isCancelled())
                        numericFragment.loadTask.cancel(true);
                    Intent intent = new Intent("com.elsarel.thingshow.widget_changed");
                    intent.putExtra("cancel", true);
                    if( numericFragment.getContext()!=null)
                        numericFragment.getContext().sendBroadcast(intent);
                }
                if(cancel)
                    return;
            }
            if (fragment instanceof ChangeFragment)
            {
                ChangeFragment statusFragment = (ChangeFragment)fragment;
                boolean cancel = false;
                if(statusFragment.menu!=null && statusFragment.menu.getItem(1).isVisible() )
                {
                    cancel = true;
                    StatusUpdateCancelClickListener listener = new StatusUpdateCancelClickListener(statusFragment);
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.title = statusFragment.getResources().getString(R.string.confirm_discard);
                    dialog.message = statusFragment.getResources().getString(R.string.changes_lost);
                    dialog.positiveText = statusFragment.getResources().getString(R.string.discard);
                    dialog.positiveListener = listener;
                    dialog.negativeText = statusFragment.getResources().getString(R.string.cancel);
                    dialog.negativeListener = listener;
                    statusFragment.dialog = dialog;
                    dialog.show();
                }
                else
                {
                    Intent intent = new Intent("com.elsarel.thingshow.widget_changed");
                    intent.putExtra("cancel", true);
                    if( statusFragment.getContext()!=null)
                        statusFragment.getContext().sendBroadcast(intent);
                }
                if(cancel)
                    return;
            }
            if( fragment instanceof ChartOptionsFragment )
            {
                ChartOptionsFragment optionsFragment = (ChartOptionsFragment)fragment;
                boolean cancel = false;
                if( optionsFragment.menu!=null && optionsFragment.menu.getItem(1).isVisible() )
                {
                    cancel = true;
                    SettingsSaveListener listener = new SettingsSaveListener(optionsFragment);
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.title = optionsFragment.getResources().getString(R.string.confirm_discard);
                    dialog.message = optionsFragment.getResources().getString(R.string.changes_lost);
                    dialog.positiveText = optionsFragment.getResources().getString(R.string.discard);
                    dialog.positiveListener = listener;
                    dialog.negativeText = optionsFragment.getResources().getString(R.string.cancel);
                    dialog.negativeListener = listener;
                    optionsFragment.dialog = dialog;
                    dialog.show();
                }
                else
                {
                    // Chart options broadcast a different action, "options_changed", and only when
                    // broadcastAllowed is set.
                    if( optionsFragment.broadcastAllowed)
                    {
                        Intent intent = new Intent("com.elsarel.thingshow.options_changed");
                        intent.putExtra("cancel",true);
                        if( optionsFragment.getContext()!=null)
                            optionsFragment.getContext().sendBroadcast(intent);
                    }
                }
                if( cancel)
                    return;
            }
            // Reached when the extra fragment has no pending changes or is not one of the editors
            // above. Removing it shows the detail pane again.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
            if (splitScreen) {
                findViewById(R.id.extra_container).setVisibility(View.GONE);
                findViewById(R.id.detail_container).setVisibility(View.VISIBLE);
                // When returning to the detail pane in split mode, the master stays hidden behind
                // the full-width details, the same list as in showDetail and updateLayoutMode.
                if (detail instanceof SettingsFragment ||
                        detail instanceof FieldListFragment ||
                        detail instanceof WebChartFragment ||
                        detail instanceof ListFragment ||
                        detail instanceof ChannelEditor ||
                        detail instanceof ChartFragment)
                    findViewById(R.id.master_container).setVisibility(View.GONE);
                else
                    findViewById(R.id.master_container).setVisibility(View.VISIBLE);
            } else {
                // On a phone the detail pane comes back full screen.
                findViewById(R.id.extra_container).setVisibility(View.GONE);
                findViewById(R.id.detail_container).setVisibility(View.VISIBLE);
                findViewById(R.id.master_container).setVisibility(View.GONE);
            }
        } else if (detail != null) {
            // Each check returning true means the editor kept itself open (for example by asking
            // to confirm), so the back press ends here.
            if (!detail_force) {
                if (detail instanceof PublicChannelEditFragment && ((PublicChannelEditFragment) detail).confirmDiscard(null))
                    return;
                if (detail instanceof ChannelFragment && ((ChannelFragment) detail).confirmDiscardChanges(null))
                    return;
                if (detail instanceof VirtualChannelFragment && ((VirtualChannelFragment) detail).confirmDiscard(null))
                    return;
                if (detail instanceof MultipleChartFragment && ((MultipleChartFragment) detail).handleDiscard(null))
                    return;
                if (detail instanceof WidgetListFragment && ((WidgetListFragment) detail).handleBack())
                    return;

                if(detail instanceof FieldListFragment) {
                    FieldListFragment widgetFragment = (FieldListFragment) detail;
                    boolean cancel = false;
                    // Item 2 rather than item 1 signals unsaved changes here, and any pending
                    // fetch is cancelled when there are none.
                    if (widgetFragment.menu != null && widgetFragment.menu.getItem(2).isVisible()) {
                        cancel = true;
                        FieldListDeleteListener listener = new FieldListDeleteListener(widgetFragment);
                        ConfirmDialog dialog = new ConfirmDialog(this);
                        dialog.title = widgetFragment.getResources().getString(R.string.confirm_discard);
                        dialog.message = widgetFragment.getResources().getString(R.string.changes_lost);
                        dialog.positiveText = widgetFragment.getResources().getString(R.string.discard);
                        dialog.positiveListener = listener;
                        dialog.negativeText = widgetFragment.getResources().getString(R.string.cancel);
                        dialog.negativeListener = listener;
                        widgetFragment.deleteDialog = dialog;
                        dialog.show();
                    } else {
                        if (widgetFragment.fetchFuture != null && !widgetFragment.fetchFuture.isCancelled())
                            widgetFragment.fetchFuture.cancel(true);
                    }
                    if (cancel)
                        return;
                    // In this class FieldListFragment is opened only for a widget configuration
                    // launch, so leaving it cancels the configuration and closes the activity.
                    setResult(RESULT_CANCELED);
                    finish();
                }


                // finish() does not return early, so the cleanup below still runs for this detail.
                if(fromWidget)
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }

            // Leaving Settings reapplies the dark-mode and split-screen preferences, since either
            // may have changed.
            if (detail instanceof SettingsFragment) {
                updateDarkMode();
                updateLayoutMode(getResources().getConfiguration());
            }
            // Clears the header that setHeader set for the detail.
            actionBar.setTitle(R.string.app_name);
            actionBar.setSubtitle("");
            actionBar.setIcon(null);

            setBackNavigation(false);
            if (interstitialAd != null) {
                // Show the interstitial at most once every twenty minutes
                SharedPreferences sharedPreferences = getSharedPreferences("Prefs", MODE_PRIVATE);
                // 20 minutes × 60 s × 1000 ms = 1,200,000 ms.
                long twentyMinutes = 1200000;
                long now = (new Date()).getTime();
                long lastAdTime = sharedPreferences.getLong("last_fullscreenad_time", 0);

                // The default of 0 means the first qualifying back press always passes. An ad
                // shown 5 minutes ago gives 300,000 ms, which is below the limit, so it is
                // skipped. The time is saved before show(), so the window starts even if the ad
                // does not appear.
                if (now - lastAdTime > twentyMinutes) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("last_fullscreenad_time", now);
                    editor.apply();

                    interstitialAd.setFullScreenContentCallback(new AdCloseCallback(this));
                    interstitialAd.setImmersiveMode(false);
                    interstitialAd.show(this);
                }
            }

            // Clears the channel selection in the list.
            refreshMaster("detail_removed");

            // In split mode the detail container stays visible beside the master.
            if (!splitScreen) {
                findViewById(R.id.detail_container).setVisibility(View.GONE);
            }
            findViewById(R.id.master_container).setVisibility(View.VISIBLE);

            // For a chart detail, posting "view_channel" to "channel_op" makes the listener in
            // onCreate open the channel's view again. Type 4 gives a ChartFragment and other types
            // a WidgetListFragment, in the detail pane.
            if( detail instanceof WebChartFragment ) {
                WebChartFragment chartFragment = (WebChartFragment)detail;
                Bundle bundle = new Bundle();
                bundle.putString("opcode","view_channel");
                bundle.putInt("type",chartFragment.channelType);
                bundle.putString("num",String.valueOf(chartFragment.channelNum));
                chartFragment.getParentFragmentManager().setFragmentResult("channel_op",bundle);
            }

            if( detail instanceof ListFragment )
            {
                ListFragment widgetFragment = (ListFragment)detail;
                Bundle bundle = new Bundle();
                bundle.putString("opcode","view_channel");
                bundle.putInt("type",widgetFragment.channelType);
                bundle.putString("num",String.valueOf(widgetFragment.channelNum));
                widgetFragment.getParentFragmentManager().setFragmentResult("channel_op",bundle);
            }

            if( detail instanceof ChannelEditor )
            {
                ChannelEditor chartFragment = (ChannelEditor)detail;
                Bundle bundle = new Bundle();
                bundle.putString("opcode","view_channel");
                bundle.putInt("type",chartFragment.channelType);
                bundle.putString("num",String.valueOf(chartFragment.channelNum));
                chartFragment.getParentFragmentManager().setFragmentResult("channel_op",bundle);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Removes the detail fragment that was found at the start of this method.
            transaction.remove(detail);
            transaction.commit();
        } else {
            // With no pane left to close, back goes to the activity's OnBackPressedDispatcher for
            // default handling.
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void setHeader(String title, String subtitle, int iconId) {
        actionBar.setTitle(title);
        actionBar.setSubtitle(subtitle);
        // An iconId of -1 means no icon.
        if (iconId == -1)
            actionBar.setIcon(null);
        else
            actionBar.setIcon(iconId);
    }

    @Override
    public void onBackPressed() {
        // Every back press, including the toolbar up arrow set by setBackNavigation, goes through
        // the non-forced dismissal.
        dismissTopFragment(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before updateAds, which returns straight away while resumed is false.
        resumed = true;
        // updateAds reads billingManager, so it is fetched here before that call.
        billingManager = BillingManager.getInstance(this);
        updateAds();
        Fragment detail = getSupportFragmentManager().findFragmentByTag("detail");
        if (detail != null) {
            // The up arrow is re-enabled when a detail pane was restored or is still open.
            setBackNavigation(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, updateAds does nothing until the next onResume.
        resumed = false;
    }

    /**
     * The "chart_builder" preference chooses the chart implementation. The default "thingspeakapi"
     * selects WebChartFragment, and any other value selects ChannelEditor.
     */
    public final void showChart(Bundle args) {
        Fragment fragment;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String setting = pref.getString("chart_builder", "thingspeakapi");
        if (setting.equals("thingspeakapi")) {
            fragment = new WebChartFragment();
        } else {
            fragment = new ChannelEditor();
        }
        // The chart goes through showDetail, so an editor's discard check and pendingDetail apply
        // to it too.
        fragment.setArguments(args);
        showDetail(fragment);
    }

    /**
     * Returns early while the activity is paused or billing setup has not finished. If ads are
     * removed, it tears down any banner. Otherwise it builds one banner per adShown cycle and
     * starts loading an interstitial.
     */
    public void updateAds() {
        // Looked up before the guards because the click listener and ad callbacks below capture
        // it.
        ImageView closeButton = findViewById(R.id.close_ad);

        if (!resumed) {
            return;
        }

        if (!billingManager.isSetupFinished()) {
            return;
        }

        if (billingManager.isAdRemoved()) {
            if (adShown == true) {
                if (navigationView != null && navigationView.getMenu() != null) {
                    MenuItem menuItem = navigationView.getMenu().findItem(R.id.action_remove_ads);
                    menuItem.setVisible(false);
                }
                // Hides the banner once billing reports that ads are removed.
                adContainer.removeViewAt(0);
                adContainer.setVisibility(View.GONE);
                adShown = false;
            }
            return;
        } else {
            if (adShown)
                return;
            // Set before the asynchronous load, so repeated calls while the ad is loading do not
            // add a second banner.
            adShown = true;

            OnInitializationCompleteListener listener = new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {

                }
            };

            // The completion listener does nothing, and the banner load below does not wait for
            // it.
            MobileAds.initialize(this, listener);

            AdView adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_banner_id_main));

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failed load removes the banner and hides the remove-ads item. Clearing
                    // adShown lets the next updateAds call try again.
                    if (adShown == true) {
                        if (navigationView != null && navigationView.getMenu() != null) {
                            MenuItem menuItem = navigationView.getMenu().findItem(R.id.action_remove_ads);
                            menuItem.setVisible(false);
                        }
                        adContainer.removeViewAt(0);
                        adContainer.setVisibility(View.GONE);
                        adShown = false;
                    }
                }

                @Override
                public void onAdLoaded() {
                    if (adShown == true) {
                        // The close button starts hidden and appears 10,000 ms (10 s) after the
                        // banner loads, posted on this thread's looper.
                        closeButton.setVisibility(View.GONE);
                        adContainer.setVisibility(View.VISIBLE);
                        if (navigationView != null && navigationView.getMenu() != null) {
                            MenuItem menuItem = navigationView.getMenu().findItem(R.id.action_remove_ads);
                            menuItem.setVisible(true);
                        }
                        new Handler().postDelayed(new Runnable() {
                                                      public void run() {
                                                          closeButton.setVisibility(View.VISIBLE);
                                                      }
                                                  },
                                10000);
                    }
                }
            });

            // Index 0 is where onConfigurationChanged and the teardown paths look for the banner.
            adContainer.addView(adView, 0);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button starts the purchase check instead of hiding the banner.
                    billingManager.checkForPurchases();
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();

            WindowManager windowManager = getWindowManager();
            Display display = windowManager.getDefaultDisplay();

            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            // Adaptive banners take their width in dp, which is pixels divided by density. For
            // example, 1080 px at density 2.625 gives 411.43, truncated to 411.
            int adWidth = (int) (widthPixels / density);

            // The SDK picks the banner height for this width in the current orientation.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

            adView.setAdSize(adSize);
            adView.loadAd(adRequest);

            // Any previous interstitial is dropped before the new load is requested.
            // AdLoadCallback receives the load outcome.
            interstitialAd = null;
            String interstitialAdId = getString(R.string.ad_fullscreen);
            AdRequest request = new AdRequest.Builder().build();
            InterstitialAd.load(
                    this,
                    interstitialAdId,
                    request,
                    new AdLoadCallback(this));

        }
    }
}
