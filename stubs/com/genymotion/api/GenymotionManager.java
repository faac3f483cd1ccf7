// Stand-in for the Genymotion API's GenymotionManager (not served): tells a Genymotion
// emulator from the device's build properties.
package com.genymotion.api;

import android.os.Build;

public class GenymotionManager {
    public static boolean isGenymotionDevice() {
        return String.valueOf(Build.MANUFACTURER).contains("Genymotion")
                || String.valueOf(Build.PRODUCT).contains("vbox86");
    }
}
