/*
 * Tears down a video cache: release stops any running downloads, closes the open cache file and
 * deletes vod_cache.mp4 from the cache directory, skipping each step whose field is null.
 */
package com.jaltavan.vodauth;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.ThreadPoolExecutor;

public class CacheCleaner{
    Context context;
	String cacheDir;
	ThreadPoolExecutor executor;
	RandomAccessFile cacheFile;

	CacheCleaner     (Context context){
		this.context=context;
		PlayActivity activity=(PlayActivity)context;
	}
    public void release()
    {
    	if(executor!=null)
    	{
    		executor.shutdownNow();
    		executor.purge();
    	}
    	
    	if(cacheFile!=null)
    	{
    		try {
    			// A failed close is ignored, so deletion below still runs.
    			cacheFile.close();
			} catch (Exception e) {
			}
    	}
    	if(cacheDir!=null)
    	{
	    	File cacheFileVod=new File(cacheDir+"/vod_cache.mp4");
	    	if(cacheFileVod.exists())
	    		cacheFileVod.delete();
    	}
    }
}
