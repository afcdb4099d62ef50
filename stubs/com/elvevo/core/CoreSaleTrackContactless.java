// Stand-in for the Core payment SDK class com.elvevo.core.CoreSaleTrackContactless (SDK not served by any registry).
package com.elvevo.core;

/**
 * A contactless magstripe sale, with extra EMV tags (e.g. 9F6E) as TLV.
 */
public class CoreSaleTrackContactless extends CoreSaleTrack {
    private String additionalTags;

    public void setAdditionalTags(String additionalTags) {
        this.additionalTags = additionalTags;
    }
}
