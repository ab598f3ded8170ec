/*
 * Bundles a creative config's two flags with its list of Creative entries, keeping the references
 * it was given.
 */
package jp.lorlevik.fluctsdk.internal;

import java.util.List;

class CreativeConfig {

    private final boolean ignoreLocalSettings;
    private final boolean opportunityBased;
    private final List<Creative> creatives;

    CreativeConfig(boolean ignoreLocalSettings, boolean opportunityBased, List<Creative> creatives) {
        this.ignoreLocalSettings = ignoreLocalSettings;
        this.opportunityBased = opportunityBased;
        this.creatives = creatives;
    }

    /**
     * Whether the server's config should override the local network settings.
     */
    boolean isIgnoreLocalSettings() {
        return ignoreLocalSettings;
    }

    List<Creative> getCreatives() {
        // Returns the list that was passed in, not a copy.
        return creatives;
    }
}
