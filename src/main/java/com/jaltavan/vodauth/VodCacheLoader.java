/*
 * Downloads a remote video into a local file in fixed-size chunks so playback can start before the
 * whole file arrives. start sets up two thread pools and runs PrepareCacheTask, which reads the
 * content length, sizes the chunks, preallocates vod_cache.mp4 and queues RangeDownloadTask jobs.
 * Each job fetches one byte range and writes it at its own offset, recording progress in the
 * shared chunkStates array. Once the first and last ten chunks are cached, or the file's index
 * sits at its start, the activity plays from the file while the remaining chunks keep downloading.
 * When caching cannot be used, the activity plays the original URL instead; stop cancels all work
 * and deletes the file.
 */
package com.jaltavan.vodauth;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Toast;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.iptv.model.HostCert;
import app.ui.FileMediaDataSource;

public class VodCacheLoader{

	Context context;
	PlayActivity activity;
	long contentLength=0;
	/**
	 * Default is 2 MiB (2097152 bytes); PrepareCacheTask shrinks it to contentLength/20 for files
	 * under 40 MiB.
	 */
	long chunkSize= 2048*1024;
	/**
	 * Byte offset of each chunk, chunkSize*i.
	 */
	long[] chunkOffsets;
	// per chunk: 0 = pending, 1 = downloading, 2 = cached
	int[] chunkStates;
	/**
	 * Ceiling of contentLength/chunkSize, at least 20 whenever the cache is enabled.
	 */
	int chunkCount;
	/**
	 * Index of the first uncached chunk at or after the seek window, so everything before it
	 * counts as ready.
	 */
	int readyChunks;
	PrepareCacheTask prepareTask;
	ThreadPoolExecutor downloadPool;
	ThreadPoolExecutor prepareExecutor;
	String url="";
	String cacheDir;
	String source;
	String title;
	RandomAccessFile cacheFile;
	/**
	 * Chunk index of the last seek minus 10; the download loop adds 10 back to find where to
	 * resume.
	 */
	int seekChunkOffset=0;
	/**
	 * Set once the seek window reaches the end, which stops further setRange updates.
	 */
	boolean bufferDone=false;
	ArrayList<RangeDownloadTask> chunkTasks=new ArrayList<RangeDownloadTask>();
	int progressPercent=0;
	/**
	 * True when the length is unknown or tiny, space is short, or the file cannot be made.
	 */
	boolean cacheDisabled=false;
	/**
	 * When set, requests use an SSL context and host name verifier that accept any certificate and
	 * host.
	 */
	boolean trustAllCerts=false;
	
	public long getBufferedBytes()
	{
		// Counts each ready chunk at full chunkSize, the shorter last chunk included: 5 chunks of
		// 2097152 give 10485760.
		return readyChunks*chunkSize;
	}
	
	public int getProgress()
	{
		// Checked before the division, so an empty chunk list (0 of 0) returns 100 instead of
		// dividing by zero; otherwise 7 of 50 gives 14.
		if(chunkCount==readyChunks) return 100;
		
		if(cacheDisabled) return 100;
		
		return readyChunks*100/chunkCount;
	}
	
	public boolean isChunkCached(long offset)
	{
		// Offset 5000000 with 2 MiB chunks maps to chunk 2; chunkStates must already be built by
		// PrepareCacheTask.
		int readIdx=(int) (offset/chunkSize);
		
		if(chunkStates[readIdx]==2) return true; 
				else return false;
	}
	
	public boolean isBufferDone()	{return bufferDone;}
	
	public void seek(long pos)
	{
		Math.abs(getBufferedBytes()-pos);
		// Position 52428800 with 2 MiB chunks is chunk 25, stored as 15; positions in the first
		// ten chunks give a negative value, so the scan restarts at chunk 0 or later.
		seekChunkOffset=(int) (pos/chunkSize)-10;
	}
	
	/**
	 * Fetches one chunk by HTTP Range request and stores it in the cache file, leaving its state
	 * at 2 on success or 0 on failure.
	 */
	class RangeDownloadTask extends AsyncTask<Integer, Void, String>
	{
		int chunkIndex=-1;
        
