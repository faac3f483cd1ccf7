/*
 * Keeps a duplicate-free list of CallbackEvent listeners and forwards each activity event to every
 * one of them, in registration order.
 */
package com.renlalia.crazydragon;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class CallbackEventManager {
    /**
     * Shared instance that MainActivity dispatches to; the public constructor still allows
     * separate managers with their own lists.
     */
    static private CallbackEventManager mInstance = new CallbackEventManager();
    public static CallbackEventManager Instance()
    {
        return mInstance;
    }

    List<CallbackEvent> mCallbacks;

    public CallbackEventManager()
    {
        mCallbacks = new ArrayList<>();
    }
    public void register(CallbackEvent callback)
    {
        // contains uses equals, so registering the same callback twice keeps one entry, called
        // once per event.
        if(!mCallbacks.contains(callback))
            mCallbacks.add(callback);
    }

    public void unregister(CallbackEvent callback)
    {
        if(mCallbacks.contains(callback))
            mCallbacks.remove(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Registering or unregistering from inside a callback changes the list mid-loop, which
        // ArrayList's iterator reports with ConcurrentModificationException.
        for (CallbackEvent e: mCallbacks){
            e.onActivityResult(requestCode,resultCode,data);
        }
    }


    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        for (CallbackEvent e: mCallbacks){
            e.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }
    public void onDestroy()
    {
        for (CallbackEvent e: mCallbacks){
            e.onDestroy();
        }
    }
}
