/*
 * Reports whether the device has an active, connected network, using the context it was built
 * with. It returns false both when no network is active and when one is active but not connected.
 */
package in.soldatia.attendance.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnection {
    private final Context context;

    public CheckConnection(Context context) {
        this.context = context;
    }

    public boolean isConnectionAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