		@Override		
		protected String doInBackground(Integer... params)
		{
			// Create a trust manager that does not validate certificate chains
	        final TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager()
	        {
	                public java.security.cert.X509Certificate[] getAcceptedIssuers() 
	                {
	                        return null;
	                }
	                public void checkClientTrusted(X509Certificate[] certs, String authType)
	                {
	                        
	                }
	                public void checkServerTrusted(X509Certificate[] certs, String authType) 
	                {
	                        
	                }
	        }};
	        // Install the all-trusting trust manager
	        SSLContext sc = null;
			try {
				sc = SSLContext.getInstance("SSL");
			} catch (NoSuchAlgorithmException e1) {
			}
	        try {
				sc.init(null, trustManagers, new java.security.SecureRandom());
			} catch (KeyManagementException e1) {
			}
	        // Create all-trusting host name verifier
	        HostnameVerifier allHostsValid = new HostnameVerifier()
	        {
	                public boolean verify(String hostname, SSLSession session)
	                {
	                        return true;
	                }
	        };
	        
	        chunkIndex=params[0];
	        

			long downloadSize=chunkSize;
			// Only the last chunk can be short: 10000000 bytes in 2097152-byte chunks gives 5
			// chunks, the last 1611392 bytes long.
			if(chunkIndex==(chunkCount-1) && (contentLength%chunkSize)!=0) downloadSize=contentLength%chunkSize;
			long startLocation=chunkIndex*chunkSize;
			String downloadUrl=url;
			
			HttpsURLConnection connection = null;
			try {
				connection = (HttpsURLConnection) new URL(downloadUrl).openConnection();
				connection.setConnectTimeout(AuthManager.writeTimeoutMs);
                connection.setReadTimeout(AuthManager.idleTimeoutMs);
				// Range ends are inclusive, so chunk 2 of 2 MiB requests bytes=4194304-6291455.
				String range="bytes="+startLocation+"-"+(startLocation+downloadSize-1);
		         connection.setRequestProperty("Range",range);
		         
		  	   if (trustAllCerts)
		  	   {
		           connection.setSSLSocketFactory(sc.getSocketFactory());
		           connection.setHostnameVerifier(allHostsValid);
		  	   }
		  	   HostCert hostCert=activity.playerState.findHostCert(downloadUrl);
		  	   // A per-host certificate replaces the socket factory set just above, while the host
		  	   // name verifier set there stays.
		  	   if (hostCert!=null) connection.setSSLSocketFactory(hostCert.getSslContext().getSocketFactory());
		  	         
				connection.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
				
				long downloadStartTime=SystemClock.elapsedRealtime();
				int code=connection.getResponseCode();
				// Only 206 Partial Content is accepted; any other code resets the chunk to pending
				// so the scheduler queues it again.
				if (code == 206) {
					int reads=0;
					byte[] buffer = new byte[1024*500];
					ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
					InputStream is = new BufferedInputStream(connection.getInputStream());
					boolean cancelled=false;
					// The whole chunk is buffered in memory, and cancellation is checked after
					// each read so a stopped task leaves early.
					while((reads=is.read(buffer))!=-1 && (!cancelled))
					{
						outBuffer.write(buffer,0,reads);
						cancelled=isCancelled();
							
					}
					if(!cancelled)
					{
						// Locking cacheFile keeps the seek and write of concurrent tasks from
						// sharing the file pointer, and syncing before setting state 2 means a
						// chunk is marked cached only after its bytes reach the file.
						synchronized(cacheFile)
						{
							cacheFile.seek(startLocation);
							cacheFile.write(outBuffer.toByteArray(),0,outBuffer.size());
							FileDescriptor fd=cacheFile.getFD();
							fd.sync();
							chunkStates[chunkIndex]=2;
						}
					}
					outBuffer.reset();
					outBuffer.close();
					is.close();
				}
				else chunkStates[chunkIndex]=0;
				long downloadEndTime=SystemClock.elapsedRealtime();
				connection.disconnect();
			} catch (Exception e) {
				// Any network or file error returns the chunk to pending for a retry.
				chunkStates[chunkIndex]=0;
			} finally {
				if(connection!=null) connection.disconnect();
			}

			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	/**
	 * Sizes the cache, downloads the head and tail chunks, starts playback, then fills the
	 * remaining chunks until all are cached or the task is cancelled.
	 */
	class PrepareCacheTask extends AsyncTask<String, Void, String>
    {
        
