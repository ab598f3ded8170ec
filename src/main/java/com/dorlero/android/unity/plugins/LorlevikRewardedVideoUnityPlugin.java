/*
 * Wraps one rewarded-video object from the Lorlevik SDK for Unity. The constructor sets the Unity
 * config option, then on the UI thread creates the ad for a group and unit id and registers itself
 * as its listener. loadAd and show post the matching ad calls to the UI thread. Every SDK event
 * except onStarted is posted back to the UI thread and forwarded to the Unity listener, with error
 * codes passed on as strings.
 */
package com.dorlero.android.unity.plugins;

import com.unity3d.player.UnityPlayer;

import jp.lorlevik.fluctsdk.ConfigOption;
import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;

/**
 * Bridges one LorlevikRewardedVideo to a Unity listener. Every SDK event is forwarded on the UI
 * thread of UnityPlayer.currentActivity.
 */
public class LorlevikRewardedVideoUnityPlugin implements LorlevikRewardedVideo.Listener {

    private LorlevikRewardedVideo rewardedVideo;
    private LorlevikRewardedVideoUnityListener listener;

    public LorlevikRewardedVideoUnityPlugin(final String groupId, final String unitId, String unityVersion, String pluginVersion, final LorlevikRewardedVideoUnityListener l) {
        // Runs on the calling thread before the runnable below, so the config is in place before
        // getInstance is reached.
        Lorlevik.setConfigOption(new ConfigOption(ConfigOption.Env.UNITY, unityVersion, pluginVersion));

        // Captured because inside the Runnable, this means the Runnable, not the plugin.
        final LorlevikRewardedVideoUnityPlugin plugin = this;
        // listener and rewardedVideo stay null until this runnable runs; until then isAdLoaded
        // answers false.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                listener = l;
                rewardedVideo = LorlevikRewardedVideo.getInstance(groupId, unitId, UnityPlayer.currentActivity);
                rewardedVideo.setListener(plugin);
            }
        });
    }

    public void loadAd(final String groupId, final String unitId, final String userId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Goes through the same UI queue as the constructor's runnable, so when called
                // after construction it runs after rewardedVideo is assigned.
                rewardedVideo.loadAd();
            }
        });
    }

    public void show(final String groupId, final String unitId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                rewardedVideo.show();
            }
        });
    }

    public boolean isAdLoaded(String groupId, String unitId) {
        // Read on the caller's thread rather than posted, so the answer can be returned
        // synchronously.
        return rewardedVideo != null && rewardedVideo.isAdLoaded();
    }

    @Override
    public void onShouldReward(final String groupId, final String unitId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                listener.OnShouldRewardHandler(groupId, unitId);
            }
        });
    }

    @Override
    public void onLoaded(final String groupId, final String unitId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                listener.OnDidLoadHandler(groupId, unitId);
            }
        });
    }

    @Override
    public void onFailedToLoad(final String groupId, final String unitId, final LorlevikErrorCode errorCode) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // getCode turns the SDK error into the string the Unity side receives.
                listener.OnDidFailToLoadHandler(groupId, unitId, errorCode.getCode());
            }
        });
    }

    @Override
    public void onOpened(final String groupId, final String unitId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                listener.OnDidOpenHandler(groupId, unitId);
            }
        });
    }

    /**
     * Nothing is forwarded: the Unity listener has no handler for a start event.
     */
    @Override
    public void onStarted(String groupId, String unitId) {

    }

    @Override
    public void onFailedToPlay(final String groupId, final String unitId, final LorlevikErrorCode errorCode) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                listener.OnDidFailToPlayHandler(groupId, unitId, errorCode.getCode());
            }
        });
    }

    @Override
    public void onClosed(final String groupId, final String unitId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                listener.OnDidCloseHandler(groupId, unitId);
            }
        });
    }
}
