/*
 * Mirrors the rows of the local channelnew table onto a home-screen preview channel kept by the TV
 * provider. schedule() queues a one-off job on API 26 and later, and onStartJob picks up the
 * shared AuthManager and runs ChannelSyncTask off the main thread. The task creates the channel
 * once and keeps its id in shared preferences. It then inserts or updates one program per row and
 * deletes programs whose mid has gone. Between runs, the mid to program-row-id map is kept as JSON
 * in shared preferences, and onPostExecute ends the job.
 */
package com.jaltavan.vodauth;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.ChannelLogoWriter;
import tv.ChannelProgram;
import tv.ProgramInfo;
import tv.TvContractHelper;

public class SynchronizeChannelJobService extends JobService {
   /**
    * The running task, cleared when it finishes or the job is stopped, so onStopJob only cancels a
    * live task.
    */
   private ChannelSyncTask syncTask;

   /**
    * Assigned in onStartJob before the task starts; doInBackground reads its authReadDb, so the
    * task relies on that order.
    */
   static AuthManager store;

    /**
     * Returns the stored map of mid to provider program row id. The default is the JSON of an
     * empty map, so a first run parses to an empty map rather than null.
     */
    private static HashMap<String, Long> loadNewProgramIds() {
        String dataJSON;

        HashMap<String, Long> idList = new HashMap<>();
        dataJSON = new Gson().toJson(idList); // creates json string
        dataJSON = AuthManager.sharedPrefs.getString("channel_new_programs", dataJSON);
        // The anonymous TypeToken subclass carries the generic type, so Gson rebuilds a HashMap
        // with Long values.
        Type _type = new TypeToken<HashMap<String, Long>>(){}.getType(); // creates type of HashMap
        idList = new Gson().fromJson(dataJSON, _type); // with type instance initialized

        return idList;
    }

    /**
     * Replaces the whole stored map; apply() writes in the background without blocking the task.
     */
    private static void saveNewProgramIds(HashMap<String, Long> idList) {
        String dataJSON = new Gson().toJson(idList); // creates json string
        AuthManager.prefsEditor.putString("channel_new_programs", dataJSON); // store string
        AuthManager.prefsEditor.apply();

        return;
    }

    private class ChannelSyncTask extends AsyncTask<Void, Void, Void> {
       private Context context;
       private JobParameters jobParameters;

       ChannelSyncTask(Context context, JobParameters jobParameters) {
           this.context = context;
           this.jobParameters = jobParameters;
       }

       @Override
       protected Void doInBackground(Void... voids) {
           // -1 marks "no channel yet"; any stored id is zero or more.
           long channelId = -1;

           // Stores the device language only once. The put stays in the shared editor and is
           // written by the next commit() or apply() on it.
           if (AuthManager.sharedPrefs.getString("channel_name_locale", "").equals("")) {
               AuthManager.prefsEditor.putString("channel_name_locale", Locale.getDefault().getLanguage());
           }

           channelId = AuthManager.sharedPrefs.getLong("channel_id_new", -1);

           // The channel is created only when no id is stored, so later runs reuse the same
           // channel.
           if (channelId < 0) {/* Creates the new channel when needed*/
               ChannelSetup.initialize(context);

               ChannelProgram.ChannelBuilder chb = new ChannelProgram.ChannelBuilder();

               chb.setType("TYPE_PREVIEW")
                       .setDisplayName(context.getString(R.string.new_item))
                       .setAppLinkIntentUri(Uri.parse("athomicsvod://com.jaltavan.vod/startapp"));

               // The provider returns the new row's URI, and parseId reads the numeric id from its
               // last segment.
               Uri uri = context.getContentResolver().insert(TvContractHelper.ChannelsContract.CONTENT_URI,
                       chb.build().toContentValues());

               channelId = ContentUris.parseId(uri);

               Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_cinema);
               ChannelLogoWriter.storeChannelLogo(context, channelId, icon);

               // Asks the system to show the new channel on the home screen.
               TvContractHelper.requestChannelBrowsable(context, channelId);

               // commit() writes at once, so a later run sees the id and does not create a second
               // channel.
               AuthManager.prefsEditor.putLong("channel_id_new", channelId);
               AuthManager.prefsEditor.commit();
           }