		@Override		
		protected String doInBackground(String... params)
		{
			// Create a trust manager that does not validate certificate chains
	        final TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager()
	        {
	                public java.security.cert.X509Certificate[] getAcceptedIssuers() 
	                {
	                        return null;
	                }
	                public void checkClientTrusted(X509Certificate[] certs, String authType)
	                {
	                        
	                }
	                public void checkServerTrusted(X509Certificate[] certs, String authType) 
	                {
	                        
	                }
	        }};
	        // Install the all-trusting trust manager
	        SSLContext sc = null;
			try {
				sc = SSLContext.getInstance("SSL");
			} catch (NoSuchAlgorithmException e1) {
			}
	        try {
				sc.init(null, trustManagers, new java.security.SecureRandom());
			} catch (KeyManagementException e1) {
			}
	        // Create all-trusting host name verifier
	        HostnameVerifier allHostsValid = new HostnameVerifier()
	        {
	                public boolean verify(String hostname, SSLSession session)
	                {
	                        return true;
	                }
	        };
	        
			contentLength=0;
			progressPercent=0;
			HttpsURLConnection connection = null;
			try {
				connection = (HttpsURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(AuthManager.writeTimeoutMs);
                connection.setReadTimeout(AuthManager.idleTimeoutMs);
				connection.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
				
				  	   if (trustAllCerts)
				  	   {
				           connection.setSSLSocketFactory(sc.getSocketFactory());
				           connection.setHostnameVerifier(allHostsValid);
				  	   }
				  	   HostCert hostCert=activity.playerState.findHostCert(url);
				  	   if (hostCert!=null) connection.setSSLSocketFactory(hostCert.getSslContext().getSocketFactory());
				
				int code=connection.getResponseCode();				
				// Only a 200 response supplies a length; any other outcome leaves it at 0, which
				// disables the cache below.
				if (code == 200)
				{
					// The long form from API 24 reads lengths over 2 GB; older versions get the
					// int value.
					if(Build.VERSION.SDK_INT>=24)
						contentLength = connection.getContentLengthLong();
					else
						contentLength = connection.getContentLength();
				}
				connection.disconnect();
			} catch (Exception e) {
			}

			// An unknown length is reported as -1.
			if(contentLength<0) contentLength=0;
			
			cacheDisabled=false;
			// A 31457280-byte file gets 1572864-byte chunks, giving 20 or 21 chunks so the head
			// and tail loops below have ten chunks each; under 20 bytes the size becomes 0 and
			// caching is disabled.
			if(contentLength<(chunkSize*20)) { chunkSize=contentLength/20; if(chunkSize==0) cacheDisabled=true;} 
			
			long freeTmp=0;
			File cacheDirFile=new File(cacheDir);
			if(cacheDirFile.isDirectory())
			{
				StatFs stat = new StatFs(cacheDir);
				if(Build.VERSION.SDK_INT>=18)
				{
					long blockSize=stat.getBlockSizeLong();
					long blocks = stat.getFreeBlocksLong();
					// Keeps 200 MiB of free space in reserve, clamped at 0; a missing directory
					// leaves freeTmp at 0, so any positive length disables the cache.
					freeTmp=blockSize*blocks-200*1024*1024;
					if(freeTmp<0) freeTmp=0;
				}
				else
				{
					long blockSize=stat.getBlockSize();
					long blocks = stat.getFreeBlocks();
					freeTmp=blockSize*blocks-200*1024*1024;
					if(freeTmp<0) freeTmp=0;
				}
			}
			if(contentLength>freeTmp)
			{
				cacheDisabled=true;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast noMem=Toast.makeText(activity, context.getString(R.string.need_more_for_cache)+"...", Toast.LENGTH_LONG);
						noMem.setGravity(Gravity.CENTER, 0, 0);
						noMem.show();
					}
				});
			}
			
