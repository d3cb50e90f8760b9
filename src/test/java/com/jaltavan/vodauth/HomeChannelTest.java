/*
 * Robolectric tests for the home-screen channel. They register an in-memory TV provider under the
 * TvContract authority and start MainActivity, which leaves one pending job. They run that job by
 * hand through the reflection-built JobParameters in runJob, then read back the rows the job
 * wrote. The provider hands out ids from one counter shared by every table, and its rows persist
 * across both job runs of a test, so the second run's renames and removals show as in-place
 * changes. A second test opens a playvideo deep link and checks the detail dialog it brings up.
 */
package com.jaltavan.vodauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The home-screen channel: the job that writes it to the TV provider, and the links it carries. */
@RunWith(RobolectricTestRunner.class)
public class HomeChannelTest {
    /** The TV provider a TV box has, holding the rows written to it (test only). */
    public static class TvProvider extends ContentProvider {
        /**
         * Rows are grouped by the URI's first path segment ("channel" or "preview_program"), then
         * keyed by row id.
         */
        final Map<String, Map<Long, ContentValues>> tables = new HashMap<>();
        /**
         * One counter serves every table, so a channel and a programme never share an id; the
         * first insert of a test gets 1.
         */
        long nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns a fresh list, empty for a table never written; HashMap order is unspecified,
         * which is why programmeTitles sorts.
         */
        List<ContentValues> rows(String table) {
            return new ArrayList<>(tables.getOrDefault(table, new HashMap<>()).values());
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = nextId++;
            // The values are copied, so a caller reusing its ContentValues cannot alter a stored
            // row.
            tables.computeIfAbsent(uri.getPathSegments().get(0), t -> new HashMap<>()).put(id, new ContentValues(values));
            // Returns the row URI with its id appended, for example the channel URI ending in /1
            // for the first insert.
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The row is found by the id in the URI's last segment; selection and args are
            // ignored.
            ContentValues row = tables.getOrDefault(uri.getPathSegments().get(0), new HashMap<>()).get(ContentUris.parseId(uri));
            if (row == null) {
                return 0;
            }
            // putAll merges, so columns the update leaves out keep their old values; this is how a
            // renamed title changes in place.
            row.putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns 1 when a row with that id was removed, otherwise 0.
            return tables.getOrDefault(uri.getPathSegments().get(0), new HashMap<>()).remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Nothing can be read back through queries; the tests inspect tables directly.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    StubServer server;
    TvProvider tv;

    @Before
    public void pointTheAppAtTheStubServerOnATvBox() throws Exception {
        server = VodHomeTest.startAsAnActivatedBox();
        MyApplicationMain.getVodService().setAuthId("STUBVOD000000001");
        // setupContentProvider attaches the instance under the authority. The ProviderInfo below
        // also registers it with the package manager, so a lookup of the authority through the
        // package manager finds it.
        tv = Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        ProviderInfo info = new ProviderInfo();
        info.authority = TvContract.AUTHORITY;
        info.name = TvProvider.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Polls at most 150 times with 20 ms sleeps, about 3 seconds. It returns without failing when
     * time runs out, so the caller's asserts report the result. The last idle runs any tasks
     * posted after the condition turned true.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity startHome(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A non-empty hot row marks the home as loaded.
        waitFor(() -> activity.hotItems != null && activity.hotItems.size() > 0);
        return activity;
    }

    /** Runs the scheduled job as the system does: bound, then started with its parameters. */
    private void runJob(JobInfo job) throws Exception {
        assertEquals(SynchronizeChannelJobService.class.getName(), job.getService().getClassName());
        SynchronizeChannelJobService service = Robolectric.buildService(SynchronizeChannelJobService.class).create().bind().get();
        // JobParameters has no public constructor, so the one with the most parameters is taken,
        // whatever the platform version declares.
        Constructor<?> c = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> k : JobParameters.class.getDeclaredConstructors()) {
            c = k.getParameterCount() > c.getParameterCount() ? k : c;
        }
        Object[] args = new Object[c.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = c.getParameterTypes()[i];
            // Every int parameter gets the job id, every boolean false, and everything else null.
            args[i] = t == int.class ? (Object) job.getId() : t == boolean.class ? (Object) false : null;
        }
        c.setAccessible(true);
        // The prefs value before the run is kept so that waitFor can detect the job's finish by
        // its change; if the value does not change, the wait simply times out.
        String before = AuthManager.sharedPrefs.getString("channel_new_programs", "");
        // onStartJob must return true, meaning the job goes on working after it returns.
        assertTrue(service.onStartJob((JobParameters) c.newInstance(args)));
        waitFor(() -> !AuthManager.sharedPrefs.getString("channel_new_programs", "").equals(before));
    }

    private List<String> programmeTitles() {
        List<String> titles = new ArrayList<>();
        for (ContentValues p : tv.rows("preview_program")) {
            titles.add(p.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        }
        titles.sort(null);
        return titles;
    }

    @Test
    public void theJobWritesTheChannelAndItsProgrammesToTheTvProvider() throws Exception {
        startHome(new Intent(Intent.ACTION_MAIN));
        Context app = RuntimeEnvironment.getApplication();
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Starting the home must have scheduled exactly one job.
        assertEquals(1, jobs.size());
        runJob(jobs.get(0));

        List<ContentValues> channels = tv.rows("channel");
        assertEquals(1, channels.size());
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channels.get(0).getAsString(TvContract.Channels.COLUMN_TYPE));
        assertEquals(app.getString(R.string.new_item), channels.get(0).getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        // Yields -1 when the job stored no channel id, which would fail the per-programme check
        // below.
        long channelId = AuthManager.sharedPrefs.getLong("channel_id_new", -1);
        // the home feed's new movies and series
        assertEquals(List.of("Harbor Lights", "Quiet Valley", "Second Helping"), programmeTitles());
        for (ContentValues p : tv.rows("preview_program")) {
            assertEquals(channelId, (long) p.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
            // Each programme's intent is the playvideo deep link plus its internal provider id,
            // the same form aDeepLinkOpensItsTitle opens.
            assertEquals("athomicsvod://com.jaltavan.vod/playvideo/" + p.getAsString(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID),
                    p.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI));
        }

        // the next run keeps the channel, renames a title in place and drops one no longer new
        MyApplicationMain.getVodService().authWriteDb.execSQL("delete from channelnew where mid='s2001'");
        // The app's channelnew table is edited directly between runs: s2001 is removed and m1001
        // is renamed.
        MyApplicationMain.getVodService().authWriteDb.execSQL("update channelnew set title='Harbor Lights (HD)' where mid='m1001'");
        // The same JobInfo runs again against the same provider, so rows from the first run are
        // still there.
        runJob(jobs.get(0));
        // Still one channel: the second run reuses it instead of inserting another.
        assertEquals(1, tv.rows("channel").size());
        assertEquals(List.of("Harbor Lights (HD)", "Second Helping"), programmeTitles());
    }

    @Test
    public void aDeepLinkOpensItsTitle() throws Exception {
        // The home is started straight from the deep link, whose last segment m1003 names the
        // title.
        MainActivity activity = startHome(new Intent(Intent.ACTION_VIEW, Uri.parse("athomicsvod://com.jaltavan.vod/playvideo/m1003")));
        waitFor(() -> activity.detailDialog.isShowing());
        assertTrue(activity.detailDialog.isShowing());
        assertEquals("m1003", activity.detailDialog.movieId);
        assertEquals("Second Helping", activity.detailDialog.name);
    }
}
