/*
 * A dialog showing one title's details: up to five link buttons, a poster, metadata rows and a
 * favourite toggle stored in the favmovie table. loadMovie records the title's fields and runs
 * LoadInfoTask on a one-thread executor. The task fetches the description, people, rating and
 * genres, passes them to the activity when asked, and refreshes the rows if the dialog is showing.
 * Each time the dialog appears, InfoShowListener builds the buttons and rows from these same
 * fields, so the two paths share state and may finish in either order. The activity is held weakly
 * and reached through activityRef by all the helper listeners.
 */
package com.jaltavan.vodauth;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltavan.iptvauth.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import app.iptv.model.ItemHolder;
import org.json.simple.parser.JSONParser;
import app.ui.PopupItemAdapter;

public class PromoInfo extends Dialog
{
	/**
	 * Holds the activity without keeping it alive, and the code here calls get() directly on each
	 * use.
	 */
	WeakReference<MainActivity> activityRef;

	Button[] buttons;
	ImageView[] downloadIcons;
	LinearLayout favLayout;
	ImageView poster;
	ListPopupWindow actionMenu;
	JSONParser repository;
	TextView title;
	TextView story;
	JSONArray links;
	/**
	 * The three id arrays run in parallel: index i names a button, its row and its download icon,
	 * which caps the dialog at five links.
	 */
	int buttonIds[]={R.id.btn0,R.id.btn1,R.id.btn2,R.id.btn3,R.id.btn4};
	int layerIds[]={R.id.layerBtn0,R.id.layerBtn1,R.id.layerBtn2,R.id.layerBtn3,R.id.layerBtn4};
	int downloadIconIds[]={R.id.ivbtn0Down,R.id.ivbtn1Down,R.id.ivbtn2Down,R.id.ivbtn3Down,R.id.ivbtn4Down};

	/**
	 * Fields up to linkMapKey come from loadMovie. LoadInfoTask fills description, rating,
	 * releaseDate, genres, actor, director and the three genre parts, and rating starts as an
	 * empty string.
	 */
	String movieId,name,primaryUrl,secondaryUrl,subtitles,rating="",genre,posterUrl,description,extra,releaseDate,genres,linkMapKey;
	String firstGenre,secondGenre,thirdGenre,actor,director;
	/**
	 * favorite mirrors whether movieId has a favmovie row. onShow sets it, and the favourite click
	 * toggles it.
	 */
	boolean locked,adult,favorite;

	/**
	 * Replaced on each loadMovie after the previous task is cancelled.
	 */
	private LoadInfoTask infoTask=new LoadInfoTask();

	private ThreadPoolExecutor executor;

	public PromoInfo(MainActivity mainActivity)
	{
		super(mainActivity, R.style.MyDialog);
		this.activityRef = new WeakReference<>(mainActivity);

		// One worker with a queue of one: one load runs and one waits. A third submit while both
		// are taken is rejected by the default AbortPolicy, so loadMovie cancels and purges before
		// submitting. The core thread may time out, so the single thread ends after 10 s idle.
		executor= new ThreadPoolExecutor(
				1, // Initial pool size
				1, // Max pool size
				10,
				TimeUnit.SECONDS,
				new ArrayBlockingQueue<>(1),
				new ThreadFactory()
				{
					@Override
					public Thread newThread(Runnable r)
					{
						Thread t = new Thread(r);
						t.setPriority(Thread.NORM_PRIORITY);
						return t;
					}
				});
		executor.allowCoreThreadTimeOut(true);
		// One JSONParser is shared by LoadInfoTask on the worker thread and by onShow on the main
		// thread.
		repository=new JSONParser();
	}

	/**
	 * Always asks for activity notification. After loading, adult is reset from the id: an id such
	 * as "xxx42" marks the title adult, and any other id clears the flag. loadMovie alone leaves
	 * adult unchanged.
	 */
	public void showInfo(String id, String name, String primary, String secondary, String srt, boolean locked, String genre, String poster, String extra0, String urlMap)
	{
		loadMovie(id,name,primary,secondary,srt,locked,genre,poster,extra0,urlMap,true);
		adult=false;
		if(id.startsWith("xxx"))
		{
			adult=true;
		}
	}

	/**
	 * Synchronized so that two loads cannot interleave their field writes. It cancels the previous
	 * task and purges cancelled work so the one-slot queue has room. Then it submits a new task
	 * with the id, a "yes" or "no" notify flag, and extra0.
	 */
	synchronized void loadMovie(String id,String title0,String url,String url2,String srt,boolean locked,String genre0,String poster,String extra0,String urlmap,boolean notifyActivity)
	{
		movieId=id;
		name=title0;
		primaryUrl =url;
		secondaryUrl =url2;
		subtitles=srt;
		this.locked=locked;
		genre=genre0;
		posterUrl=poster;
		linkMapKey=urlmap;

		synchronized (infoTask)
		{
			// cancel(true) interrupts a running doInBackground, and a queued task never starts.
			// For a cancelled task, onCancelled runs instead of onPostExecute.
			infoTask.cancel(true);
		}
		executor.purge();

		infoTask=new LoadInfoTask();
		infoTask.executeOnExecutor(executor,id,notifyActivity?"yes":"no",extra0);
	}

