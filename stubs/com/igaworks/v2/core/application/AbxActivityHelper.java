// Stand-in for the Adbrix SDK (com.igaworks.adbrix), not served by any registry: an analytics SDK, whose start does nothing here.
package com.igaworks.v2.core.application;

import android.app.Activity;

public class AbxActivityHelper {
    public static void initializeSdk(Activity activity, String appKey, String secretKey) {
    }
}
