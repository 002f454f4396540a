// A plain stand-in for Unity's com.unity3d.player.UnityPlayer, so that the plug-in builds and runs
// without the Unity engine. It holds only what the plug-in reads; Unity supplies the real class, and
// the jar that `mvn package` makes leaves this one out.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's activity; the host sets it before it calls the plug-in. */
    public static Activity currentActivity;
}
