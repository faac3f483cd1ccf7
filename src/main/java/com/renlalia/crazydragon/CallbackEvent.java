/*
 * Listener contract for activity destroy, activity-result and permission-result events that
 * CallbackEventManager forwards.
 */
package com.renlalia.crazydragon;

import android.content.Intent;

public interface CallbackEvent {
    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults);
}