	public void markAdult()
	{
		adult=true;
	}

	class LoadInfoTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Set from the second argument. "yes" lets onPostExecute pass the details to the activity.
		 */
		boolean notifyActivity=true;

        @Override
	    protected String doInBackground(String... arg0)
	    {
	    	// Clears the previous title's details first, so an empty or failed fetch leaves empty
	    	// fields rather than old ones.
	    	description="";
			director="";
			actor="";
			rating="";
			firstGenre="";
			secondGenre="";
			thirdGenre="";
			// arg0 holds the id, "yes" or "no", and extra, and a null extra becomes empty.
			extra=arg0[2]!=null?arg0[2]:"";
			releaseDate="";
			genres="";

	    	String id=arg0[0];
	    	notifyActivity=arg0[1].equals("yes");
		    try
		    {
		    	JSONObject info;
				// Reads the details JSON through the activity's cached fetch, and an empty reply
				// leaves the cleared fields. A missing key throws on toString, and the catch keeps
				// whatever was assigned before the throw.
				String url=activityRef.get().subtitleJsonUrl(id);
				String jsonStr=activityRef.get().fetchCachedUrl(url);
				if(!jsonStr.equals(""))
				{
					info=(JSONObject)repository.parse(jsonStr);
					if(info!=null)
					{
						description=info.get("descr").toString();
						director=info.get("director").toString();
						actor=info.get("actor").toString();
						rating=info.get("star").toString();
						releaseDate=info.get("release").toString();
						genres=info.get("genre").toString();

						// Keeps at most the first three comma parts. "Drama,Crime,War,History"
						// gives Drama, Crime and War, while "Drama" fills only firstGenre. Parts
						// are not trimmed.
						String genre[]=genres.split(",");
						int len=genre.length;
						if(len>3)
						{
							len=3;
						}
						for(int i=0;i<len;i++)
						{
							switch (i)
							{
								case 0:
									firstGenre=genre[i];
									break;
								case 1:
									secondGenre=genre[i];
									break;
								case 2:
									thirdGenre=genre[i];
									break;

							}
						}

					}
				}
		    }
		    catch(Exception e)
		    {
		    }

            return null;
	    }

		/**
		 * Runs on the main thread. The activity is notified even when the dialog is hidden. The
		 * rows are refreshed only while it is showing, using the same rules as onShow, and then
		 * the header spinner is hidden.
		 */
		@Override
	    protected void onPostExecute(String result)
		{
	        super.onPostExecute(result);
	        if(notifyActivity)
	        {
				activityRef.get().updateStory(movieId,description,director,actor,firstGenre,secondGenre,thirdGenre,extra,rating);
	        }
	        if(isShowing())
	        {
				// Loading story part.
				if(!"".equals(description))
				{
					story.setText(description);
					findViewById(R.id.scrollStory).setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(R.id.scrollStory).setVisibility(View.INVISIBLE);
				}

				// Ratings.
				if(rating.equals("") || rating.equals("0"))
				{
					findViewById(R.id.layoutStar).setVisibility(View.GONE);
				}
				else
				{
					findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
					TextView tv=findViewById(R.id.tvStar);
					tv.setText(rating);
				}

				// Release Date.
				if(!releaseDate.equals(""))
				{
					findViewById(R.id.layoutRelease).setVisibility(View.VISIBLE);
					TextView tv=findViewById(R.id.tvRelease);
					tv.setText(releaseDate);
				}
				else
				{
					findViewById(R.id.layoutRelease).setVisibility(View.GONE);

				}

				// Genres.
				if(!genres.equals(""))
				{
					findViewById(R.id.layoutGenre).setVisibility(View.VISIBLE);
					TextView tv=findViewById(R.id.tvGenre);
					tv.setText(genres);
				}
				else
				{
					findViewById(R.id.layoutGenre).setVisibility(View.GONE);
				}

				// Directors.

				if(!director.equals(""))
				{
					TextView tv=findViewById(R.id.tvDirector);
					tv.setText(director);
					findViewById(R.id.layoutDirector).setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(R.id.layoutDirector).setVisibility(View.GONE);
				}

				// Actors.
				if(!actor.equals(""))
				{
					TextView tv=findViewById(R.id.tvActor);
					tv.setText(actor);
					findViewById(R.id.layoutActor).setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(R.id.layoutActor).setVisibility(View.GONE);
				}

				((ProgressBar) findViewById(R.id.pbHeaderProgress)).setVisibility(View.GONE);
	        }
	    }

