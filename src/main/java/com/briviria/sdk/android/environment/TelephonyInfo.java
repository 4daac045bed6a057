package com.briviria.sdk.android.environment;

import android.Manifest;
import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.briviria.sdk.android.logger.Logger;
import com.briviria.sdk.android.util.Utils;

public class TelephonyInfo {

    /**
     * Returns the cell location only when it is CDMA and READ_PHONE_STATE plus either location
     * permission is granted. Otherwise, or on any error (which is logged), it returns null.
     */
    public static CdmaCellLocation getCdmaCellLocation(Context context) {

        CdmaCellLocation cdmaCellLocation = null;

        try {

            if (Utils.hasPermission(context, Manifest.permission.READ_PHONE_STATE) &&
                    (Utils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                     Utils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))) {

                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (tm != null) {

                    CellLocation cellLocation = tm.getCellLocation();
                    // Non-CDMA cells are other CellLocation subclasses and are ignored.
                    if (cellLocation != null && cellLocation instanceof CdmaCellLocation) {
                        cdmaCellLocation = (CdmaCellLocation) cellLocation;
                    }

                }

            }

        } catch (Exception e) {
            Logger.logException(e);
            cdmaCellLocation = null;
        }

        return cdmaCellLocation;

    }
}
