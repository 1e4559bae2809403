// Stand-in for the door-controller SDK's scan callback (the vendor's SDK is not part of this project).
package com.intelligoo.sdk;

import java.util.ArrayList;

public interface ScanCallback {
    void onScanResult(ArrayList<String> serials, ArrayList<Integer> types);

    void onScanResultAtOnce(String serial, int type);
}