			// A cache file that cannot be made or sized disables the cache like too little space.
			if(!cacheDisabled) try {
				cacheFile=new RandomAccessFile(cacheDir+"/vod_cache.mp4","rw");
				// Preallocating the full length lets chunks be written at any offset in any order.
				cacheFile.setLength(contentLength);
			} catch (Exception e) {
				cacheDisabled=true;
			}

			// Without a cache the activity plays the original URL directly and no chunks are
			// fetched.
			if(cacheDisabled)
			{
				activity.playerState.setConnectionState(1);
				activity.runOnUiThread(new Runnable() {
							
					@Override
					public void run() {
						activity.playUrl(url, title, source);
					}
				});
				return null;
			}
			
			chunkCount=(int) (contentLength/chunkSize);
			if((contentLength%chunkSize)!=0) chunkCount++;
			
			chunkOffsets=new long[chunkCount];
			chunkStates=new int[chunkCount];
			for(int i=0; i<chunkOffsets.length; i++)
			{
				chunkOffsets[i]=chunkSize*i;
				chunkStates[i]=0;
			}
			
			// Marking a chunk 1 before submitting keeps the refill loops from queuing it twice.
			for(int i=0; i<10; i++)
			{
				chunkStates[i]=1;
				RangeDownloadTask chunkTask=new RangeDownloadTask();
				chunkTask.executeOnExecutor(downloadPool, (Integer)i);
				chunkTasks.add(chunkTask);

			}
			
