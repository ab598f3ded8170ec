package com.calleno.esgame;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's Unity activity, which SplashActivity hands off to.
 */
public class MainActivity extends UnityPlayerActivity {
}
