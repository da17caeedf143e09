/*
 * Extracts a zip file into a destination folder on a background thread using TwixlZip. Progress
 * shows in a system notification and, when the views exist, in the LandingActivity's progress bar
 * and text. unzip starts an inner AsyncTask: onPreExecute looks up the views and posts the
 * notification, doInBackground opens and extracts the archive and reports percentages through
 * publishProgress, and onPostExecute marks this Observable changed and notifies observers with the
 * Boolean result. The notification builder and manager are fields of the outer class, shared by
 * all of these steps.
 */
package com.allalin.androidreader.tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.allalin.androidreader.LandingActivity;
import com.allalin.androidreader.R;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.kits.TwixlZip;
import com.allalin.androidreader.kits.TwixlZipProgress;

import java.io.File;
import java.util.Observable;

import org.apache.commons.io.FileUtils;

public class UnzipTask extends Observable
{
	/**
	 * The native library is loaded once, when the class is first used, before any zip work runs.
	 */
	static
    {
        System.loadLibrary("chilkat");
    }
	
	private File mFilePath;
    private File mDestinationPath;
    private String mFileName;
    Context mContext;
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;
    private LandingActivity activity = null; 
	
    /**
     * Every notify and the final cancel use this one id, so each update replaces the same
     * notification.
     */
    int notification_id = 789456;
    
	public UnzipTask(String fileName, File filePath, File destinationPath, LandingActivity act)
    {
		mFileName = fileName;
        mFilePath = filePath;
        mDestinationPath = destinationPath;
        activity = act;
        mContext = act.getApplicationContext();
    }

	/**
	 * Starts extracting the file into the destination path in the background.
	 */
	public void unzip()
    {
		TMLog.ed(getClass(), "unzip");
		// The archive is mFileName inside mFilePath; it and the destination reach doInBackground
		// as params[0] and params[1].
		File file = new File(mFilePath, mFileName);
        new UnZipTask().execute(file, mDestinationPath);
    }
    
	
    private class UnZipTask extends AsyncTask<File, Integer, Boolean>
    {
    	ProgressBar progressbar;
    	TextView tvProgress;
    	
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute()
        {
            TMLog.i(getClass(), "Extracting obb file: " + mFileName);
        	TMLog.i(getClass(), "          File path: " + mFilePath);
        	TMLog.i(getClass(), "   Destination path: " + mDestinationPath);
        	  
        	
        	// Without an activity the views stay null, and only the notification shows progress.
        	if (activity != null)
        	{
        		progressbar = (ProgressBar) activity.findViewById(R.id.copybar);
        		tvProgress = (TextView) activity.findViewById(R.id.tvProgress);
        	}
        	
        	createNotification();
        }

		private void createNotification()
		{
			TMLog.ed(getClass(), "createNotification");
			// The builder and manager are kept in outer fields so that doInBackground and
			// onProgressUpdate update this same notification.
			mBuilder = new NotificationCompat.Builder(mContext);
        	Intent notificationIntent = new Intent();
        	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        	mBuilder.setContentIntent(contentIntent);
        	mNotificationManager =(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        	mBuilder.setContentTitle("Unzipping the publication");
        	mBuilder.setContentText("Copying the content to the SD Card");
        	
        	int mIcon = R.drawable.app_icon;
        	mBuilder.setSmallIcon(mIcon);
        	        	
        	mNotificationManager.notify(notification_id, mBuilder.build());
		}

		@Override
        protected Boolean doInBackground(File... params)
        {
            boolean isSuccess = false;
            
            File file = params[0];
            File dstFolder = params[1];
            
            // The finishfile marks an extraction in progress: it is created before extracting and
            // deleted on every exit path after it is created.
            File finishFile= new File(dstFolder, "finishfile");
            
            try
            {
            	TMLog.i(getClass(), "Unzipping: " + file);
                
            	if (!dstFolder.exists())
                    dstFolder.mkdirs();

                TwixlZip zip = new TwixlZip();
                
                // Create a finishfile first, so if the extracting fails, the finish file will be removed too
                finishFile.createNewFile();
               
                // For a 5 MB archive, byteCountToDisplaySize gives a title such as "Extracting
                // Publication... (5 MB)".
                final String texttoset = "Extracting Publication... (" + FileUtils.byteCountToDisplaySize(file.length()) + ")";
                mBuilder.setContentTitle(texttoset); 
                if (tvProgress != null)
                {
                	// doInBackground runs off the UI thread, so the text view is updated through a
                	// handler on the main looper.
                	new Handler(Looper.getMainLooper()).post(new Runnable() 
                	{
                	    @Override
                	    public void run() 
                	    {
                	    	tvProgress.setText(texttoset);
                	    }
               	});
                }
                
    	        
                // Open the ZIP file to see if it exists and is a valid zip
                isSuccess = zip.OpenZip(file.getAbsolutePath());
                // A missing or invalid archive returns false before any extraction, after removing
                // the marker.
                if (!isSuccess)
                {
                	TMLog.i(UnzipTask.class, zip.lastErrorText());
                	finishFile.delete();
                	return isSuccess;
                }
                
                // TwixlZip reports each percentage here, and it is passed on to onProgressUpdate
                // through publishProgress.
                TwixlZipProgress percentDone = new TwixlZipProgress() 
                {
      			    @Override
          		    public boolean PercentDone(int pctDone)
      			    {
      			      publishProgress(pctDone);
      			      return false; // return false to continue unzipping, or true to abort unzipping
      			    }
      			     
                };
                
                zip.put_EventCallbackObject(percentDone);
                
                // A failed extraction returns false, even when it throws no exception.
                isSuccess = zip.Unzip(dstFolder.getAbsolutePath()) >= 0;
                    
                zip.CloseZip();
                
                finishFile.delete();
                
                // Reached after Unzip whatever its result, so the notification is removed in both
                // cases.
                clearNotifications();
            } 
            catch (Exception e)
            {
            	TMLog.e(getClass(), "Error while extracting file " + file + ": " + e);
                if (finishFile.exists())
                	finishFile.delete();
                
                return false;
            }
            return isSuccess;
        }

		private void clearNotifications() 
		{
			TMLog.ed(getClass(), "clearNotifications");
			// The final title is posted with the progress bar removed (setProgress 0, 0), and then
			// the notification is cancelled at once.
			if (mBuilder != null && mNotificationManager != null)
			{
				mBuilder.setContentTitle("Publication unzipping done.");
				mBuilder.setProgress( 0, 0, false );
            	mNotificationManager.notify(notification_id, mBuilder.build());
            	mNotificationManager.cancel(notification_id);
			}
		}
        
        @Override
        protected void onProgressUpdate(Integer... values)
        {
        	RelativeLayout layout = null;
        	if (activity != null)
        	{
        		layout = (RelativeLayout) activity.findViewById(R.id.rlCopyLayout);
        	}
        	
        	if ( mBuilder != null )
        	{
        		// Percent values run from 0 to 100, matching the maximum set here.
        		mBuilder.setProgress( 100, values[0], false );
        		mNotificationManager.notify(notification_id, mBuilder.build());
        	}
    		if (progressbar != null  )
    		{
    			// The progress bar is looked up again inside rlCopyLayout. This happens only when
    			// onPreExecute found a non-null bar, which requires an activity.
    			progressbar = (ProgressBar) layout.findViewById(R.id.copybar);
    			progressbar.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccess)
        {
    		// Let observers know unzipping is done
        	UnzipTask.this.setChanged();
        	// Observers get the success flag as the argument, so they can tell success from failure.
        	UnzipTask.this.notifyObservers(isSuccess);
        }
    }
}
