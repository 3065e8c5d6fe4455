/*
 * Reports whether a network is available by asking NetworkManager.
 */
package Utils;

import Network.NetworkManager;

import android.content.Context;

public class Connectivity {

    public static boolean isConnected(Context context) {
        return NetworkManager.isNetworkAvailable(context);
    }
}