			boolean cancelled=false;
			int headerChunk=-1;
			// Polls every 500 ms until the first and last ten chunks are cached, or the first ten
			// are cached and the header shows the index at the front.
			while(!(cancelled=isCancelled()))
			{
				int readBlocks=0;
				for(int i=0; i<10; i++) if(chunkStates[i]==2) readBlocks++;
				boolean headerDone=(readBlocks==10);
				
				int endBlocks=0;
				// With at least 20 chunks the last ten never overlap the first ten or reach a
				// negative index.
				int endIdx=chunkCount-1;
				for(int i=0; i<10; i++)
				{
					if(chunkStates[endIdx]==2) endBlocks++;
					endIdx--;
				}
				boolean endDone=(endBlocks==10);
				
				// Each of the 20 head and tail chunks is worth 5%, so 10 head and 4 tail chunks
				// show 70%.
				progressPercent=((readBlocks+endBlocks)*100)/20;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run () {
						if(activity.loadingDialog.isShowing()) activity.loadingDialog.setMessage(activity.getString(R.string.preparing)+" "+progressPercent+"%");
					}
				});
				if(headerDone && endDone) break;

				// Runs once chunk 0 is cached; an exception leaves headerChunk at -1 so the check
				// repeats on the next pass.
				if(chunkStates[0]==2 && headerChunk==-1) 
				{
					try {
						// Chunk sizes above 64 keep all 64 probed bytes inside the cached first
						// chunk.
						if(chunkSize>64)
						{
							byte[] buffer=new byte[64];
							FileInputStream inStream=new FileInputStream(cacheDir+"/vod_cache.mp4");
							inStream.read(buffer, 0, 64);
							inStream.close();
							String header=new String(buffer);
							// Both box names in the first 64 bytes mean the index is at the start,
							// so tail chunks are no longer needed.
							if(header.contains("ftyp")&&header.contains("moov"))
							{
								headerChunk=1;
							}
							else
							{
								headerChunk=0;
							}
						}
						else
						{
							headerChunk=0;
						}
					} catch (Exception e) {						
					}
				}
				if(headerDone && headerChunk==1) break;
			
				// Queues at most one head chunk per pass, the lowest pending index, which picks up
				// chunks reset after a failure.
				if(downloadPool.getActiveCount()<10)
				{
					for(int i=0; i<10; i++)
					{
						if(chunkStates[i]==0)
						{
							chunkStates[i]=1;
							try {
								RangeDownloadTask chunkTask=new RangeDownloadTask();
								chunkTask.executeOnExecutor(downloadPool, (Integer)i);
								chunkTasks.add(chunkTask);
								break;
							} catch (Exception e) {
								break;
							}
						}
					}
				}
				
				if(headerChunk!=1)
				{
				if(downloadPool.getActiveCount()<10)
				{
					// Scans backwards from the last chunk and queues at most one pending tail
					// chunk per pass, skipped once the index is known to be at the front.
					int heIdx=chunkCount-1;
					for(int i=0; i<10; i++)
					{
						if(chunkStates[heIdx]==0)
						{
							chunkStates[heIdx]=1;
							try {
								RangeDownloadTask chunkTask=new RangeDownloadTask();
								chunkTask.executeOnExecutor(downloadPool, (Integer)heIdx);
								chunkTasks.add(chunkTask);
								break;
							} catch (Exception e) {
								break;
							}
						}
						heIdx--;
					}
				}
				}
				
				try{Thread.sleep(500);} catch(Exception e){}
			}

			if(!isCancelled())
			{
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						MediaExtractor extractor=new MediaExtractor();
						try
						{
							byte[] buffer=new byte[16];
							FileInputStream inStream=new FileInputStream(cacheDir+"/vod_cache.mp4");
							inStream.read(buffer, 0, 16);
							inStream.close();
							String header=new String(buffer);
							// Only files whose first 16 bytes carry one of these ftyp brands are
							// probed with MediaExtractor.
							if(header.contains("ftypavc1")||header.contains("ftypisom")||header.contains("ftypiso2")||header.contains("ftypmp41")||header.contains("ftypmp42")||header.contains("ftypM4V ")||header.contains("ftypM4VP")||header.contains("ftypM4VH"))
							{
								extractor.setDataSource(cacheDir+"/vod_cache.mp4");
								int trackCount = extractor.getTrackCount();
						        for (int i = 0; i < trackCount; i++) 
						        {
						            MediaFormat format = extractor.getTrackFormat(i);
						            String mime;
						            if (format.containsKey(MediaFormat.KEY_MIME))
						            {
						            	mime = format.getString(MediaFormat.KEY_MIME);
						            	if (mime.contains("audio"))
						            	{
					            		int channelCount=format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					            		mime = format.getString(MediaFormat.KEY_MIME);
					            		if(channelCount!=2)
					            		{
					            			// An AAC audio track with a channel count other than 2
					            			// sets sslReady.
					            			if(mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) activity.playerState.sslReady=true;
					            		}
						            	}
						            	else if(mime.contains("video"))
						            	{
						            		
						            	}
						            }
						        }
							}
						} catch (Exception e) {
							
						}
						finally
						{
							extractor.release();
						}
						if(activity.playerState.sharedPrefs.getBoolean("local_buffer_enhanced",false)) activity.playerState.sslReady=true;
						// With sslReady the activity plays through a FileMediaDataSource over the
						// cache file; otherwise it plays the file path.
						if(activity.playerState.sslReady)
						{
							activity.localStreamServer=new FileMediaDataSource(context, cacheDir+"/vod_cache.mp4", contentLength);
							activity.playLocal(activity.localStreamServer,title, source);
						}
						else
						{
							String localFilePath=cacheDir+"/vod_cache.mp4";
							activity.playUrl(localFilePath,title, source);
						}
					}
				});
			}
			
			// Keeps queuing chunks after playback starts, one per pass, and tracks how far the
			// cached run reaches.
			while(!(cancelled=isCancelled()))
			{
				if(downloadPool.getActiveCount()<10)
				{
					// Starts at the seek position; with no seek, seekChunkOffset is 0 so the scan
					// begins at chunk 10, just past the head chunks.
					for(int i=seekChunkOffset+10; i<chunkCount; i++)
					{
						if(chunkStates[i]==0)
						{
							chunkStates[i]=1;
							try {
								RangeDownloadTask chunkTask=new RangeDownloadTask();
								chunkTask.executeOnExecutor(downloadPool, (Integer)i);
								chunkTasks.add(chunkTask);
								break;
							} catch (Exception e) {
								break;
							}
						}
					}					
				}
				
				// first chunk past the seek window that is not cached yet
				int readyIdx=seekChunkOffset+10;
				while(readyIdx<chunkCount && chunkStates[readyIdx]==2) readyIdx++;
				// With offset 0 and chunks 10 to 14 cached but 15 not, readyChunks is 15.
				readyChunks=readyIdx;
				if(!bufferDone)
				{
					if(readyChunks==(chunkCount))
						activity.playerState.setRange(1000, 0);
					else
						activity.playerState.setRange((readyChunks*1000)/(chunkCount), 0);
				}
				
				// After a seek, reaching the end resets the window to 0 so chunks skipped before
				// the seek point are fetched next.
				if(readyChunks==chunkCount && seekChunkOffset!=0)
				{
					seekChunkOffset=0;
					bufferDone=true;
				}
				
				// prepare done check
				int readBlocks=0;
				// The loop ends only when every chunk is cached or the task is cancelled.
				for(int i=0; i<chunkCount; i++) if(chunkStates[i]==2) readBlocks++;
				boolean allDone=(readBlocks==chunkCount);
				if(allDone) break;
				try{Thread.sleep(500);} catch(Exception e){}
			}

			return null;
		}
	}
	
	VodCacheLoader     (Context context){
		this.context=context;
		// The context must be a PlayActivity or this cast throws.
		activity=(PlayActivity)context;
	}
    public void start          (String url, String cacheDir, String title, String source){
    	this.url=url;
    	this.cacheDir=cacheDir;
    	this.title=title;
    	this.source=source;
    	
    	readyChunks=0;
    	
    	File CacheDirFile=new File(cacheDir);
    	// Removes a plain file occupying the cache path so a directory can be created there.
    	if(!CacheDirFile.isDirectory()) CacheDirFile.delete();
    	if(!cacheDir.startsWith("/sdcard/") && !cacheDir.startsWith("/storage/emulated/")) 
    	{
    		// Directories outside these storage roots are not created; a missing one is reported
    		// as 20001 through onProgress.
    		if(!CacheDirFile.exists()) activity.playerState.onProgress(20001);
    	}
    	else
    	{
    		if(!CacheDirFile.exists()) CacheDirFile.mkdir();
    	}
    	
    	ThreadFactory threadFactoryDefault = new ThreadFactory() {  
    	    public Thread newThread(Runnable r)  
    	    {  
    	        Thread t = new Thread(r);  
    	        t.setPriority(Thread.NORM_PRIORITY);  
    	        return t;  
    	    }  
    	}; 
    	
		int MAXIMUM_POOL_SIZE=30;
		// With an unbounded queue the pool never grows past its 10 core threads and extra tasks
		// wait, which is what the getActiveCount()<10 checks measure.
		downloadPool=new ThreadPoolExecutor(10,MAXIMUM_POOL_SIZE,60,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>(),threadFactoryDefault);
		
		ThreadFactory threadFactoryPrepare = new ThreadFactory() {  
	    	    public Thread newThread(Runnable r)  
	    	    {  
	    	        Thread t = new Thread(r);  
	    	        t.setPriority(Thread.NORM_PRIORITY);  
	    	        return t;  
	    	    }  
	    	}; 
		// One thread with a one-slot queue runs the prepare task.
		prepareExecutor=new ThreadPoolExecutor(1,1,10,TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(1),threadFactoryPrepare);

    	prepareTask=new PrepareCacheTask();
		prepareTask.executeOnExecutor(prepareExecutor,this.url);
    }
    public void stop            (){
    	if(prepareTask!=null)
    	{
    		// The prepare task is cancelled first so it stops queuing new chunks before the chunk
    		// tasks are cancelled.
    		prepareTask.cancel(true);
    		prepareTask=null;
    	}
    	if(chunkTasks!=null)
    	{
			for(int i=0; i<chunkTasks.size(); i++)
			{
				chunkTasks.get(i).cancel(true);
			}
			chunkTasks.clear();
    	}
    	if(prepareExecutor!=null)
    	{
    		prepareExecutor.shutdown();
    		prepareExecutor.purge();
    		prepareExecutor=null;
    	}
    	if(downloadPool!=null)
    	{
    		// shutdownNow interrupts running downloads and drops queued ones.
    		downloadPool.shutdownNow();
    		downloadPool.purge();
    		downloadPool=null;
    	}
    	if(cacheFile!=null)
    	{
    		try {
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
    	readyChunks=0;
    }
}
