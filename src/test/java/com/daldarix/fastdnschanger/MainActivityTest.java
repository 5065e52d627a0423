/*
 * Drives MainActivity under Robolectric as a user would, then checks the screen, the
 * SharedPreferences, the broadcasts and what the shadowed VPN builder recorded. Private helpers
 * find views, tap or long-press rows, click dialog buttons, pick menu items and pump the main
 * looper. consent() and launchRunningTheFirstTwo() complete the two-pick flow, which asks for VPN
 * permission and then runs DNSChangerVpnService. Messages over the header only leave once the
 * looper idles, so several tests read messages() before calling idle().
 */
package com.daldarix.fastdnschanger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daldarix.fastdnschanger.dns_changer_vpn.DNSChangerVpnService;
import com.daldarix.fastdnschanger.model.Item;
import com.daldarix.fastdnschanger.shadows.ShadowVpnServiceBuilder;
import com.daldarix.fastdnschanger.utils.TypefaceSpan;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installing the builder shadow for every test lets the service's VpnService.Builder calls succeed
 * and be recorded instead of failing under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * This store, named after the package, is the one tests seed and inspect; the keys used
     * include dnsJsonData, vpnActive, vpnDNS1, vpnDNS2, theme_index, first_install and
     * first_usage.
     */
    private final SharedPreferences preferences =
            application.getSharedPreferences(application.getPackageName(), Context.MODE_PRIVATE);
    /**
     * consent() sets this so a test can later destroy the started service and reach its worker
     * thread.
     */
    private ServiceController<DNSChangerVpnService> service;

    @Before
    public void forgetTheTunnel() {
        // The shadow keeps its lists and tunnel in static fields, so without this reset a test
        // would see servers recorded by an earlier one.
        ShadowVpnServiceBuilder.reset();
    }

    // --- helpers: the host's part and what the user sees ---

    private static void idle() {
        // Runs what is queued on the main looper, so posted UI updates, dialog dismissals and
        // message removals take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // list, header and menu exist when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.dns_list_view);
    }

    private static Item row(Activity activity, int position) {
        return (Item) list(activity).getItemAtPosition(position);
    }

    private static View marker(Activity activity, int position) {
        ListView listView = list(activity);
        // getChildAt counts only rows on screen, so the adapter position is shifted by the first
        // visible position; for a scrolled-out row the lookup gets no view.
        return listView.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.active);
    }

    /** Taps a row; a message that this shows stays until the main looper idles. */
    private static void tap(Activity activity, int position) {
        ListView listView = list(activity);
        // Calls the list's item-click listener with no view, the row position and that row's
        // adapter id.
        listView.performItemClick(null, position, listView.getItemIdAtPosition(position));
    }

    private static MaterialDialog dialog() {
        // This is the dialog most recently shown during this test, whether or not it is still
        // showing; guideFromTheMenu relies on it being null when none was shown.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        // Idling after the click lets the dismissal and any activity started by the button take
        // effect.
        idle();
    }

    /** The messages over the header that have not yet slid out, oldest first. */
    private static String messages(Activity activity) {
        ViewGroup topSection = activity.findViewById(R.id.top_section);
        StringBuilder shown = new StringBuilder();
        // Child 0 of top_section is skipped and every later child counts as one message, so two
        // showing messages give a string such as "A|B|".
        for (int i = 1; i < topSection.getChildCount(); i++) {
            shown.append(((TextView) topSection.getChildAt(i).findViewById(R.id.message_text)).getText()).append('|');
        }
        return shown.toString();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times, about ten seconds, idling the looper after each sleep so that
        // work posted back to the main thread can run; the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void saveServers(String json) {
        // commit() writes synchronously, so an activity launched right after reads the seeded
        // list.
        preferences.edit().putString("dnsJsonData", json).commit();
    }

    /** Answers the consent that the second pick asked for and runs the service that it started. */
    private void consent(MainActivity activity) throws InterruptedException {
        // The second pick asked for VPN permission through startActivityForResult; feeding
        // RESULT_OK back makes the activity request the service.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        Intent started = shadowOf(application).getNextStartedService();
        // Robolectric only records a service start, so the test builds the service from that
        // intent and runs onCreate and onStartCommand itself.
        service = Robolectric.buildService(DNSChangerVpnService.class, started).create().startCommand(0, 0);
        // The activity may learn of the connection after startCommand returns, so the flag is
        // polled rather than read once.
        await(() -> activity.isVpnConnected);
    }

    private MainActivity launchRunningTheFirstTwo() throws InterruptedException {
        MainActivity activity = launch();
        tap(activity, 0);
        tap(activity, 1);
        consent(activity);
        return activity;
    }

    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            // Actions are the package name plus a suffix such as .STOP_DNS_CHANGER, and only exact
            // matches are counted.
            if ((application.getPackageName() + action).equals(intent.getAction())) count++;
        }
        return count;
    }

    private Intent chooserTarget() {
        // Share and mail go through Intent.createChooser, whose ACTION_CHOOSER intent carries the
        // real intent in EXTRA_INTENT.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Selects an item of the menu that the activity gave its action bar. */
    private static void select(MainActivity activity, int itemId) {
        // The item is taken from the toolbar's own menu and handed straight to
        // onOptionsItemSelected, so no overflow popup has to open.
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(itemId));
    }

    private static void press(Activity activity, int keyCode) {
        // A full press sends both a down and an up event, so a handler that acts on either one is
        // reached.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private static void longPress(Activity activity, int position) {
        ListView listView = list(activity);
        // Calls the long-click listener directly, passing the position as the id and no row view.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, position, position);
    }

    // --- opening the app ---

    @Test
    public void opensWithTitleHeaderListAndGuideOnce() throws Exception {
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        LinkProperties network = new LinkProperties();
        network.addDnsServer(InetAddress.getByName("9.9.9.9"));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), network);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.create().start().resume().get();
        // Focus arrives twice but the hint is added only once, so the first-focus hint is not
        // repeated.
        activity.onWindowFocusChanged(true);
        assertEquals("Tap two servers to use them|", messages(activity));
        activity.onWindowFocusChanged(true);
        assertEquals("Tap two servers to use them|", messages(activity));

        SpannableString title = (SpannableString) activity.getSupportActionBar().getTitle();
        assertEquals("DNS Changer", title.toString());
        // The action bar title is a SpannableString carrying exactly one TypefaceSpan.
        assertEquals(1, title.getSpans(0, title.length(), TypefaceSpan.class).length);
        // assertSame holds because Calligraphy's TypefaceUtils caches typefaces by path, so the
        // header must use that very Lato-Regular instance.
        assertSame(TypefaceUtils.load(activity.getAssets(), "fonts/Lato-Regular.ttf"),
                ((TextView) activity.findViewById(R.id.topTitle)).getTypeface());
        assertEquals("DNS changer is off", text(activity, R.id.topTitle));
        assertEquals("your device DNS", text(activity, R.id.currentDNSName));
        assertEquals("9.9.9.9", text(activity, R.id.currentDNSValue));
        // With nothing saved there are 16 built-in rows; positions 0 and 15 pin the first and last
        // of them.
        assertEquals(16, list(activity).getCount());
        assertEquals("Google1 [DNS 1]", row(activity, 0).getTitle());
        assertEquals("109.69.8.51", row(activity, 15).getDescription());

        // On a first install the guide opens by itself and first_install becomes false.
        assertEquals("How it works", dialog().getTitleView().getText().toString());
        assertFalse(preferences.getBoolean("first_install", true));
        // After a recreate exactly one STOPPED_DNS_CHANGER receiver remains registered, so the
        // destroyed instance's receiver is gone.
        controller.recreate();
        assertEquals(1, shadowOf(application).getReceiversForIntent(
                new Intent(application.getPackageName() + ".STOPPED_DNS_CHANGER")).size());
        Dialog guide = ShadowDialog.getLatestDialog();
        // A second launch adds no dialog because first_install is now false.
        launch();
        assertSame(guide, ShadowDialog.getLatestDialog());
    }

    // --- the VPN ---

    @Test
    public void pickingTwoServersStartsTheVpnWithThem() throws Exception {
        MainActivity activity = launch();

        // After one pick the hint asks for a second; idle() lets the list redraw so row 0 shows
        // its marker and row 1 does not.
        tap(activity, 0);
        assertEquals("Now pick a second DNS server|", messages(activity));
        idle();
        assertTrue(row(activity, 0).isActive());
        assertEquals(View.VISIBLE, marker(activity, 0).getVisibility());
        assertEquals(View.INVISIBLE, marker(activity, 1).getVisibility());
        // Row 2, Level31, is the second pick, and it triggers the consent request.
        tap(activity, 2);
        consent(activity);

        assertEquals("DNS changer is on", text(activity, R.id.topTitle));
        assertEquals("Google1 [DNS 1] , Level31 [DNS1]", text(activity, R.id.currentDNSName));
        assertEquals("8.8.8.8 , 209.244.0.3", text(activity, R.id.currentDNSValue));
        assertTrue(preferences.getBoolean("vpnActive", false));
        assertEquals("209.244.0.3", preferences.getString("vpnDNS2", ""));
        // The builder shadow recorded both servers in pick order and a 10.0.0.x/24 tunnel address.
        assertEquals("[8.8.8.8, 209.244.0.3]", ShadowVpnServiceBuilder.dnsServers.toString());
        assertTrue(ShadowVpnServiceBuilder.addresses.get(0).matches("10\\.0\\.0\\.\\d+/24"));
    }

    @Test
    public void tappingAPickedServerAgainUnpicksIt() {
        MainActivity activity = launch();

        // A second tap on the same row clears the pick, so no server is picked any more.
        tap(activity, 1);
        tap(activity, 1);
        idle();
        assertFalse(row(activity, 1).isActive());
        assertEquals(View.INVISIBLE, marker(activity, 1).getVisibility());

        // Row 4 then counts as a first pick: no consent is requested, but
        // DNSChangerVpnService.dns1 already holds its address.
        tap(activity, 4);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("208.67.222.222", DNSChangerVpnService.dns1);
    }

    @Test
    public void aTapWhileTheVpnRunsStopsItOnceAndRestoresTheDeviceDns() throws Exception {
        MainActivity activity = launchRunningTheFirstTwo();

        // While the VPN runs, any tap stops it instead of picking, so row 5 stays unpicked and
        // both earlier picks are cleared.
        tap(activity, 5);
        idle();
        assertEquals("DNS changer is off", text(activity, R.id.topTitle));
        assertEquals("your device DNS", text(activity, R.id.currentDNSName));
        assertEquals("", text(activity, R.id.currentDNSValue));
        assertFalse(row(activity, 0).isActive());
        assertFalse(row(activity, 5).isActive());
        assertEquals(View.INVISIBLE, marker(activity, 1).getVisibility());
        assertFalse(preferences.getBoolean("vpnActive", true));
        assertEquals("", preferences.getString("vpnDNS1", null));
        // The descriptor the shadow handed out as the tunnel has been closed.
        assertFalse(ShadowVpnServiceBuilder.tunnel.getFileDescriptor().valid());
        service.destroy();
        // The service's private worker thread is read by reflection and must end within five
        // seconds of destroy().
        Field thread = DNSChangerVpnService.class.getDeclaredField("thread");
        thread.setAccessible(true);
        Thread worker = (Thread) thread.get(service.get());
        worker.join(5000);
        assertFalse(worker.isAlive());

        // The reset button sends a second STOP broadcast even though nothing runs, while
        // STOPPED_DNS_CHANGER stays at one.
        activity.findViewById(R.id.resetDNS).performClick();
        idle();
        assertEquals(2, broadcasts(".STOP_DNS_CHANGER"));
        assertEquals(1, broadcasts(".STOPPED_DNS_CHANGER"));
    }

    @Test
    public void reopeningWhileTheVpnRunsShowsThePair() throws Exception {
        launchRunningTheFirstTwo();

        // A fresh activity rebuilds the header from the saved state of the running pair.
        MainActivity reopened = launch();
        assertEquals("DNS changer is on", text(reopened, R.id.topTitle));
        assertEquals("Google1 [DNS 1] , Google2 [DNS2]", text(reopened, R.id.currentDNSName));
        assertEquals("8.8.8.8 , 8.8.4.4", text(reopened, R.id.currentDNSValue));
    }

    @Test
    public void declinedConsentStartsNothing() {
        MainActivity activity = launch();
        tap(activity, 0);
        tap(activity, 1);

        // Cancelling consent starts no service and leaves the second pick marked, with
        // isVpnConnected still false.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(application).getNextStartedService());
        assertTrue(row(activity, 1).isActive());
        assertFalse(activity.isVpnConnected);
    }

    @Test
    public void headerNamesABuiltInAddressElseShowsTheRunningPair() throws Exception {
        preferences.edit().putBoolean("vpnActive", true)
                .putString("vpnDNS1Name", "A").putString("vpnDNS1", "1.1.1.1")
                .putString("vpnDNS2Name", "B").putString("vpnDNS2", "9.9.9.9").commit();
        MainActivity activity = launch();
        // updateCurrentDns is private, so it is called by reflection with an address such as the
        // device would report.
        Method updateCurrentDns = MainActivity.class.getDeclaredMethod("updateCurrentDns", String.class);
        updateCurrentDns.setAccessible(true);

        updateCurrentDns.invoke(activity, "8.8.4.4");
        assertEquals("Google2 [DNS2]", text(activity, R.id.currentDNSName));
        assertEquals("8.8.4.4", text(activity, R.id.currentDNSValue));

        updateCurrentDns.invoke(activity, "4.4.4.4");
        assertEquals("A , B", text(activity, R.id.currentDNSName));
        assertEquals("1.1.1.1 , 9.9.9.9", text(activity, R.id.currentDNSValue));
    }

    // --- saved servers ---

    @Test
    public void savedServersComeFirstAndOneWithoutAValueIsSkipped() {
        // The second entry lacks a value and is dropped, so the count is 16 built-ins plus 1,
        // which is 17.
        saveServers("[{\"name\":\"Home\",\"value\":\"1.1.1.1\"},{\"name\":\"Broken\"}]");
        MainActivity activity = launch();

        assertEquals(17, list(activity).getCount());
        assertEquals("Home", row(activity, 0).getTitle());
        assertTrue(row(activity, 0).is_by_user());
        assertEquals("Google1 [DNS 1]", row(activity, 1).getTitle());
        assertFalse(row(activity, 1).is_by_user());
    }

    @Test
    public void addingAServerSavesAndListsItFirstButNotWithoutAnAddress() throws Exception {
        MainActivity activity = launch();
        ((ViewGroup) activity.findViewById(R.id.resetDNS).getParent()).getChildAt(1).performClick();
        // The second child beside resetDNS is the add button; the dialog it opened is the latest
        // one shown.
        MaterialDialog dialog = dialog();
        assertEquals("Add DNS server", dialog.getTitleView().getText().toString());

        // Confirming with empty fields shows a warning and keeps the dialog open.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Enter the server's address|", messages(activity));
        assertTrue(dialog.isShowing());

        ((EditText) dialog.getCustomView().findViewById(R.id.dnsName)).setText("Home");
        ((EditText) dialog.getCustomView().findViewById(R.id.dnsValue)).setText("1.1.1.1");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // endsWith is needed because the earlier warning may still be over the header.
        assertTrue(messages(activity).endsWith("DNS server added|"));
        idle();
        assertFalse(dialog.isShowing());
        // The new server sits at row 0 and is saved at index 0 of the dnsJsonData array.
        assertEquals(17, list(activity).getCount());
        assertEquals("Home", row(activity, 0).getTitle());
        assertEquals("1.1.1.1", row(activity, 0).getDescription());
        assertTrue(row(activity, 0).is_by_user());
        JSONArray saved = new JSONArray(preferences.getString("dnsJsonData", null));
        assertEquals("1.1.1.1", saved.getJSONObject(0).getString("value"));
    }

    @Test
    public void deletingTheSecondSavedServerKeepsTheFirstAndBuiltInOnesStay() throws Exception {
        saveServers("[{\"name\":\"Home\",\"value\":\"1.1.1.1\"},{\"name\":\"Work\",\"value\":\"9.9.9.9\"}]");
        MainActivity activity = launch();
        Dialog before = ShadowDialog.getLatestDialog();
        // With two saved servers at rows 0 and 1, row 2 is built in, and long-pressing it opens no
        // dialog.
        longPress(activity, 2);
        assertSame(before, ShadowDialog.getLatestDialog());

        // Deletes row 1, Work.
        longPress(activity, 1);
        assertEquals("Delete DNS server", dialog().getTitleView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("DNS server deleted|", messages(activity));
        idle();
        assertFalse(dialog().isShowing());
        // 16 built-ins plus the remaining Home give 17.
        assertEquals(17, list(activity).getCount());
        assertEquals("Home", row(activity, 0).getTitle());
        assertEquals("Google1 [DNS 1]", row(activity, 1).getTitle());
        JSONArray saved = new JSONArray(preferences.getString("dnsJsonData", null));
        assertEquals(1, saved.length());
        assertEquals("Home", saved.getJSONObject(0).getString("name"));
    }

    // --- themes ---

    private static final int[] THEME_COLOURS = {0xff00a1a3, 0xfff58955, 0xff252a3a};

    /**
     * Theme numbers 1 to 3 index the colour and selector tables at theme - 1. The check covers the
     * layout background, the navigation bar, one drawn pixel of the action bar, the reset button's
     * selector and row 0's marker fill.
     */
    private static void assertTheme(MainActivity activity, int theme) {
        int colour = THEME_COLOURS[theme - 1];
        View mainLayout = activity.findViewById(R.id.mainLayout);
        assertEquals(colour, ((ColorDrawable) mainLayout.getBackground()).getColor());
        assertEquals(colour, activity.getWindow().getNavigationBarColor());
        View actionBar = activity.findViewById(R.id.action_bar_container);
        // The action bar is drawn into a bitmap, and one pixel just inside its bottom-left corner
        // is sampled.
        Bitmap bitmap = Bitmap.createBitmap(actionBar.getWidth(), actionBar.getHeight(), Bitmap.Config.ARGB_8888);
        actionBar.draw(new Canvas(bitmap));
        assertEquals(colour, bitmap.getPixel(1, actionBar.getHeight() - 2));
        int selector = new int[]{R.drawable.main_buttons_selector, R.drawable.main_buttons_selector_theme_2,
                R.drawable.main_buttons_selector_theme_3}[theme - 1];
        assertEquals(selector, shadowOf(activity.findViewById(R.id.resetDNS).getBackground()).getCreatedFromResId());
        assertEquals(colour, ((GradientDrawable) marker(activity, 0).getBackground()).getColor().getDefaultColor());
    }

    /**
     * NATIVE graphics mode makes draw() paint real pixels, which the action-bar pixel check needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void themeCyclesOneTwoThreeAndIsAppliedAtTheNextStart() {
        MainActivity activity = launch();
        tap(activity, 0);
        // From theme 1 each change advances 1 to 2 to 3 and back to 1, so four changes give 2, 3,
        // 1, 2 and leave 2 saved.
        for (int theme : new int[]{2, 3, 1, 2}) {
            select(activity, R.id.action_change_theme);
            assertTrue(messages(activity).endsWith("Theme saved|"));
            idle();
            assertEquals(theme, preferences.getInt("theme_index", 0));
            assertTheme(activity, theme);
        }

        // A new activity applies the saved theme_index, 2, when it starts.
        MainActivity next = launch();
        tap(next, 0);
        idle();
        assertTheme(next, 2);
    }

    // --- the menu ---

    @Test
    public void guideFromTheMenu() {
        // With first_install false the guide does not open by itself, so the dialog seen later
        // comes from the menu.
        preferences.edit().putBoolean("first_install", false).commit();
        MainActivity activity = launch();
        assertNull(ShadowDialog.getLatestDialog());

        select(activity, R.id.action_info);
        assertTrue(dialog().isShowing());
        assertEquals("How it works", dialog().getTitleView().getText().toString());
    }

    @Test
    public void rateOpensTheStorePageAndNotNowOnlyDismisses() {
        MainActivity activity = launch();
        select(activity, R.id.action_rate);
        MaterialDialog rate = dialog();
        assertEquals("Enjoying the app?", rate.getTitleView().getText().toString());
        // "Not now" dismisses the dialog without finishing the activity.
        click(rate, DialogAction.NEGATIVE);
        assertFalse(rate.isShowing());
        assertFalse(activity.isFinishing());

        select(activity, R.id.action_rate);
        // Rating opens the market page and sets first_usage to false, which stops back from asking
        // again.
        click(dialog(), DialogAction.POSITIVE);
        Intent store = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.daldarix.fastdnschanger", store.getDataString());
        assertFalse(preferences.getBoolean("first_usage", true));
    }

    @Test
    public void shareSendsTheStoreLinkThroughAChooser() {
        MainActivity activity = launch();
        select(activity, R.id.action_share);
        Intent share = chooserTarget();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("A quick way to change your DNS", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=com.daldarix.fastdnschanger",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void myAppsOpensTheDeveloperWebPageWhenNoStoreAppIsThere() {
        MainActivity activity = launch();
        // Only a browser resolves the web URL. With checkActivities(true) an intent that nothing
        // resolves throws instead of being recorded, so the store attempt fails and the web page
        // opens.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Daldarix"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(application).checkActivities(true);

        select(activity, R.id.action_my_apps);
        assertEquals(web.getData(), shadowOf(application).getNextStartedActivity().getData());
    }

    @Test
    public void writeMeAddressesTheDeveloperOrToastsWithoutAMailApp() {
        MainActivity activity = launch();
        select(activity, R.id.action_write_me);
        Intent mail = chooserTarget();
        // The mail intent is typed message/rfc822 and addressed to the developer.
        assertEquals("message/rfc822", mail.getType());
        assertEquals("developer@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With activity checks on and no mail app registered, the second attempt fails and a toast
        // reports it.
        shadowOf(application).checkActivities(true);
        select(activity, R.id.action_write_me);
        assertEquals("No mail app is installed", ShadowToast.getTextOfLatestToast());
    }

    // --- keys ---

    @Test
    public void backAsksForARatingOnFirstUseElseCloses() {
        // On first use back shows the rate dialog, and "Not now" then finishes the activity.
        MainActivity first = launch();
        press(first, KeyEvent.KEYCODE_BACK);
        assertEquals("Enjoying the app?", dialog().getTitleView().getText().toString());
        click(dialog(), DialogAction.NEGATIVE);
        assertTrue(first.isFinishing());

        // Once first_usage is false, back finishes at once and shows no new dialog.
        preferences.edit().putBoolean("first_usage", false).commit();
        MainActivity later = launch();
        Dialog before = ShadowDialog.getLatestDialog();
        press(later, KeyEvent.KEYCODE_BACK);
        assertTrue(later.isFinishing());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuKeyOpensMore() {
        MainActivity activity = launch();
        // The menu key opens the overflow as a popup window.
        press(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(shadowOf(application).getLatestPopupWindow().isShowing());
    }
}
