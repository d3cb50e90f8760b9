/*
 * Collects a preview programme's columns in a builder whose setters each put one
 * TvContract.PreviewPrograms column and return the builder for chaining. build() freezes a copy
 * into a ProgramInfo, and toContentValues() hands out a fresh copy ready for a ContentResolver
 * insert or update.
 */
package tv;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * One programme of a home-screen channel (TvContract.PreviewPrograms), as the channel job inserts
 * or updates it.
 */
public class ProgramInfo {
    /**
     * Never handed out directly, so the columns of a built programme do not change after build().
     */
    private final ContentValues values;

    private ProgramInfo(ContentValues values) {
        this.values = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    public static class ProgramBuilder {
        /**
         * A column set twice keeps its last value; a column never set is left out of the values.
         */
        private final ContentValues values = new ContentValues();

        public ProgramBuilder setChannelId(long channelId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        /** A TvContract.PreviewPrograms TYPE_* value (4 is TYPE_CLIP). */
        public ProgramBuilder setType(int type) {
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public ProgramBuilder setTitle(String title) {
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public ProgramBuilder setDescription(String description) {
            values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        /** A TvContract.PreviewPrograms ASPECT_RATIO_* value (5 is ASPECT_RATIO_MOVIE_POSTER). */
        public ProgramBuilder setPosterArtAspectRatio(int ratio) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        public ProgramBuilder setPosterArtUri(Uri uri) {
            // ContentValues has no Uri type, so the link is stored as its string form; a null uri
            // throws here.
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri.toString());
            return this;
        }

        /** The link the launcher opens when the programme is chosen. */
        public ProgramBuilder setIntentUri(Uri uri) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, uri.toString());
            return this;
        }

        public ProgramBuilder setInternalProviderId(String id) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public ProgramInfo build() {
            // Copies again, so later setter calls on this builder do not touch the programme
            // already built, and one builder can serve as a template.
            return new ProgramInfo(new ContentValues(values));
        }
    }
}
