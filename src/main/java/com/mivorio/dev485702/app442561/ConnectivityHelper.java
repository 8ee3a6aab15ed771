package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Whether the device is online: a host that answers, or a connected network. */
public final class ConnectivityHelper {
    /** Whether hasNetworkStatePermission has been looked up; callers look it up once. */
    public static boolean permissionChecked;
    public static boolean hasNetworkStatePermission;

    private ConnectivityHelper() {
    }

    /** Whether the address answers within a few seconds (any answer counts); blocks, so not on the main thread. */
    public static boolean isReachable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each get 3 seconds, so an unresponsive host can take about 6
            // seconds to return false.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // HEAD asks only for headers, so no body is downloaded.
            connection.setRequestMethod("HEAD");
            try {
                // Any status, even 404 or 500, counts as reachable. getResponseCode gives -1 when
                // the answer is not valid HTTP, and that counts as unreachable.
                return connection.getResponseCode() > 0;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether a network is connected; needs ACCESS_NETWORK_STATE. */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null and so false.
        return network != null && network.isConnected();
    }
}
