package com.dorlero.android.unity.plugins;

/**
 * Calls into Unity. The code argument of the two failure handlers is LorlevikErrorCode.getCode().
 */
public interface LorlevikRewardedVideoUnityListener{
    void OnDidCloseHandler(String groupId, String unitId);
    void OnDidFailToLoadHandler(String groupId, String unitId, String code);
    void OnDidFailToPlayHandler(String groupId, String unitId, String code);
    void OnDidLoadHandler(String groupId, String unitId);
    void OnDidOpenHandler(String groupId, String unitId);
    void OnShouldRewardHandler(String groupId, String unitId);
}
