// Stand-in for the PP SDK's logger, which is not here: hands each line to android.util.Log.
package com.pp.sdk;

import android.util.Log;

public class PPLogUtil {
    public static void i(String msg) {
        Log.i("PPLogUtil", msg);
    }
}
