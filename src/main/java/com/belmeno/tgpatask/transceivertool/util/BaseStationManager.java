/*
 * Holds a telephony service between register and unregister; each getBaseStation call reads the
 * first registered cell of the LTE, WCDMA or GSM kind. All three methods are synchronized on the
 * single instance, so an unregister cannot clear the service halfway through a read.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The serving cell while the task runner is started: getBaseStation answers its "cid" and signal
 * "dbm" as text, read from the telephony service at that moment. Unregistered, or without the
 * location permission that cell info needs, it answers an empty map.
 */
public class BaseStationManager {
    private static final BaseStationManager INSTANCE = new BaseStationManager();
    /**
     * Null until register finds an app context, and again after unregister; getBaseStation treats
     * null as not started.
     */
    private TelephonyManager telephonyManager;

    private BaseStationManager() {
    }

    public static BaseStationManager getInstance() {
        return INSTANCE;
    }

    public synchronized void register() {
        Context context = TransceiverManager.getInstance().getAppContext();
        // Without a context the field keeps its earlier value, so registering before the SDK has a
        // context leaves the manager unstarted.
        if (context != null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
    }

    public synchronized void unregister() {
        telephonyManager = null;
    }

    public synchronized Map<String, String> getBaseStation() {
        HashMap<String, String> station = new HashMap<>();
        if (telephonyManager == null) {
            return station;
        }
        try {
            List<CellInfo> cells = telephonyManager.getAllCellInfo();
            if (cells == null) {
                return station;
            }
            for (CellInfo cell : cells) {
                if (!cell.isRegistered()) {
                    continue;
                }
                if (cell instanceof CellInfoLte) {
                    station.put("cid", String.valueOf(((CellInfoLte) cell).getCellIdentity().getCi()));
                    station.put("dbm", String.valueOf(((CellInfoLte) cell).getCellSignalStrength().getDbm()));
                } else if (cell instanceof CellInfoWcdma) {
                    station.put("cid", String.valueOf(((CellInfoWcdma) cell).getCellIdentity().getCid()));
                    station.put("dbm", String.valueOf(((CellInfoWcdma) cell).getCellSignalStrength().getDbm()));
                } else if (cell instanceof CellInfoGsm) {
                    station.put("cid", String.valueOf(((CellInfoGsm) cell).getCellIdentity().getCid()));
                    station.put("dbm", String.valueOf(((CellInfoGsm) cell).getCellSignalStrength().getDbm()));
                }
                // The loop stops at the first registered cell even when it is of another kind,
                // such as NR or CDMA, so the map can stay empty although a cell serves the device.
                break;
            }
        } catch (SecurityException e) {
            // getAllCellInfo throws SecurityException without location permission, and the still
            // empty map is then returned.
            LogUtil.e("TGPA", "no permission to read cell info");
        }
        return station;
    }
}
