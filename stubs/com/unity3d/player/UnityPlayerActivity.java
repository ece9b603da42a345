// Stand-in for the Unity engine's player activity: a plain activity that, like Unity's, makes itself
// the player's current activity when it is created. No engine runs in it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