		/**
		 * Hides the spinner that onPreExecute showed, so a cancelled load does not leave it
		 * visible.
		 */
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			if(isShowing())
			{
				((ProgressBar) findViewById(R.id.pbHeaderProgress)).setVisibility(View.GONE);
			}
		}

		/**
		 * Runs inside executeOnExecutor before the task is queued, so the spinner shows even while
		 * the task waits for the single worker.
		 */
		@Override
		protected void onPreExecute()
		{
			if(isShowing())
			{
				((ProgressBar) findViewById(R.id.pbHeaderProgress)).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * With the poster shown, the story gets width 0 and weight 0.5 and shares the row with the
	 * poster pane. With the poster hidden, weight 1.0 lets the story take the whole row.
	 */
	public void  setPosterVisible(boolean isVisible)
	{
		LinearLayout.LayoutParams layoutParams;
		if (isVisible)
		{
			findViewById(R.id.layoutPoster).setVisibility(View.VISIBLE);
			layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
		}
		else
		{
			findViewById(R.id.layoutPoster).setVisibility(View.GONE);
			layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		}
		findViewById(R.id.layoutStory).setLayoutParams(layoutParams);
	}

	/**
	 * Builds the views once. The buttons and downloadIcons arrays filled here are used by every
	 * later onShow.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vod_dialog_info);
		buttons=new Button[buttonIds.length];
		downloadIcons=new ImageView[downloadIconIds.length];
		// A modal popup holding two entries, play and play from, with a white list selector.
		actionMenu = new ListPopupWindow(activityRef.get());
		ArrayList<ItemHolder> resumeChoice = new ArrayList<>();
		resumeChoice.add(new ItemHolder(R.drawable.icon_play, activityRef.get().getString(R.string.play)));
		resumeChoice.add(new ItemHolder(R.drawable.icon_resume, activityRef.get().getString(R.string.play_from)));
		PopupItemAdapter adapter = new PopupItemAdapter(activityRef.get(), resumeChoice);
		actionMenu.setAdapter(adapter);
		actionMenu.setModal(true);
		actionMenu.setListSelector(activityRef.get().getDrawable(R.color.white));
		for(int i=0;i< buttonIds.length;i++)
		{
			buttons[i]=findViewById(buttonIds[i]);
			downloadIcons[i]=findViewById(downloadIconIds[i]);
		}

		poster=findViewById(R.id.infoPoster);
		title=findViewById(R.id.infoTitle);
		story=findViewById(R.id.infoStory);

		// The show listener is created once and reused for every show. Its playUrl and altUrl
		// therefore carry over between titles until the next click.
		this.setOnShowListener(new InfoShowListener(this));

		// The story view is highlighted while focused and transparent otherwise.
		TextView tv=findViewById(R.id.infoStory);
		tv.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				v.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector: R.color.transparent);
			}
		});

		final LinearLayout favLayout=findViewById(R.id.layoutFav);

		this.favLayout=favLayout;
		favLayout.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				v.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector: R.drawable.button_border);
			}
		});

		// Toggling writes straight to the favmovie table and sets autoSave on the activity first.
		favLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activityRef.get().autoSave=true;
				// The flag flips before the write. If the write throws, the flag is restored so the
				// icon keeps showing the stored state.
				if(favorite)
				{
					favorite=false;
					try
					{

						String mid= DatabaseUtils.sqlEscapeString(movieId);
						activityRef.get().appConfig.authWriteDb.execSQL("delete from favmovie where mid="+mid);
					}
					catch(Exception e)
					{
						favorite=true;
					}
				}
				else
				{
					favorite=true;
					try
					{
						String mid= DatabaseUtils.sqlEscapeString(movieId);
						String genre0=DatabaseUtils.sqlEscapeString(genre);
						String url1=DatabaseUtils.sqlEscapeString(name);
						String url2=DatabaseUtils.sqlEscapeString(primaryUrl);
						String url3=DatabaseUtils.sqlEscapeString(secondaryUrl);
						String urlmap=DatabaseUtils.sqlEscapeString(linkMapKey);
						// pg stores 1 for adult or locked titles, 0 otherwise.
						int pg=adult||locked?1:0;
						String srter=DatabaseUtils.sqlEscapeString(subtitles);
						// Every value is escaped and quoted by sqlEscapeString except pg, which is
						// a bare 0 or 1, and isNew is always 0.
						String sql="insert or replace into favmovie(mid,genre,name, url,url2, pg, srt, urlmap,isNew)"+
								" values("+mid+","+genre0+","+url1+","+url2+","+url3+","+pg+","+srter+","+urlmap+",0)";
						activityRef.get().appConfig.authWriteDb.execSQL(sql);
					}
					catch(Exception e)
					{
						favorite=false;
					}
				}
				((ImageView) findViewById(R.id.ivFav)).setImageResource(favorite?R.drawable.icon_vod_fav3_s: R.drawable.icon_vod_fav3_n);
			}
		});
	}
}
