/*
 * Keeps one process-wide map from media id to the banner config last stored for it, so
 * ConfigLoader can store a config and later code can read it by id.
 */
package jp.lorlevik.fluctsdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The banner configs loaded in this process, by media id.
 */
class AdManager {

    private static final AdManager instance = new AdManager();

    private final Map<String, AdResponse> adResponses = new ConcurrentHashMap<>();

    static AdManager getInstance() {
        return instance;
    }

    AdResponse getAdResponse(String mediaId) {
        // A null id returns null here, because the ConcurrentHashMap it reads rejects null keys.
        return mediaId == null ? null : adResponses.get(mediaId);
    }

    void putAdResponse(String mediaId, AdResponse adResponse) {
        // Replaces any earlier config kept for the same id.
        adResponses.put(mediaId, adResponse);
    }
}
