package com.daldarix.fastdnschanger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences =
            application.getSharedPreferences(application.getPackageName(), Context.MODE_PRIVATE);

    // --- helpers: the host's part and what the user sees ---

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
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
        return listView.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.active);
    }

    /** Taps a row; a message that this shows stays until the main looper idles. */
    private static void tap(Activity activity, int position) {
        ListView listView = list(activity);
        listView.performItemClick(null, position, listView.getItemIdAtPosition(position));
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        idle();
    }

    /** The messages over the header that have not yet slid out, oldest first. */
    private static String messages(Activity activity) {
        ViewGroup topSection = activity.findViewById(R.id.top_section);
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i < topSection.getChildCount(); i++) {
            shown.append(((TextView) topSection.getChildAt(i).findViewById(R.id.message_text)).getText()).append('|');
        }
        return shown.toString();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void saveServers(String json) {
        preferences.edit().putString("dnsJsonData", json).commit();
    }

    /** Answers the consent that the second pick asked for and runs the service that it started. */
    private DNSChangerVpnService consent(MainActivity activity) throws InterruptedException {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        Intent started = shadowOf(application).getNextStartedService();
        DNSChangerVpnService service = Robolectric.buildService(DNSChangerVpnService.class, started)
                .create().startCommand(0, 0).get();
        await(() -> activity.isVpnConnected);
        return service;
    }

    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if ((application.getPackageName() + action).equals(intent.getAction())) count++;
        }
        return count;
    }

    private Intent chooserTarget() {
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Menu menu(MainActivity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        return menu;
    }

    private static void select(MainActivity activity, int itemId) {
        activity.onOptionsItemSelected(menu(activity).findItem(itemId));
        idle();
    }

    // --- job 1: open the app ---

    @Test
    public void opensWithTitleHeaderListAndGuideOnce() throws Exception {
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        LinkProperties network = new LinkProperties();
        network.addDnsServer(InetAddress.getByName("9.9.9.9"));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), network);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        activity.onWindowFocusChanged(true);
        assertEquals("Tap two servers to use them|", messages(activity));
        activity.onWindowFocusChanged(true);
        assertEquals("Tap two servers to use them|", messages(activity));

        SpannableString title = (SpannableString) activity.getSupportActionBar().getTitle();
        assertEquals("DNS Changer", title.toString());
        assertEquals(1, title.getSpans(0, title.length(), TypefaceSpan.class).length);
        assertEquals("DNS changer is off", text(activity, R.id.topTitle));
        assertEquals("your device DNS", text(activity, R.id.currentDNSName));
        assertEquals("9.9.9.9", text(activity, R.id.currentDNSValue));
        assertEquals(16, list(activity).getCount());
        assertEquals("Google1 [DNS 1]", row(activity, 0).getTitle());
        assertEquals("109.69.8.51", row(activity, 15).getDescription());

        assertEquals("How it works", dialog().getTitleView().getText().toString());
        assertFalse(preferences.getBoolean("first_install", true));
        Dialog guide = ShadowDialog.getLatestDialog();
        launch();
        assertSame(guide, ShadowDialog.getLatestDialog());
    }

    // --- jobs 2 to 5: the VPN ---

    @Test
    public void pickingTwoServersStartsTheVpnWithThem() throws Exception {
        MainActivity activity = launch();

        tap(activity, 0);
        assertEquals("Now pick a second DNS server|", messages(activity));
        idle();
        assertTrue(row(activity, 0).isActive());
        assertEquals(View.VISIBLE, marker(activity, 0).getVisibility());
        assertEquals(View.INVISIBLE, marker(activity, 1).getVisibility());
        tap(activity, 2);
        consent(activity);

        assertEquals("DNS changer is on", text(activity, R.id.topTitle));
        assertEquals("Google1 [DNS 1] , Level31 [DNS1]", text(activity, R.id.currentDNSName));
        assertEquals("8.8.8.8 , 209.244.0.3", text(activity, R.id.currentDNSValue));
        assertTrue(preferences.getBoolean("vpnActive", false));
        assertEquals("209.244.0.3", preferences.getString("vpnDNS2", ""));
        assertEquals("[8.8.8.8, 209.244.0.3]", ShadowVpnServiceBuilder.dnsServers.toString());
        assertTrue(ShadowVpnServiceBuilder.addresses.get(0).matches("10\\.0\\.0\\.\\d+/24"));
    }
}
