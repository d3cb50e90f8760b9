package tv;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * One row of the TV provider's channel table (TvContract.Channels), as the channel job inserts it.
 */
public class ChannelProgram {
    private final ContentValues values;

    private ChannelProgram(ContentValues values) {
        this.values = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    public static class ChannelBuilder {
        private final ContentValues values = new ContentValues();

        /** A TvContract.Channels type, such as "TYPE_PREVIEW" for a home-screen channel. */
        public ChannelBuilder setType(String type) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        public ChannelBuilder setDisplayName(String displayName) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        /** The link the launcher opens when the channel's logo is chosen. */
        public ChannelBuilder setAppLinkIntentUri(Uri uri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString());
            return this;
        }

        public ChannelProgram build() {
            return new ChannelProgram(new ContentValues(values));
        }
    }
}
