// Part of the Unity stand-in: runs a host class (UnityHost, or a README example) inside Robolectric's sandbox.
package com.unity3d.player;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {
    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Class.forName(args[0]));
        for (Failure f : result.getFailures())
            System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
