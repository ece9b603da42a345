// Stand-in for the Unity engine's player: only the static current activity that the game's Android
// code reads. The stand-in player activity sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
