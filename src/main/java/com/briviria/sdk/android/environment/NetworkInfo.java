package com.briviria.sdk.android.environment;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;

import com.briviria.sdk.android.logger.Logger;
import com.briviria.sdk.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NetworkInfo {


    /**
     * Returns one "typeName:subtypeName" string per CONNECTED network. The list is empty without
     * ACCESS_NETWORK_STATE or after an error, which is logged.
     */
    public static List getActiveNetworkTypes(Context context) {

        List activeNetworks = new ArrayList();

        if (Utils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {

            try {

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);

                if (cm != null) {
                    android.net.NetworkInfo [] networks = cm.getAllNetworkInfo();
                    if (networks != null) {
                        for (android.net.NetworkInfo network : networks) {
                            // Null entries and networks that are not connected are skipped.
                            if (network == null || network.getState() != android.net.NetworkInfo.State.CONNECTED)
                                continue;
                            activeNetworks.add(network.getTypeName() + ":" + network.getSubtypeName());
                        }
                    }
                }

            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return activeNetworks;

    }

}
