// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push's data, as the intent brought it.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }
}
