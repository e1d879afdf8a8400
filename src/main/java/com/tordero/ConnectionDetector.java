/*
 * Reports whether the device's active network runs over Wi-Fi or cellular. Below API 23 it checks
 * the NetworkInfo type and connected state, and from API 23 on it checks the active Network's
 * transports. Any other transport, such as Ethernet, or a missing ConnectivityManager, gives
 * false.
 */
package com.tordero;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class ConnectionDetector {

    public static boolean hasInternet(Context context) {
        boolean hasInternet = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            hasInternet = false;
        } else if (Build.VERSION.SDK_INT < 23) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                hasInternet = (ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE));
            }
        } else {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                // Only the transport type is checked on this path, not whether the network is
                // connected or validated.
                hasInternet = nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
            }
        }
        return hasInternet;
    }

}
