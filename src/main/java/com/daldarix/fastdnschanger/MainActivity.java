/*
 * Runs the single screen of a DNS changer: it lists built-in DNS servers plus servers the user
 * saved, lets the user pick two, and hands them to DNSChangerVpnService. Picks go into the
 * service's static dns1/dns2 fields, then VPN consent is requested and onActivityResult starts the
 * service. The STARTED and STOPPED broadcasts caught by the receiver update the header and persist
 * the active pair in SharedPreferences, so a later launch can show it. User-added servers live as
 * a JSON array string under "dnsJsonData", and every add or delete rewrites it and rebuilds the
 * list through saveDnsArray and updateTheList. The same preferences hold the theme index and the
 * first-install and first-usage flags, which drive the theme cycle, the guide dialog and the rate
 * prompt on back press.
 */
package com.daldarix.fastdnschanger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.daldarix.fastdnschanger.adapter.MyAdapter;
import com.daldarix.fastdnschanger.configuration.Configuration;
import com.daldarix.fastdnschanger.dns_changer_vpn.DNSChangerVpnService;
import com.daldarix.fastdnschanger.model.Item;
import com.daldarix.fastdnschanger.utils.TypefaceSpan;

import java.net.InetAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity {

    String TAG = getClass().getSimpleName();
    private TextView topTitle;
    private Menu mainMenu;
    private Button resetDNS;
    private ActionBar actionBar;
    private ListView listView;
    private LinearLayout mainLayout;
    private LinearLayout messageLayout;
    private SharedPreferences sharedPreferences;
    /**
     * Mirrors the "first_usage" preference; it is read in onCreate and read again on every back
     * press, because the rate dialog writes it through apply().
     */
    boolean first_usage = true;
    boolean first_install_or_update = true;
    /**
     * Keeps the guide message to once per activity instance; showGuide and onWindowFocusChanged
     * both clear it.
     */
    boolean first_enter = true;
    private TextView messageText;
    private ImageView messageIcon;
    private FrameLayout topSection;
    /**
     * Static view references, reassigned by each onCreate, so they point at the views of the most
     * recently created MainActivity.
     */
    static TextView currentDnsName;
    public static TextView currentDnsValue;
    /**
     * Index-aligned with dnsNameList and dnsList: generateData reads entry i of all three for
     * every i below dnsList.length, so the three arrays must keep the same length (16 each here)
     * or generateData throws ArrayIndexOutOfBoundsException.
     */
    boolean[] dnsByUserList = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * Static, so the value survives recreation of the activity within the same process;
     * setAppTheme and the theme cycle in onOptionsItemSelected are what change it.
     */
    public static int currentThemeIndex = 1;
    /**
     * Receives the on-screen child index from the click listener, not the adapter position.
     */
    int lastPosition = -1;
    int themeIndex = 1;
    private Context context;
    /**
     * Only a prefix; onCreate appends the package name to complete it.
     */
    String APP_URL = "https://play.google.com/store/apps/details?id=";
    private Animation bannerAnimation;
    private InterstitialAd interstitialAd;
    /**
     * Passed to showMessage as the hold time before the fade-out starts, so a message stays fully
     * visible for 2 seconds between a 500 ms fade-in and a 500 ms fade-out.
     */
    private static final int SHORT_DELAY = 2000; // 2 seconds
    private static final int MINI_DELAY = 1000; // 1 seconds
    private static final int LONG_DELAY = 3500; // 3.5 seconds
    /**
     * In-memory copy of the "dnsJsonData" preference. generateData builds the saved rows from it,
     * getSavedDnsArray and deleteDnsFromPref reload it, and the add dialog appends to it.
     */
    private JSONArray savedDnsArray;
    /**
     * Rebuilt by generateData with the saved servers first, in array order, then the built-ins, so
     * a position below savedDnsArray.length() is also the index of that server in the saved array.
     */
    ArrayList<Item> items;
    /**
     * Holds zero, one or two picked items; the click listener clears it, instead of adding, once
     * it holds two.
     */
    ArrayList<Item> selectedItems;
    private MyAdapter adapter;
    String[] dnsNameList = {"Google1 [DNS 1]", "Google2 [DNS2]", "Level31 [DNS1]", "Comodo Secure DNS [DNS2]",
            "OpenDNS Home3 [DNS1]", "DNS Advantage [DNS2]", "Norton ConnectSafe4 [DNS1]", "GreenTeamDNS5 [DNS2]",
            "SafeDNS6", "OpenNIC7", "Public-Root8 [DNS1]", "SmartViper [DNS2]", "Dyn [DNS1]", "censurfridns.dk9 [DNS2]",
            "Hurricane Electric10 [DNS1]", "puntCAT11 [DNS2]"};
    String[] dnsList = {"8.8.8.8", "8.8.4.4", "209.244.0.3", "8.26.56.26", "208.67.222.222", "156.154.70.1", "199.85.126.10",
            "81.218.119.11", "195.46.39.39", "216.87.84.211", "199.5.157.131", "208.76.50.50", "216.146.35.35", "89.233.43.71", "74.82.42.42", "109.69.8.51"};
    /**
     * Filled once in onCreate and only on API 23 and up; when it stays empty, updateCurrentDns
     * shows an empty value for the device DNS.
     */
    ArrayList<String> deviceDNSServers = new ArrayList<>();
    /**
     * True while the interstitial is used as an ordinary ad. The exit paths set it to false just
     * before show(), so onAdClosed finishes the activity instead of loading the next ad.
     */
    private boolean isStartAd = true;
    private boolean showStartAd = true;
    /**
     * Set only by the receiver, true after STARTED and false after STOPPED.
     */
    public boolean isVpnConnected = false;
    /**
     * Restored from preferences in onCreate and updated by the receiver; while it is true, any
     * list tap stops the changer instead of selecting.
     */
    private boolean vpnActive = false;
    /**
     * These four fields hold the pair shown while the VPN is active, mirrored in preferences under
     * keys of the same names.
     */
    private String vpnDNS1Name = "";
    private String vpnDNS1 = "";
    private String vpnDNS2Name = "";
    private String vpnDNS2 = "";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The application context is what setAppTheme and the theme cycle use for colour lookups.
        context = getApplicationContext();

        // With the package com.daldarix.fastdnschanger the result is the store URL ending in
        // id=com.daldarix.fastdnschanger.
        APP_URL += getPackageName();

        // apply translucent status bar for kitkat or higher versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.theme_color_1));
        }

        //    remove actionbar elevation
        getSupportActionBar().setElevation(0);

        // initialize views
        topSection = findViewById(R.id.top_section);
        mainLayout = findViewById(R.id.mainLayout);
        listView = findViewById(R.id.dns_list_view);
        messageLayout = findViewById(R.id.message_layout);
        messageIcon = findViewById(R.id.message_icon);
        messageText = findViewById(R.id.message_text);
        topTitle = findViewById(R.id.topTitle);
        currentDnsName = findViewById(R.id.currentDNSName);
        currentDnsValue = findViewById(R.id.currentDNSValue);
        resetDNS = findViewById(R.id.resetDNS);

        //        initial sharedPreferences
        sharedPreferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        //        get vpn state and dns info if it is active
        vpnActive = sharedPreferences.getBoolean("vpnActive", false);
        // The stored names and addresses are read only when the flag is set; otherwise the fields
        // stay empty and updateCurrentDns shows the device DNS.
        if (vpnActive) {
            vpnDNS1Name = sharedPreferences.getString("vpnDNS1Name", "");
            vpnDNS1 = sharedPreferences.getString("vpnDNS1", "");
            vpnDNS2Name = sharedPreferences.getString("vpnDNS2Name", "");
            vpnDNS2 = sharedPreferences.getString("vpnDNS2", "");
        }

