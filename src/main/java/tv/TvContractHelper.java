package tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * The TV provider's addresses the channel job writes to: its channels and the programmes of a
 * home-screen channel (TvContract, API 26 and later).
 */
public final class TvContractHelper {
    private TvContractHelper() {
    }

    public static final class ChannelsContract {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
    }

    public static final class ProgramsContract {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
    }

    public static Uri buildProgramUri(long programId) {
        return TvContract.buildPreviewProgramUri(programId);
    }

    /** Asks the system to show the channel on the home screen. */
    public static void requestChannelBrowsable(Context context, long channelId) {
        TvContract.requestChannelBrowsable(context, channelId);
    }
}
