// Stand-in for the activity base of the Unity web-view plug-in (not served): a Unity player activity.
package com.onevcat.uniwebview;

import com.unity3d.player.UnityPlayerActivity;

public class AndroidPlugin extends UnityPlayerActivity {
}
