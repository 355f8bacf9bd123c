/*
 * Robolectric tests that drive MainActivity the way its fragments do: each request is a Bundle
 * carrying an "opcode" string, delivered as a fragment result under "channel_op". After each
 * request the main looper is drained, so the fragment transactions it caused have run before
 * anything is asserted. Screens are found by fragment tag in three panes, "master", "detail" and
 * "extra", and visibility is checked on their containers. Each test starts from setUp's cleared
 * billing and database instances and a fixture channel server; tearDown stops that server and
 * restores the global night mode.
 */
package com.elsarel.thingshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import app.chart.BillingManager;
import app.chart.ChangeFragment;
import app.chart.ChangeWidgetFragment;
import app.chart.ChannelData;
import app.chart.ChannelDatabase;
import app.chart.PublicChannelEditFragment;
import app.chart.ChannelEditor;
import app.chart.ChannelFragment;
import app.chart.VirtualChannelFragment;
import app.chart.ChannelListFragment;
import app.chart.ChartFragment;
import app.chart.WebChartFragment;
import app.chart.ChartOptionsFragment;
import app.chart.FieldListFragment;
import app.chart.GaugeEditorFragment;
import app.chart.LampIndicatorFragment;
import app.chart.ListFragment;
import app.chart.MultipleChartFragment;
import app.chart.NumericDisplayFragment;
import app.chart.SettingsFragment;
import app.chart.WidgetConfig;
import app.chart.WidgetListFragment;
import stubs.server.ChannelServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by start; the test that builds the activity through its own controller assigns it too,
     * since every helper reads this field.
     */
    private MainActivity activity;
    private ChannelServer server;

    @Before
    public void setUp() throws Exception {
        // Both static instances are cleared before each test so state from an earlier test's
        // activity does not carry over; the server lines describe channel 1001 named Weather with
        // field 1 and one entry.
        BillingManager.instance = null;
        ChannelDatabase.sInstance = null;
        server = ChannelServer.start(0, Arrays.asList("channel 1001", "name Weather", "field 1 Temperature", "entry 0 1=21.5"));
    }

    @After
    public void tearDown() {
        server.stop();
        // The dark-mode test changes the default night mode, which is process-wide static state,
        // so it is put back before the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private MainActivity start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible; the idle afterwards runs the
        // work those steps posted to the main looper, such as fragment transactions.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The opcode is written into the caller's own Bundle, so that Bundle is changed; idling lets
     * the resulting fragment transactions finish before the test inspects panes.
     */
    private void op(String opcode, Bundle args) {
        args.putString("opcode", opcode);
        activity.getSupportFragmentManager().setFragmentResult("channel_op", args);
        idle();
    }

    private static Bundle args(String key, int type) {
        Bundle b = new Bundle();
        b.putInt(key, type);
        return b;
    }

    private Fragment pane(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Checks only the view's own visibility, not its parents'.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    /**
     * Inserts a channel of the given type pointing at the fixture server; tests address it
     * afterwards through the num field of this same object.
     */
    private ChannelData channel(int type) {
        ChannelData channel = new ChannelData(type, "1001", "Weather", "", server.url());
        ChannelDatabase.getInstance(RuntimeEnvironment.getApplication()).insertChannel(channel);
        return channel;
    }

    private WidgetConfig widget() {
        WidgetConfig widget = new WidgetConfig();
        widget.title = "Temperature";
        widget.channelLabel = "[1001] Weather";
        // Points at chart 1 of channel 1001 on the fixture server; channelLabel uses the "[num]
        // name" form that change_url's title also uses.
        widget.url = server.url() + "/channels/1001/charts/1";
        widget.width = 450;
        widget.height = 260;
        widget.fieldNumber = 1;
        return widget;
    }

    private static void setting(String key, String value) {
        // commit writes synchronously, so the next op or back already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    @Test
    public void startShowsChannelListWithBannerAndLaterItsCloseButton() {
        start(null);
        assertTrue(pane("master") instanceof ChannelListFragment);
        assertEquals("ThingShow", activity.actionBar.getTitle());
        assertTrue(shown(R.id.master_container));
        assertFalse(shown(R.id.detail_container) || shown(R.id.extra_container));
        FrameLayout ads = activity.findViewById(R.id.ad_container);
        assertTrue(shown(R.id.ad_container) && ads.getChildAt(0) instanceof AdView);
        assertTrue(activity.navigationView.getMenu().findItem(R.id.action_remove_ads).isVisible());
        assertFalse(shown(R.id.close_ad));
        // Advancing the paused main looper's clock by ten seconds runs the delayed work that
        // reveals the close button; before that it stays hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shown(R.id.close_ad));
    }

    @Test
    public void closeAdStartsThePurchaseWhichEndsUnpaid() {
        start(null);
        activity.findViewById(R.id.close_ad).performClick();
        idle();
        // The stub billing client shows an AlertDialog titled with the product ID; dismissing it
        // reports USER_CANCELED with no purchases, so the ads stay.
        AlertDialog flow = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(flow.isShowing());
        assertEquals("com.elsarel.thingshow.adremoval", shadowOf(flow).getTitle().toString());
        flow.dismiss();
        idle();
        assertFalse(activity.billingManager.isAdRemoved());
        assertTrue(shown(R.id.ad_container));
    }

    @Test
    public void ownedPurchaseFailingTheSignatureCheckKeepsTheAds() throws Exception {
        // Only create and start run before the owned purchase is added to the shared client, so it
        // is already there when resume and the following idle run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        BillingManager.getInstance(controller.get()).billingClient.addOwnedPurchase(new Purchase(
                "{\"productId\":\"com.elsarel.thingshow.adremoval\",\"purchaseState\":1,\"purchaseToken\":\"t\"}", "c2lnbmF0dXJl"));
        activity = controller.resume().visible().get();
        idle();
        // The purchase's signature does not verify, so ads are not removed and nothing is stored
        // under p_p in the Prefs file; the remove-ads item then opens no billing dialog.
        assertFalse(activity.billingManager.isAdRemoved());
        assertFalse(activity.getSharedPreferences("Prefs", 0).contains("p_p"));
        assertTrue(shown(R.id.ad_container));
        activity.navigationView.getMenu().performIdentifierAction(R.id.action_remove_ads, 0);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void viewRoutesOpenTheirScreensAndBackLeavesThem() {
        start(null);
        ChannelData channel = channel(0);
        // Type 0 opens the widget list in the detail pane and, on this phone-sized default device,
        // hides master; back removes it and shows master again.
        Bundle view = args("type", 0);
        view.putString("num", String.valueOf(channel.num));
        op("view_channel", view);
        assertTrue(pane("detail") instanceof WidgetListFragment);
        assertFalse(shown(R.id.master_container));
        back();
        assertNull(pane("detail"));
        assertTrue(shown(R.id.master_container));

        view = args("type", 0);
        view.putString("num", String.valueOf(channel.num));
        // choose_mode sends the same list to the extra pane instead.
        view.putBoolean("choose_mode", true);
        op("view_channel", view);
        assertTrue(pane("extra") instanceof WidgetListFragment);
        back();

        // A type 4 channel, inserted here as a second row, opens a ChartFragment instead.
        Bundle charts = args("type", 4);
        charts.putString("num", String.valueOf(channel(4).num));
        op("view_channel", charts);
        assertTrue(pane("detail") instanceof ChartFragment);

        // One Bundle with the channel num and a widget serves three routes: view_widget gives a
        // ListFragment, view_chart a WebChartFragment, and view_chart once chart_builder is "app"
        // a ChannelEditor.
        Bundle chart = args("num", channel.num);
        chart.putSerializable("widget", widget());
        op("view_widget", chart);
        assertTrue(pane("detail") instanceof ListFragment);
        op("view_chart", chart);
        assertTrue(pane("detail") instanceof WebChartFragment);
        setting("chart_builder", "app");
        op("view_chart", chart);
        assertTrue(pane("detail") instanceof ChannelEditor);
        // Back from the editor lands on a WidgetListFragment for the first channel, not on any
        // screen opened in between, as its num argument confirms.
        back();
        assertTrue(pane("detail") instanceof WidgetListFragment);
        assertEquals(String.valueOf(channel.num), pane("detail").getArguments().getString("num"));
    }

    @Test
    public void editAndAddRoutesOpenTheirEditors() {
        start(null);
        ChannelData channel = channel(0);
        // Indexed by type; slot 3 is null because type 3 is not in this loop. The top fragment is
        // dismissed after each round so the next edit starts over.
        Class<?>[] editors = {PublicChannelEditFragment.class, ChannelFragment.class, VirtualChannelFragment.class, null, MultipleChartFragment.class};
        for (int type : new int[]{0, 1, 2, 4}) {
            op("edit", args("type", type));
            assertEquals(editors[type], pane("detail").getClass());
            activity.dismissTopFragment(true);
            idle();
        }
        // Widget editors open in the extra pane and cover master; with no dismiss between rounds,
        // the newest editor is the one found under the extra tag each time.
        Class<?>[] widgets = {null, GaugeEditorFragment.class, NumericDisplayFragment.class, LampIndicatorFragment.class, ChangeFragment.class};
        for (int type = 1; type <= 4; type++) {
            Bundle add = args("type", type);
            add.putInt("channel_num", channel.num);
            op("add_widget", add);
            assertEquals(widgets[type], pane("extra").getClass());
            assertTrue(shown(R.id.extra_container) && !shown(R.id.master_container));
        }
        Bundle change = new Bundle();
        change.putSerializable("widget", widget());
        op("change_widget", change);
        assertTrue(pane("extra") instanceof ChangeWidgetFragment);
        // change_url takes a title in the "[num] name" form plus the widget's chart URL, and opens
        // the chart options.
        Bundle options = args("type", 0);
        options.putString("title", "[1001] Weather");
        options.putString("url", widget().url);
        op("change_url", options);
        assertTrue(pane("extra") instanceof ChartOptionsFragment);
    }

    @Test
    public void editorWithChangesParksTheNextDetailUntilDiscarded() {
        start(null);
        ChannelData channel = channel(0);
        op("edit", args("type", 0));
        PublicChannelEditFragment editor = (PublicChannelEditFragment) pane("detail");
        // Showing the first menu item stands for unsaved changes here: view_channel then leaves
        // the editor in place behind a dialog, and the positive button lets the parked list open.
        editor.menu.getItem(0).setVisible(true);
        Bundle view = args("type", 0);
        view.putString("num", String.valueOf(channel.num));
        op("view_channel", view);
        assertTrue(pane("detail") == editor);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        idle();
        assertTrue(pane("detail") instanceof WidgetListFragment);

        op("edit", args("type", 0));
        ((PublicChannelEditFragment) pane("detail")).menu.getItem(0).setVisible(true);
        // deleted closes the changed editor without a dialog, and the master list then holds the
        // one inserted channel.
        op("deleted", new Bundle());
        assertNull(pane("detail"));
        assertEquals(1, ((ChannelListFragment) pane("master")).channels.size());
    }

    @Test
    public void launcherWidgetConfigurationReturnsTheWidgetOrCancels() {
        // An app widget ID in the launching intent starts the configuration path with a field
        // list; add_app_widget with the same ID 7 finishes with RESULT_OK and echoes 7 back.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        start(intent);
        assertTrue(pane("detail") instanceof FieldListFragment);
        op("add_app_widget", args("id", 7));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // Backing out of a second configuration asks first, and confirming finishes with
        // RESULT_CANCELED.
        start(intent);
        back();
        Dialog discard = ShadowDialog.getLatestDialog();
        assertTrue(discard.isShowing());
        discard.findViewById(R.id.btn_positive).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void homeScreenWidgetItemOpensItsChartAndBackFinishes() {
        // A type 3 channel with one stored widget; the intent's opcode, num and index 0 open that
        // widget's chart with its title as subtitle, and back then finishes the activity instead
        // of showing the channel list.
        ChannelData channel = channel(3);
        ChannelDatabase.getInstance(RuntimeEnvironment.getApplication()).insertWidget(channel.num, widget());
        start(new Intent().putExtra("opcode", "view_chart").putExtra("num", channel.num).putExtra("index", 0));
        assertTrue(pane("detail") instanceof WebChartFragment);
        assertEquals("Temperature", pane("detail").getArguments().getString("subtitle"));
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesDrawerThenAsksBeforeDiscardingThenFinishes() {
        start(null);
        // Back with the drawer open only closes it; animation is off so the drawer state changes
        // at once.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        back();
        assertFalse(activity.isFinishing());
        activity.drawerLayout.closeDrawer(GravityCompat.START, false);

        Bundle change = new Bundle();
        change.putSerializable("widget", widget());
        op("change_widget", change);
        ChangeWidgetFragment editor = (ChangeWidgetFragment) pane("extra");
        // A visible second menu item marks the widget editor as changed, so back asks first and
        // keeps the editor; once the item is hidden, back closes it and broadcasts widget_changed
        // with cancel set.
        editor.menu.getItem(1).setVisible(true);
        back();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(pane("extra") == editor);
        ShadowDialog.getLatestDialog().dismiss();
        editor.menu.getItem(1).setVisible(false);
        back();
        assertNull(pane("extra"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> i.getAction().equals("com.elsarel.thingshow.widget_changed") && i.getBooleanExtra("cancel", false)));

        // With only master left, back finishes.
        back();
        assertTrue(activity.isFinishing());
    }

    /**
     * The 1280x800dp landscape qualifier gives the split layout: an editor shows beside master,
     * while a chart channel takes the whole width.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletInLandscapeSplitsTheScreenUnlessSettingsSayNo() {
        start(null);
        op("edit", args("type", 0));
        assertTrue(shown(R.id.master_container) && shown(R.id.detail_container));
        Bundle charts = args("type", 4);
        charts.putString("num", String.valueOf(channel(4).num));
        op("view_channel", charts);
        assertFalse(shown(R.id.master_container));
        back();

        // Settings offers split_screen_view only on this device (the default-device test finds it
        // null); setting it to no stops the split.
        activity.navigationView.getMenu().performIdentifierAction(R.id.action_settings, 0);
        idle();
        SettingsFragment settings = (SettingsFragment) pane("detail");
        assertTrue(settings.findPreference("split_screen_view") != null);
        setting("split_screen_view", "no");
        back();
        op("edit", args("type", 0));
        assertFalse(shown(R.id.master_container));
    }

    @Test
    public void settingsFromTheDrawerAndTheDarkModeSwitch() {
        start(null);
        // The dark-mode switch sits in the drawer item's action view and stays disabled until
        // daynight_mode is manual; checking it saves dark_mode in Prefs and sets the global night
        // mode to YES, which tearDown resets.
        SwitchCompat dark = activity.navigationView.getMenu().findItem(R.id.action_dark_mode).getActionView().findViewById(R.id.switch_id);
        assertFalse(activity.navigationView.getMenu().findItem(R.id.action_dark_mode).isEnabled());
        assertFalse(dark.isEnabled());

        activity.navigationView.getMenu().performIdentifierAction(R.id.action_settings, 0);
        idle();
        SettingsFragment settings = (SettingsFragment) pane("detail");
        assertNull(settings.findPreference("split_screen_view"));
        setting("daynight_mode", "manual");
        back();
        assertTrue(activity.navigationView.getMenu().findItem(R.id.action_dark_mode).isEnabled());
        assertTrue(dark.isEnabled());

        dark.setChecked(true);
        assertTrue(activity.getSharedPreferences("Prefs", 0).getBoolean("dark_mode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void interstitialShowsWhenADetailClosesAtMostEveryTwentyMinutes() {
        start(null);
        // Closing the first detail shows an interstitial as a dialog, and dismissing it clears
        // interstitialAd.
        op("edit", args("type", 0));
        back();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();
        idle();
        assertNull(activity.interstitialAd);

        // With no looper time passed, closing a second detail, even after a configuration change,
        // shows no new dialog: the latest is still the first one.
        op("edit", args("type", 0));
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        idle();
        back();
        assertTrue(ShadowDialog.getLatestDialog() == ad);
    }
}
