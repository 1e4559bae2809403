// Stand-in for the door-controller SDK (the vendor's SDK is not part of this project): the controllers
// are simulated in memory instead of over Bluetooth. Each call returns its status at once and hands
// the same code to its callback: 0 when done, one of the codes below when not.
package com.intelligoo.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LibDevModel {
    public static final int NOT_IN_RANGE = -11, WRONG_EKEY = -12, WRONG_PASSWORD = -13, STORE_FULL = -14,
            UNKNOWN_OPERATION = -15, BAD_SECTOR = -16, BAD_TIME = -17;
    public static final String DEFAULT_PASSWORD = "123456";
    public static final int MAX_CARDS = 1000, VERSION = 1, SECTORS = 16;
    private static final String KEY = "com.intelligoo.sdk.ConstantsUtils.";
    private static final Map<String, Controller> inRange = new LinkedHashMap<>();
    private static boolean turnOnBluetooth;

    public String devSn, devMac, eKey, startDate, endDate;
    public int devType, openType, privilege, verified, useCount;

    private static class Controller {
        final String mac, eKey;
        final int type;
        String password = DEFAULT_PASSWORD, time, sectorKey;
        int wiegand, openDelay, control, swipeMode, sector, readType;
        Bundle wifi = new Bundle();
        final Set<String> cards = new LinkedHashSet<>();

        Controller(String mac, int type, String eKey) {
            this.mac = mac;
            this.type = type;
            this.eKey = eKey;
        }
    }

    private interface Command {
        int run(Controller c);
    }

    /** For tests and tries: puts a controller in range, in its initial state. */
    public static void putInRange(String sn, String mac, int type, String eKey) {
        inRange.put(sn, new Controller(mac, type, eKey));
    }

    /** For tests and tries: takes every controller out of range. */
    public static void clearRange() {
        inRange.clear();
    }

    public static void automaticallyTurnOnBluetooth(boolean on) {
        turnOnBluetooth = on;
    }

    private static int run(LibDevModel dev, LibInterface.ManagerCallback cb, Bundle data, Command command) {
        Controller c = inRange.get(dev.devSn);
        int code = c == null ? NOT_IN_RANGE : !c.eKey.equals(dev.eKey) ? WRONG_EKEY : command.run(c);
        if (cb != null) cb.setResult(code, data);
        return code;
    }

    public static int scanDevice(Context context, boolean isOne, int timeMs, ScanCallback cb) {
        ArrayList<String> serials = new ArrayList<>();
        ArrayList<Integer> types = new ArrayList<>();
        for (Map.Entry<String, Controller> found : inRange.entrySet()) {
            serials.add(found.getKey());
            types.add(found.getValue().type);
            if (isOne) cb.onScanResultAtOnce(found.getKey(), found.getValue().type);
        }
        if (!isOne) cb.onScanResult(serials, types);
        return 0;
    }

    public static int openDoor(Context context, LibDevModel dev, LibInterface.ManagerCallback cb) {
        return run(dev, cb, null, c -> 0);
    }

    public static int getDeviceConfig(Context context, LibDevModel dev, LibInterface.ManagerCallback cb) {
        Bundle data = new Bundle();
        return run(dev, cb, data, c -> {
            data.putInt(KEY + "OPEN_DELAY", c.openDelay);
            data.putInt(KEY + "CONTROL", c.control);
            data.putInt(KEY + "WIEGAND", c.wiegand);
            data.putInt(KEY + "REG_CARDS_NUMS", c.cards.size());
            data.putInt(KEY + "MAX_CONTAINER", MAX_CARDS);
            data.putInt(KEY + "DEV_VERSION", VERSION);
            return 0;
        });
    }

    public static int setDeviceConfig(Context context, LibDevModel dev, int wiegand, int openDelay, int control,
                                      LibInterface.ManagerCallback cb) {
        return run(dev, cb, null, c -> {
            c.wiegand = wiegand;
            c.openDelay = openDelay;
            c.control = control;
            return 0;
        });
    }

    public static int modifyPwd(Context context, LibDevModel dev, String oldPwd, String newPwd,
                                LibInterface.ManagerCallback cb) {
        return run(dev, cb, null, c -> {
            if (!c.password.equals(oldPwd)) return WRONG_PASSWORD;
            c.password = newPwd;
            return 0;
        });
    }

    public static int syncDeviceTime(Context context, LibDevModel dev, String time, LibInterface.ManagerCallback cb) {
        return run(dev, cb, null, c -> {
            if (time == null || !time.matches("\\d{14}")) return BAD_TIME; // yyyyMMddHHmmss
            c.time = time;
            return 0;
        });
    }

    private static int swipeMode(LibDevModel dev, int mode, LibInterface.ManagerCallback cb) {
        return run(dev, cb, null, c -> {
            c.swipeMode = mode;
            return 0;
        });
    }

    public static int swipeAddCardModel(Context context, LibDevModel dev, LibInterface.ManagerCallback cb) {
        return swipeMode(dev, 1, cb);
    }

    public static int existSwipeCardAddModel(Context context, LibDevModel dev, LibInterface.ManagerCallback cb) {
        return swipeMode(dev, 0, cb);
    }

    public static int swipeCardDeleteModel(Context context, LibDevModel dev, LibInterface.ManagerCallback cb) {
        return swipeMode(dev, 2, cb);
    }

    public static int existSwipeCardDeleteModel(Context context, LibDevModel dev, LibInterface.ManagerCallback cb) {
        return swipeMode(dev, 0, cb);
    }

    /** Registers the cards; without append they replace those registered before. */
    public static int writeCard(Context context, LibDevModel dev, List<String> cards, LibInterface.ManagerCallback cb,
                                boolean append) {
        return run(dev, cb, null, c -> {
            Set<String> all = append ? new LinkedHashSet<>(c.cards) : new LinkedHashSet<>();
            all.addAll(cards);
            if (all.size() > MAX_CARDS) return STORE_FULL;
            c.cards.clear();
            c.cards.addAll(all);
            return 0;
        });
    }

    public static int deleteCard(Context context, LibDevModel dev, List<String> cards, LibInterface.ManagerCallback cb) {
        return run(dev, cb, null, c -> {
            c.cards.removeAll(cards);
            return 0;
        });
    }

    public static int deleteDeviceData(Context context, LibDevModel dev, LibInterface.ManagerCallback cb) {
        return run(dev, cb, null, c -> {
            c.cards.clear();
            return 0;
        });
    }

    public static int configWifi(Context context, LibDevModel dev, Bundle wifi, LibInterface.ManagerCallback cb) {
        return run(dev, cb, null, c -> {
            c.wifi = new Bundle(wifi);
            return 0;
        });
    }

    /** Operation 13 initialises the controller back to its defaults; no other operation is known. */
    public static int controlDevice(Context context, int operation, LibDevModel dev, Bundle param,
                                    LibInterface.ManagerCallback cb) {
        return run(dev, cb, null, c -> {
            if (operation != 13) return UNKNOWN_OPERATION;
            inRange.put(dev.devSn, new Controller(c.mac, c.type, c.eKey));
            return 0;
        });
    }

    public static int setReadSectorKey(Context context, LibDevModel dev, int readType, int sector, String key,
                                       LibInterface.ManagerCallback cb) {
        return run(dev, cb, null, c -> {
            if (sector < 0 || sector >= SECTORS) return BAD_SECTOR;
            c.readType = readType;
            c.sector = sector;
            c.sectorKey = key;
            return 0;
        });
    }
}
