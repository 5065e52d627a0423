/*
 * Runs a VpnService whose interface is configured with only a private address and the two static
 * DNS servers, with no routes: a worker thread builds the interface and then sleeps until it is
 * interrupted. Broadcasts prefixed with the package name drive it: a STOP action tears the
 * interface down, and STARTED or STOPPED actions are sent after the interface is established or
 * closed. Stopping can come from that receiver, from the system revoking the VPN, or from
 * onDestroy interrupting the thread, and each path ends in disconnect.
 */
package com.daldarix.fastdnschanger.dns_changer_vpn;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.daldarix.fastdnschanger.R;

import timber.log.Timber;

public class DNSChangerVpnService extends VpnService implements Runnable {

    /**
     * Read each time connect builds the interface, so a change takes effect only on the next
     * connect.
     */
    public static String dns1 = "8.8.8.8";
    public static String dns2 = "8.8.4.4";
    public static String dns1Name, dns2Name;
    /**
     * Static, so the address keeps advancing across service instances within the same process.
     */
    private static int lastOctet = 0;
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("onReceive ..");
            String action = intent.getAction();
            // These action strings must match the filter built in registerBroadcasts; the START
            // action only logs.
            if (action.equals(getPackageName() + ".STOP_DNS_CHANGER")) {
                Timber.i("stop service ..");
                DNSChangerVpnService.this.onRevoke();
            } else if (action.equals(getPackageName() + ".START_DNS_CHANGER")) {
                Timber.i("start service ..");
            }
        }
    };
    private ParcelFileDescriptor parcelFileDescriptor;
    private PendingIntent pendingIntent;
    private Thread thread;

    private String localAddress = null;

    /**
     * Synchronized with disconnect because the worker thread and the receiver on the main thread
     * both use parcelFileDescriptor.
     */
    private synchronized void connect() {

        Timber.i("dns1 , dns2 : " + dns1 + " , " + dns2);

        Builder builder = new Builder();

        // With lastOctet at 253 the address ends in .253 and the counter becomes 254; on the next
        // call it is reset to 0 and the address ends in .0.
        localAddress = "10.0.0." + (lastOctet == 254 ? (lastOctet = 0) : (lastOctet++));

        // Close the old interface since the parameters have been changed.
        try {
            // Close failures are ignored so that a new interface can still be built.
            if (parcelFileDescriptor != null) parcelFileDescriptor.close();
        } catch (Exception e) {
            //ignore
        }

        try {
            builder.addAddress(localAddress, 24);
            Timber.d("DNS set", "tun0 address is " + localAddress);
            builder.addDnsServer(dns1);
            builder.addDnsServer(dns2);

            // Create a new interface using the builder and save the parameters.
            parcelFileDescriptor = builder.setSession(getString(R.string.app_name))
                    .setConfigureIntent(pendingIntent)
                    .establish();

            Intent startedIntent = new Intent("STARTEDDNSCHANGER");
            startedIntent.setAction(getPackageName() + ".STARTED_DNS_CHANGER");
            sendBroadcast(startedIntent);

        } catch (Throwable tr) {
            // Any failure is rethrown, so it ends up in the catch block of run, which then
            // disconnects.
            throw new IllegalArgumentException(tr);
        }

    }

    private synchronized void disconnect() {
        Timber.i("disconnect ..");
        try {
            // The STOPPED broadcast is sent only while an interface is open, and the field is
            // cleared, so a second call does not broadcast again.
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
                parcelFileDescriptor = null;
                Intent stoppedIntent = new Intent("STOPPEDDNSCHANGER");
                stoppedIntent.setAction(getPackageName() + ".STOPPED_DNS_CHANGER");
                sendBroadcast(stoppedIntent);
            }
        } catch (Exception e) {
            // ignore
        }
        Timber.d("DNS Changer", "s");
        // The service stops itself even when no interface was open.
        stopSelf();
    }

    @Override
    public void onRevoke() {
        Timber.i("DNS Changer", "revoked");
        disconnect();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {

        registerBroadcasts();

        // There is one worker per service instance and later start commands reuse it, but every
        // call registers the receiver again.
        if (thread == null) {
            thread = new Thread(this, "DNS Changer");
            thread.start();
        }

        // the system will not re-create the service after it is killed
        return START_NOT_STICKY;
    }

    private void registerBroadcasts() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".START_DNS_CHANGER");
        intentFilter.addAction(getPackageName() + ".STOP_DNS_CHANGER");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void run() {
        try {
            // connect
            connect();
            // keep the thread alive until it is interrupted
            while (true) {
                // The sleep only keeps the thread alive; the interrupt from onDestroy throws
                // InterruptedException, which leads into the finally block.
                Thread.sleep(8000);
            }
        } catch (Exception e) {
            Timber.d("DNS Changer", e.toString());
            e.printStackTrace();
        } finally {
            Timber.d("DNS Changer", "quit");
            disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        // Interrupting the worker makes its finally block run disconnect, which closes the
        // interface.
        if (thread != null) thread.interrupt();
    }

}
