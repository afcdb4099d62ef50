// Stand-in for com.google.android.libraries.places.api.model.AutocompletePrediction of the Google Places SDK for Android (places, not served by any registry).
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

/**
 * One autocomplete suggestion: the place id, its primary text (the name), its secondary text (the
 * address) and the two together. The texts are spans so that a style can mark the part that
 * matched the query.
 */
public final class AutocompletePrediction {
    private final String mPlaceId;
    private final String mPrimaryText;
    private final String mSecondaryText;
    private final String mFullText;
    private final String mQuery;

    private AutocompletePrediction(Builder b) {
        mPlaceId = b.placeId;
        mPrimaryText = b.primaryText;
        mSecondaryText = b.secondaryText;
        mFullText = b.fullText;
        mQuery = b.query;
    }

    public static Builder builder(String placeId) {
        return new Builder(placeId);
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return marked(mPrimaryText, matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return marked(mSecondaryText, matchStyle);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return marked(mFullText, matchStyle);
    }

    /**
     * With a style, each place where the query occurs in the text, whatever the case, gets it.
     */
    private SpannableString marked(String text, CharacterStyle matchStyle) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        if (matchStyle != null && mQuery != null && mQuery.length() > 0) {
            String lower = s.toString().toLowerCase();
            String q = mQuery.toLowerCase();
            for (int i = lower.indexOf(q); i >= 0; i = lower.indexOf(q, i + q.length())) {
                s.setSpan(CharacterStyle.wrap(matchStyle), i, i + q.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return s;
    }

    public static final class Builder {
        private final String placeId;
        private String primaryText = "";
        private String secondaryText = "";
        private String fullText = "";
        private String query;

        private Builder(String placeId) {
            this.placeId = placeId;
        }

        public Builder setPrimaryText(String text) {
            primaryText = text;
            return this;
        }

        public Builder setSecondaryText(String text) {
            secondaryText = text;
            return this;
        }

        public Builder setFullText(String text) {
            fullText = text;
            return this;
        }

        /**
         * The query the texts are marked against (stand-in only; the SDK takes match ranges).
         */
        public Builder setMatchedQuery(String query) {
            this.query = query;
            return this;
        }

        public AutocompletePrediction build() {
            return new AutocompletePrediction(this);
        }
    }
}