           if (channelId >= 0) { /* the channel exists one way or another */
               /* load up the program ids */
               HashMap<String, Long> program_ids = SynchronizeChannelJobService.loadNewProgramIds();
               // Every mid seen in this pass. Any stored mid missing from it is deleted
               // afterwards, once the pass has read every row.
               ArrayList<String> new_programs = new ArrayList<>();
               // Stale entries are gathered here first, because removing from program_ids while
               // iterating its entrySet would throw ConcurrentModificationException.
               HashMap<String, Long> inusered_ids = new HashMap<>();
               int movietype = 0;
               long programId;
               String movie_ser = "";
               ProgramInfo.ProgramBuilder builder;
               String mid = "";
               String title_ = "";
               Cursor cusor = null;
               // Column indices 0 to 3 below follow the select list: mid, title, genre, movie.
               try {
                    /*Save all the new movies and series to channels and delete left overs*/
                   cusor = store.authReadDb.rawQuery("select mid,title,genre,movie from channelnew "
                           + " order by title COLLATE NOCASE asc;", null);
                   // On an empty table moveToFirst fails and isAfterLast is true, so the loop is
                   // skipped and every stored program is deleted afterwards.
                   cusor.moveToFirst();

                   while (!cusor.isAfterLast()) {
                       mid = cusor.getString(0);
                       title_ = cusor.getString(1);
                       cusor.getString(2);
                       // The movie column picks the description: 1 movie, 0 series, 2 anime; any
                       // other value leaves it empty.
                       movietype = cusor.getInt(3);

                       new_programs.add(mid);
                       // Reset per row so an unknown type never inherits the previous row's label.
                       movie_ser = "";

                       if (movietype == 1) {//movie
                           movie_ser = context.getString(R.string.movhd);
                       }
                       else if (movietype == 0) { //tv show
                           movie_ser = context.getString(R.string.series);
                       }
                       else if (movietype == 2) { //anime
                           movie_ser = context.getString(R.string.animes);
                       }

                       // A mid not in the map gets a new program row; a known mid has its existing
                       // row rewritten.
                       if (!program_ids.containsKey(mid)) { /*program doesn't yet exists*/
                           /* create the new program */

                           builder = new ProgramInfo.ProgramBuilder();
                           // Poster and intent URIs are built from the mid, and the internal
                           // provider id ties the row back to that mid.
                           builder.setChannelId(channelId)
                                   .setType(4)
                                   .setTitle(title_)
                                   .setDescription(movie_ser)
                                   .setPosterArtAspectRatio(5)
                                   .setPosterArtUri(Uri.parse("http://vod-media.example/VodApi/files/" + mid + "/poster.jpg"))
                                   .setIntentUri(Uri.parse("athomicsvod://com.jaltavan.vod/playvideo/" + mid))
                                   .setInternalProviderId(mid);


                           Uri newUri = context.getContentResolver().insert(TvContractHelper.ProgramsContract.CONTENT_URI,
                                   builder.build().toContentValues());

                           // Recording the new row id makes the next run update this program
                           // instead of inserting a duplicate.
                           program_ids.put(mid, ContentUris.parseId(newUri));
                       }
                       else { /*program already exists*/
                           /* update the program */
                           programId = program_ids.get(mid);
                           // Same fields as the insert, so the update rewrites the whole row with
                           // the current title and description.
                           builder = new ProgramInfo.ProgramBuilder();
                            builder.setChannelId(channelId)
                                       .setType(4)
                                       .setTitle(title_)
                                       .setDescription(movie_ser)
                                       .setPosterArtUri(Uri.parse("http://vod-media.example/VodApi/files/" + mid + "/poster.jpg"))
                                       .setPosterArtAspectRatio(5)
                                       .setIntentUri(Uri.parse("athomicsvod://com.jaltavan.vod/playvideo/" + mid))
                                       .setInternalProviderId(mid);
                            // The row URI alone selects the program, so no selection arguments are
                            // needed.
                            context.getContentResolver().update(TvContractHelper.buildProgramUri(programId),
                                    builder.build().toContentValues(), null, null);
                       }

                       cusor.moveToNext();
                   }
               } catch (Exception ee){
                   // Keep the ids recorded so far and skip the deletion, since the pass is incomplete.
                   saveNewProgramIds(program_ids);
                   // Returning still lets onPostExecute finish the job.
                   return null;
               } finally {
                   // Runs on both the normal path and the early return in the catch.
                   if (cusor != null)
                       cusor.close();
               }

                /* see what needs to be deleted */
               for (Map.Entry<String, Long> programId_ : program_ids.entrySet()) {
                   // Example: stored {a, b, c} and rows a, c, so only b is collected. contains
                   // scans the list once per stored entry.
                   if (new_programs.contains(programId_.getKey()) == false) { /* delete from channel/device */
                       inusered_ids.put(programId_.getKey(), programId_.getValue());
                   }
               }
                /* delete from channel/device */
               for (Map.Entry<String, Long> programId_ : inusered_ids.entrySet()) {
                   String mid1 = programId_.getKey();
                   programId = programId_.getValue();

                   Uri uri = TvContractHelper.buildProgramUri(programId);

                   context.getContentResolver().delete(uri, null, null);

                   // Keeps the saved map limited to programs that still exist on the device.
                   program_ids.remove(mid1);
               }

               new_programs.clear();
               inusered_ids.clear();

                /* save the program ids */
               saveNewProgramIds(program_ids);
           }

           return null;
       }


       @Override
       protected void onPostExecute(Void v) {
           syncTask = null;
           // false means the job is not retried; it runs again only when schedule() is called.
           SynchronizeChannelJobService.this.jobFinished(jobParameters, false);
       }
   }

   /**
    * Runs the job soon after the app starts, where a TV provider takes home-screen channels (API 26
    * and later); elsewhere there is no channel to write.
    */
   static void schedule(Context context) {
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
               || context.getPackageManager().resolveContentProvider(TvContract.AUTHORITY, 0) == null) {
           return;
       }
       JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
       // Job id 1 is fixed, so scheduling again replaces a pending run. A zero override deadline
       // lets it run as soon as possible.
       scheduler.schedule(new JobInfo.Builder(1, new ComponentName(context, SynchronizeChannelJobService.class))
               .setOverrideDeadline(0).build());
   }

   @Override
   public boolean onStartJob(JobParameters jobParameters) {
       store = MyApplicationMain.getVodService();
       syncTask = new ChannelSyncTask(SynchronizeChannelJobService.this, jobParameters);
       syncTask.execute();

       // true tells the system work goes on in the background; the job stays active until
       // jobFinished.
       return true;
   }

   @Override
   public boolean onStopJob(JobParameters jobParameters) {
       // A cancelled AsyncTask skips onPostExecute, so jobFinished is not called. Returning true
       // asks the system to reschedule the job.
       if (syncTask != null) {
           syncTask.cancel(true);
           syncTask = null;
       }
       return true;
   }
}
