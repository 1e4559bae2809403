// Stand-in for the door-controller SDK's callback type (the vendor's SDK is not part of this project).
package com.intelligoo.sdk;

import android.os.Bundle;

public interface LibInterface {
    interface ManagerCallback {
        void setResult(int code, Bundle data);
    }
}