//        get first usage value from shared preferences
        first_usage = sharedPreferences.getBoolean("first_usage", true);

//        get first install value from shared preferences
        first_install_or_update = sharedPreferences.getBoolean("first_install", true);

        // With no stored entry, the default is the string "[]", which parses to an empty array.
        // Every '/' is removed before parsing, the same as in getSavedDnsArray and
        // removeJsonObjectFromJsonArray.
        String stringJsonData = sharedPreferences.getString("dnsJsonData", new ArrayList().toString());
        try {
            if (stringJsonData != null)
                savedDnsArray = new JSONArray(stringJsonData.replaceAll("/", ""));
            Timber.i(TAG, "saved dns array : " + savedDnsArray.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // setAppTheme uses mainLayout and resetDNS, so this has to come after the findViewById
        // calls above.
        themeIndex = sharedPreferences.getInt("theme_index", 1);
        setAppTheme(themeIndex);
        changeOtherColors(themeIndex);

//        custom font app title for action-bar
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.app_name));
        // The span covers the whole title, from index 0 to its length.
        spannableString.setSpan(new TypefaceSpan(this, Configuration.APP_TITLE_FONT), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBar = getSupportActionBar();
        actionBar.setTitle(spannableString);

        // The flag is written false as soon as the dialog is shown, so the guide appears once even
        // if the app is closed with the dialog still open.
        if (first_install_or_update) {
            showGuideDialog();
            saveFirstInstallState(false);
        }

        bannerAnimation = AnimationUtils.loadAnimation(this, R.anim.in_bottom);
        final AdView mAdView = findViewById(R.id.adView);
        // The animation is attached now but only started in onAdLoaded, so the banner slides in
        // once an ad has arrived.
        mAdView.setAnimation(bannerAnimation);

        // The same request object serves the banner and the first interstitial load.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Timber.i("banner ad loaded!");
                mAdView.startAnimation(bannerAnimation);
            }
        });

        //        load interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Timber.i("onAdLoaded ..");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // isStartAd is false only when the ad was shown as the exit step, so closing it
                // ends the activity; otherwise a fresh ad is loaded for the next display.
                if (!isStartAd) {
                    finish();
                } else {
                    loadNewInterstitial();
                }
            }
        });

        selectedItems = new ArrayList<>();
        // getActiveNetwork needs API 23. getLinkProperties returns null when there is no active
        // network, which leaves deviceDNSServers empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
            if (linkProperties != null) {
                for (InetAddress dnsServer : linkProperties.getDnsServers()) {
                    deviceDNSServers.add(dnsServer.getHostAddress());
                }
            }
        }
        // An empty string matches none of dnsList, so this shows the first device DNS server, or
        // the stored VPN pair when vpnActive is set.
        updateCurrentDns("");

        // generateData runs after savedDnsArray is parsed, so the user's saved servers appear at
        // the top of the list.
        adapter = new MyAdapter(this, generateData());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {

                // For example, a tap on adapter position 10 while position 7 is the first row on
                // screen gives visible index 3.
                int visiblePosition = position - listView.getFirstVisiblePosition();
                Timber.i("new pos : " + visiblePosition);

                try {
                    Timber.i("position :" + position + "child count : " + parent.getChildCount());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        Timber.i("selectedItems size : " + selectedItems.size());
                        // Two picks mean the VPN was already started, so a third tap resets
                        // everything. While the VPN is active any tap does the same, which sends
                        // the stop broadcast.
                        if (selectedItems.size() >= 2 || vpnActive) {
                            clearSelectedItems();
                            return;
                        }
                        Item selectedItem = items.get(position);
                        // A tap toggles the row. Removal matches on getDescription, the server
                        // address, and removes only the first selected item with that address.
                        if (selectedItem.isActive()) {
                            selectedItem.setIsActive(false);
                            for (int i = 0; i < selectedItems.size(); i++) {
                                if (selectedItem.getDescription().equals(selectedItems.get(i).getDescription())) {
                                    selectedItems.remove(i);
                                    break;
                                }
                            }
                        } else {
                            selectedItem.setIsActive(true);
                            selectedItems.add(selectedItem);
                        }

                        adapter.notifyDataSetChanged();

                        // Size 1 can only come from an add here, since a list of two returns early
                        // above, so the tapped item is the first pick. Size 2 makes it the second
                        // pick.
                        if (selectedItems.size() == 1) {
                            DNSChangerVpnService.dns1 = items.get(position).getDescription();
                            DNSChangerVpnService.dns1Name = items.get(position).getTitle();
                            showMessage(true, R.string.select_dns_two, "", SHORT_DELAY);
                        } else if (selectedItems.size() == 2) {
                            DNSChangerVpnService.dns2 = items.get(position).getDescription();
                            DNSChangerVpnService.dns2Name = items.get(position).getTitle();
                        }

                        if (selectedItems.size() >= 2) {
                            Timber.i("start vpn service ..");
                            // VpnService.prepare returns a consent Intent when the user has not
                            // yet approved this app as a VPN, and null once approval exists.
                            Intent intent = VpnService.prepare(MainActivity.this);
                            if (intent != null) {
                                startActivityForResult(intent, 0);
                                MainActivity.this.overridePendingTransition(R.anim.slide_up_slow, 0);
                            } else {
                                // Consent is already granted, so the result handler is called
                                // directly to start the service without showing a screen.
                                onActivityResult(0, RESULT_OK, null);
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Skipped when the early return above runs, so it keeps the visible index of the
                // last tap that selected or deselected.
                lastPosition = visiblePosition;
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                // delete dns and its name from the list
                Timber.i("delete dns from the list if it is by user!");
                // Only saved servers can be deleted. pos is passed on unchanged, because the saved
                // rows occupy the first positions of items in the same order as savedDnsArray.
                if (items.get(pos).is_by_user()) {
                    showDeleteDnsDialog(pos);
                } else {
                    Timber.i("dns is  not by user!");
                }
                // Returning true consumes the long press, so the normal click handler does not
                // also toggle the row.
                return true;
            }
        });

        registerBroadcasts();
    }

    /**
     * Called after the ad is closed, so that a later displayInterstitial has a newly loaded ad to
     * show.
     */
    private void loadNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Does nothing when no ad has finished loading.
     */
    private void displayInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Sends the stop broadcast whether or not the service is running, then clears every row's
     * active flag and the selection list.
     */
    private void clearSelectedItems() {
        //        clear selection
        stopDnsChanger();
        for (int k = 0; k < items.size(); k++) {
            items.get(k).setIsActive(false);
        }
        adapter.notifyDataSetChanged();
        selectedItems.clear();
    }

    /**
     * The action names carry the package prefix, so the sender of these broadcasts must build them
     * the same way.
     */
    private void registerBroadcasts() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".STARTED_DNS_CHANGER");
        intentFilter.addAction(getPackageName() + ".STOPPED_DNS_CHANGER");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBroadcasts in onCreate; each instance registers and unregisters its
        // own receiver once.
        unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("onReceive ..");
            String action = intent.getAction();
            if (action.equals(getPackageName() + ".STOPPED_DNS_CHANGER")) {
                displayInterstitial();
                Timber.i("stopped service ..");
                isVpnConnected = false;
                topTitle.setText(R.string.vpn_stopped);

                // The fields are cleared before updateCurrentDns, so its VPN branch is skipped and
                // the device DNS is shown.
                vpnActive = false;
                vpnDNS1Name = "";
                vpnDNS1 = "";
                vpnDNS2Name = "";
                vpnDNS2 = "";
                updateCurrentDns("");

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("vpnActive", false);
                editor.putString("vpnDNS1Name", "");
                editor.putString("vpnDNS1", "");
                editor.putString("vpnDNS2Name", "");
                editor.putString("vpnDNS2", "");
                editor.apply();
            } else if (action.equals(getPackageName() + ".STARTED_DNS_CHANGER")) {
                displayInterstitial();
                Timber.i("started service ..");
                isVpnConnected = true;
                topTitle.setText(R.string.vpn_started);
                // Reads the static fields that the click listener set before starting the service.
                currentDnsName.setText(DNSChangerVpnService.dns1Name + " , " + DNSChangerVpnService.dns2Name);
                currentDnsValue.setText(DNSChangerVpnService.dns1 + " , " + DNSChangerVpnService.dns2);

                vpnActive = true;
                vpnDNS1Name = DNSChangerVpnService.dns1Name;
                vpnDNS1 = DNSChangerVpnService.dns1;
                vpnDNS2Name = DNSChangerVpnService.dns2Name;
                vpnDNS2 = DNSChangerVpnService.dns2;

                // Persisted so that a later onCreate can restore vpnActive and show this pair
                // without waiting for a broadcast.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("vpnActive", true);
                editor.putString("vpnDNS1Name", DNSChangerVpnService.dns1Name);
                editor.putString("vpnDNS1", DNSChangerVpnService.dns1);
                editor.putString("vpnDNS2Name", DNSChangerVpnService.dns2Name);
                editor.putString("vpnDNS2", DNSChangerVpnService.dns2);
                editor.apply();
            }
        }
    };

    private void showGuideDialog() {
        Timber.i(TAG, "first install or update show guide dialog!");

        // cancelable(false) means only the positive button closes this dialog.
        MaterialDialog guideDialog = new MaterialDialog.Builder(MainActivity.this)
                .iconRes(R.mipmap.ic_launcher)
                .title(getResources().getString(R.string.guide_dialog_title))
                .content(R.string.guide_dialog_content)
                .cancelable(false)
                .positiveText(getResources().getString(R.string.guide_dialog_positive_text))
                .typeface(Configuration.APP_FONT_MEDIUM, Configuration.APP_FONT_REGULAR)
                .build();

        Window window = guideDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // The animation style is set on the window attributes after build and before show, so it
        // applies to the opening transition.
        wlp.windowAnimations = R.style.Animations_MaterialDialogs_Slow;

        guideDialog.show();
    }

    protected void showDeleteDnsDialog(final int pos) {
        // With autoDismiss(false) the dialog stays open until a callback calls dismiss, so both
        // callbacks do it themselves.
        MaterialDialog deleteDNSDialog = new MaterialDialog.Builder(this)
                .title(R.string.d_dd_title)
                .content(R.string.d_dd_msg)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.d_dd_btn_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteDnsFromPref(pos);
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.d_dd_btn_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .typeface(Configuration.APP_FONT_MEDIUM, Configuration.APP_FONT_REGULAR)
                .build();

        Window window = deleteDNSDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.windowAnimations = R.style.Animations_MaterialDialogs_Slow;

        deleteDNSDialog.show();
    }

    protected void deleteDnsFromPref(int pos) {
        // A missing key yields "0", which is not a JSON array, so parsing throws, the catch runs
        // and nothing is deleted. Unlike the other readers, this one does not remove '/' before
        // parsing.
        String strJson = sharedPreferences.getString("dnsJsonData", "0");
        try {
            if (strJson != null)
                savedDnsArray = new JSONArray(strJson);

            Timber.i(TAG, "saved dns array : " + savedDnsArray.toString());

            removeJsonObjectFromJsonArray(savedDnsArray, pos);
            // removeJsonObjectFromJsonArray builds a new array and leaves savedDnsArray unchanged,
            // so the array saved here is the stored list minus index pos. saveDnsArray then
            // rebuilds the list view.
            saveDnsArray(removeJsonObjectFromJsonArray(savedDnsArray, pos));
            showMessage(true, R.string.dns_deleted, "", SHORT_DELAY);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Copies each entry's string form into a list, drops index pos, and parses the rest back with
     * '/' removed. For example, stored [A, B, C] with pos 1 gives [A, C]. An entry that fails to
     * reparse is left out, and a pos outside the list throws IndexOutOfBoundsException, which is
     * not caught here.
     */
    private JSONArray removeJsonObjectFromJsonArray(JSONArray savedDnsArray, int pos) {
        ArrayList<String> list = new ArrayList<>();
        if (savedDnsArray != null) {
            for (int i = 0; i < savedDnsArray.length(); i++) {
                try {
                    list.add(savedDnsArray.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // pos is an int, so this removes by index, not by value.
        list.remove(pos);

        try {
            // The catch also covers the list being empty after the removal, when get(0) throws.
            Timber.i(TAG, "list first element : " + list.get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONArray newSavedJsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            try {
                JSONObject itemObject = new JSONObject(list.get(i).replaceAll("/", ""));
                newSavedJsonArray.put(itemObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Timber.i(TAG, "json array from the list : " + newSavedJsonArray.toString());

        return newSavedJsonArray;
    }

    /**
     * Indexes outside 1 to 3 leave the background, the button and currentThemeIndex as they were.
     * setBackgroundDrawable is used below API 16 and setBackground from 16 on.
     */
    private void setAppTheme(int themeIndex) {
        switch (themeIndex) {
            case 1:
                mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.theme_color_1));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    resetDNS.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_buttons_selector));
                } else {
                    resetDNS.setBackground(getResources().getDrawable(R.drawable.main_buttons_selector));
                }
                currentThemeIndex = 1;
                break;
            case 2:
                mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.theme_color_2));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    resetDNS.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_buttons_selector_theme_2));
                } else {
                    resetDNS.setBackground(getResources().getDrawable(R.drawable.main_buttons_selector_theme_2));
                }

                currentThemeIndex = 2;
                break;
            case 3:
                mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.theme_color_3));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    resetDNS.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_buttons_selector_theme_3));
                } else {
                    resetDNS.setBackground(getResources().getDrawable(R.drawable.main_buttons_selector_theme_3));
                }
                currentThemeIndex = 3;
                break;


            default:
                break;
        }
    }

    /**
     * show guide
     */
    private void showGuide() {
        Timber.i("showGuide .. first_enter > " + first_enter);
        // onWindowFocusChanged also checks first_enter, so the guide message appears once even if
        // both paths run.
        if (first_enter) {
            first_enter = false;
            showMessage(true, R.string.guide_text, "", SHORT_DELAY);
        }
    }

    /**
     * show short message with message_text
     *
     * @param isOk    : show accept message with true value and show reject message with false value
     * @param message : message text resource id
     */
    @SuppressLint("InflateParams")
    private void showMessage(boolean isOk, int message, String extraMessage, long duration) {
        // present notification
        // Each call inflates a new message view and repoints the message fields at it, so
        // overlapping messages stack in topSection. Each one removes only its own view when its
        // fade-out stops.
        View messageView = getLayoutInflater().inflate(R.layout.message_view, null);
        // The repointing means the message fields always refer to the newest message view, not to
        // the layout's own views.
        messageIcon = messageView.findViewById(R.id.message_icon);
        messageText = messageView.findViewById(R.id.message_text);
        messageLayout = messageView.findViewById(R.id.message_layout);
        messageIcon.setImageResource(isOk ? R.drawable.ic_check_grey_700_24dp
                : R.drawable.ic_clear_grey_700_24dp);
        // extraMessage is appended directly after the string resource, with no separator.
        messageText.setText(getString(message) + extraMessage);

        topSection.addView(messageView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // The timeline is a 500 ms slide and fade in, a hold of duration ms, and a 500 ms slide
        // and fade out. With SHORT_DELAY that is about 3 seconds in total.
        ViewAnimator
                .animate(messageLayout)
                .alpha(0f, 1f)
                .translationY(-200f, 0f)
                .interpolator(new DecelerateInterpolator())
                .duration(500)
                .thenAnimate(messageLayout)
                .translationY(0f, -200f)
                .duration(500)
                .alpha(1f, 0f)
                .interpolator(new DecelerateInterpolator())
                .startDelay(duration)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        Timber.i("animation stopped remove view ..");
                        topSection.removeView(messageView);
                    }
                })
                .start();
    }

    private void updateCurrentDns(String dnsServer) {
        String deviceDnsValue = dnsServer;
        currentDnsValue.setText(deviceDnsValue);
        for (int k = 0; k < dnsList.length; k++) {
            if (deviceDnsValue.equals(dnsList[k])) {
                Timber.i(TAG, "dns matches!");
                currentDnsName.setText(dnsNameList[k]);
                return;
            } else {
                if (k == dnsList.length - 1) {
                    Timber.i(TAG, "dns not match!");
                    currentDnsName.setText(getResources().getString(R.string.your_device_dns));
                    deviceDnsValue = deviceDNSServers.size() > 0 ? deviceDNSServers.get(0) : "";
                    currentDnsValue.setText(deviceDnsValue);
                }
            }
        }

        // Runs only when nothing matched, and replaces the header with the VPN pair restored from
        // preferences or sent by the started broadcast.
        if (vpnActive) {
            topTitle.setText(R.string.vpn_started);
            currentDnsName.setText(vpnDNS1Name + " , " + vpnDNS2Name);
            currentDnsValue.setText(vpnDNS1 + " , " + vpnDNS2);
        }
    }

    /**
     * Each call replaces the items field. A saved object without a "name" or "value" key throws
     * JSONException and is skipped. Saved entries pass true as the third constructor argument, and
     * the built-ins take it from dnsByUserList, which is all false.
     */
    private ArrayList<Item> generateData() {
        items = new ArrayList<>();

        if (savedDnsArray != null) {
            for (int k = 0; k < savedDnsArray.length(); k++) {
                JSONObject dnsObject;
                try {
                    dnsObject = savedDnsArray.getJSONObject(k);
                    items.add(new Item(dnsObject.get("name").toString(), dnsObject.get("value").toString(), true, false));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        for (int i = 0; i < dnsList.length; i++) {

            items.add(new Item(dnsNameList[i], dnsList[i], dnsByUserList[i], false));
        }
        return items;
    }

    /**
     * Click handler taking a View, as the layout's onClick expects. It performs the same steps as
     * clearSelectedItems, but only on API 14 and up.
     */
    public void reset(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
//        clear selection
            stopDnsChanger();
            for (int k = 0; k < items.size(); k++) {
                items.get(k).setIsActive(false);
            }
            adapter.notifyDataSetChanged();
            selectedItems.clear();
        }
    }

    /**
     * stop dns changer service with its receiver
     */
    private void stopDnsChanger() {
        // setAction replaces the action given to the constructor, so the broadcast carries only
        // the package-prefixed STOP_DNS_CHANGER action.
        Intent intent = new Intent("STOPDNSCHANGER");
        intent.setAction(getPackageName() + ".STOP_DNS_CHANGER");
        sendBroadcast(intent);
    }

    /**
     * app exit handle
     */
    @Override
    public void onBackPressed() {
//        get first usage value from shared preferences
        first_usage = sharedPreferences.getBoolean("first_usage", true);

        // Until the user taps the rate button, which stores false, every back press shows the rate
        // dialog instead of leaving.
        if (first_usage) {
            showRateDialog(true);
        } else {
            // Exit goes through the interstitial when one is loaded, and onAdClosed then finishes
            // the activity, because isStartAd is now false.
            if (interstitialAd.isLoaded()) {
                isStartAd = false;
                interstitialAd.show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu_main; this adds items to the action bar if it is present.
        mainMenu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_info:
                showGuideDialog();
                return true;

            case R.id.action_rate:
                showRateDialog(false);
                return true;

            case R.id.action_change_theme:
                Timber.i("change theme!");
                // Each selection advances the theme 1 to 2, 2 to 3, 3 to 1, and stores the new
                // index. commit() is synchronous, so the message reflects whether the write
                // succeeded.
                if (currentThemeIndex == 1) {
                    mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.theme_color_2));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        resetDNS.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_buttons_selector_theme_2));
                    } else {
                        resetDNS.setBackground(getResources().getDrawable(R.drawable.main_buttons_selector_theme_2));
                    }

                    changeOtherColors(2);
                    // Tells the list to redraw its rows after the colour change.
                    adapter.notifyDataSetChanged();
                    currentThemeIndex = 2;

                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putInt("theme_index", 2);
                    if (edit.commit()) {
                        showMessage(true, R.string.theme_saved, "", SHORT_DELAY);
                    } else {
                        showMessage(true, R.string.error_on_theme_saving, "", SHORT_DELAY);
                    }
                } else if (currentThemeIndex == 2) {
                    mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.theme_color_3));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        resetDNS.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_buttons_selector_theme_3));
                    } else {
                        resetDNS.setBackground(getResources().getDrawable(R.drawable.main_buttons_selector_theme_3));
                    }
                    changeOtherColors(3);
                    adapter.notifyDataSetChanged();
                    currentThemeIndex = 3;

                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putInt("theme_index", 3);
                    if (edit.commit()) {
                        showMessage(true, R.string.theme_saved, "", SHORT_DELAY);
                    } else {
                        showMessage(true, R.string.error_on_theme_saving, "", SHORT_DELAY);
                    }
                } else if (currentThemeIndex == 3) {
                    mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.theme_color_1));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        resetDNS.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_buttons_selector));
                    } else {
                        resetDNS.setBackground(getResources().getDrawable(R.drawable.main_buttons_selector));
                    }
                    changeOtherColors(1);
                    adapter.notifyDataSetChanged();
                    currentThemeIndex = 1;

                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putInt("theme_index", 1);
                    if (edit.commit()) {
                        showMessage(true, R.string.theme_saved, "", SHORT_DELAY);
                    } else {
                        showMessage(true, R.string.error_on_theme_saving, "", SHORT_DELAY);
                    }
                }
                return true;

            case R.id.action_share:

                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                // Shares the same store URL that onCreate builds into APP_URL.
                String shareBody = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                intentShare.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(intentShare, getResources().getString(R.string.share_label)));

                overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                return true;

            case R.id.action_my_apps:
                // The market: scheme opens the store app; when nothing handles it,
                // ActivityNotFoundException switches to the web page.
                Uri uri = Uri.parse("market://developer?id=" + getResources().getString(R.string.dev_name));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://play.google.com/store/apps/developer?id=" + getResources().getString(R.string.dev_name))));
                    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                }
                return true;

            case R.id.action_write_me:
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to mail apps; with no mail app
                // installed, a toast is shown instead.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.developer_mail)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_initial_body));
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.chooser_title)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(MainActivity.this, getString(R.string.no_mail_client_error), Toast.LENGTH_SHORT).show();
                }
                overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * exitOk is true only when the dialog comes from the back button. The positive button records
     * first_usage as false, so later back presses skip the dialog. With cancelable(true), back or
     * a tap outside the dialog closes it without running either callback.
     */
    private void showRateDialog(final boolean exitOk) {

        MaterialDialog rateDialog = new MaterialDialog.Builder(MainActivity.this)
                .iconRes(R.mipmap.ic_launcher)
                .title(getResources().getString(R.string.rate_dialog_subtitle))
                .content(getString(R.string.rate_dialog_msg))
                .cancelable(true)
                .positiveText(getResources().getString(R.string.rate_dialog_btn_ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        saveFirstUsageState(false);
                        goToMarket();
                    }
                })
                .negativeText(R.string.rate_dialog_btn_not_now)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // Leaving goes through the interstitial when one is loaded, so that
                        // onAdClosed finishes the activity; otherwise the activity finishes
                        // directly.
                        if (exitOk) {
                            if (interstitialAd.isLoaded()) {
                                isStartAd = false;
                                interstitialAd.show();
                            } else {
                                finish();
                            }
                        }
                    }
                })
                .typeface(Configuration.APP_FONT_MEDIUM, Configuration.APP_FONT_REGULAR)
                .build();

        Window window = rateDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.windowAnimations = R.style.Animations_MaterialDialogs_Slow;

        rateDialog.show();
    }

    /**
     *  change other color when theme is change! Any index outside 1 to 3 uses the colours of theme 1.
     */
    @SuppressWarnings("deprecation")
    private void changeOtherColors(int theme_index) {
        switch (theme_index) {
            case 1:
                //                change action bar color
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#00a1a3"));
                getSupportActionBar().setBackgroundDrawable(colorDrawable);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.theme_color_1));
                }
                break;
            case 2:
                //                change action bar color
                colorDrawable = new ColorDrawable(Color.parseColor("#f58955"));
                getSupportActionBar().setBackgroundDrawable(colorDrawable);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.theme_color_2));
                }
                break;
            case 3:
                //                change action bar color
                colorDrawable = new ColorDrawable(Color.parseColor("#252a3a"));
                getSupportActionBar().setBackgroundDrawable(colorDrawable);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.theme_color_3));
                }
                break;

            default:
                //                change action bar color
                colorDrawable = new ColorDrawable(Color.parseColor("#00a1a3"));
                getSupportActionBar().setBackgroundDrawable(colorDrawable);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.theme_color_1));
                }
                break;
        }
    }

    /**
     * wrap base context with calligraphy for custom fonts
     *
     * @param newBase : base context
     **/
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply the custom fonts to every
        // view this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @SuppressLint("CommitPrefEdits")
    /**
     * @func save first usage value
     */
    protected void saveFirstUsageState(boolean value) {
        // The else branch covers calls made before onCreate assigned the preferences, and opens
        // the same package-named file.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("first_usage", value);
            editor.apply();
        } else {
            sharedPreferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("first_usage", value);
            editor.apply();
        }

    }

    @SuppressLint("CommitPrefEdits")
    /**
     * @func save first install value
     */
    protected void saveFirstInstallState(boolean value) {
        // Same fallback as saveFirstUsageState, for the "first_install" key.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("first_install", value);
            editor.apply();
        } else {
            sharedPreferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("first_install", value);
            editor.apply();
        }

    }

    /**
     * for rate dialog
     */
    protected void goToMarket() {
        // Tries the store app first and falls back to the web page when no app handles the market:
        // scheme.
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * open the "more" menu when the menu key is released
     *
     * @param keyCode : key code
     * @param event   : key event
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (mainMenu != null) {
                    // performIdentifierAction opens the item as if it had been tapped; before
                    // onCreateOptionsMenu has run, mainMenu is null and the key does nothing here.
                    mainMenu.performIdentifierAction(R.id.action_more, 0);
                }
                break;
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * show guide when be sure of visible app ui completely
     *
     * @param hasFocus : ui is visible when equal to true
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus arrives once the window is actually shown, so the guide message appears only on
        // the first focus gain of this instance.
        if (first_enter && hasFocus) {
            showGuide();
            first_enter = false;
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        Timber.i("onActivityResult ..");
        // The request code is not checked, so any RESULT_OK result starts the service. The click
        // listener also calls this method directly, with null data, when consent was already
        // granted.
        if (result == RESULT_OK) {
            String prefix = getPackageName();
            // The service receives every extra key under the package prefix.
            intentVpnService = new Intent(this, DNSChangerVpnService.class)
                    .putExtra(prefix + ".ADDRESS", "1")
                    .putExtra(prefix + ".DNS", "1")
                    .putExtra(prefix + ".PORT", "1")
                    .putExtra(prefix + ".SECRET", "1");

            startService(intentVpnService);
        }
    }

    /**
     * Holds the intent from the most recent start of the service.
     */
    private Intent intentVpnService;

    /**
     * Click handler taking a View, as the layout's onClick expects; it only opens the add dialog.
     */
    public void addDNS(View view) {
        showAddNewDNSDialog();
    }

    private void showAddNewDNSDialog() {
        // autoDismiss(false) keeps the dialog open when the value field is empty, so the user can
        // correct the input after the error message.
        MaterialDialog addNewDNSDialog = new MaterialDialog.Builder(MainActivity.this)
                .title(R.string.d_add_title)
                .customView(R.layout.dialog_add_new_dns, true)
                .positiveText(R.string.d_add_btn_add)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Timber.i("onClick ..");
                        View view = dialog.getCustomView();

                        EditText dnsName = view.findViewById(R.id.dnsName);
                        EditText dnsValue = view.findViewById(R.id.dnsValue);

                        // Only the value is checked; an empty name is accepted and stored.
                        if (dnsValue.getText() != null && !dnsValue.getText().toString().equals("")) {
                            Timber.i(TAG, "dns value is not null or empty! --> " + dnsValue.getText());

                            JSONObject dnsObject = new JSONObject();
                            try {
                                // The EditText contents are stored as Editable objects and are
                                // written out as their text when the array is serialised.
                                dnsObject.put("name", dnsName.getText());
                                dnsObject.put("value", dnsValue.getText());

                                Timber.i(TAG, "dnsObject json data : " + dnsObject.toString());

                                dialog.cancel();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // savedDnsArray is null only when its first parse in onCreate failed;
                            // a new one-element array is saved in that case.
                            if (savedDnsArray != null) {
                                savedDnsArray.put(dnsObject);
                                saveDnsArray(savedDnsArray);
                            } else {
                                JSONArray dnsArray = new JSONArray();
                                dnsArray.put(dnsObject);
                                saveDnsArray(dnsArray);
                            }

                            showMessage(true, R.string.dns_added, "", SHORT_DELAY);
                            dialog.dismiss();
                        } else {
                            showMessage(false, R.string.d_add_error_1, "", SHORT_DELAY);
                        }
                    }
                })
                .negativeText(R.string.btn_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .typeface(Configuration.APP_FONT_MEDIUM, Configuration.APP_FONT_REGULAR)
                .build();

        Window window = addNewDNSDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.windowAnimations = R.style.Animations_MaterialDialogs_Slow;

        addNewDNSDialog.show();
    }

    /**
     * commit() is synchronous, and the list is rebuilt only when the write succeeds. After a
     * failed commit the screen keeps the old list, even though an added server may already be in
     * savedDnsArray.
     */
    protected void saveDnsArray(JSONArray dnsArray) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("dnsJsonData", dnsArray.toString());
        if (editor.commit()) {
            Timber.i(TAG, "dnsArray has been saved!");
            updateTheList();
        }
    }

    /**
     * The preferences are re-read before generateData, so the rows reflect exactly the string just
     * written. A new adapter replaces the old one, which is emptied first.
     */
    private void updateTheList() {
        getSavedDnsArray();
        adapter.clear();
        adapter = new MyAdapter(this, generateData());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void getSavedDnsArray() {
        // A missing key yields "0", which is not a JSON array, so parsing throws and savedDnsArray
        // keeps its previous value.
        String strJson = sharedPreferences.getString("dnsJsonData", "0").replaceAll("/", "");
        try {
            if (strJson != null) {
                savedDnsArray = new JSONArray(strJson);
            }
            Timber.i(TAG, "saved dns array : " + savedDnsArray.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
