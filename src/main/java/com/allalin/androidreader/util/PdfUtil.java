/*
 * Opens a PDF link from reader content by one of three routes: a cached or packaged file in
 * magazine apps, the raw link in other apps when it is not a web URL, or a cached or downloaded
 * copy for web URLs. Downloads run through DownloadPdfTask, whose running-task check keeps a link
 * from being fetched twice or opened while its file is still being written.
 */
package com.allalin.androidreader.util;

import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.TwixlElement;
import com.allalin.androidreader.tasks.DownloadPdfTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.commons.io.FilenameUtils;

public class PdfUtil {

  public static void handlePdf(TwixlReaderAndroidActivity mContext, String url) {
    TMLog.ed(PdfUtil.class, "handlePdf");
     URI uri = TwixlElement.isValidWebUrl(url) ? URI.create(url) : null;
    // The URI is only parsed once the link is a valid web URL, and getScheme may be null for
    // relative URLs.
    if (uri == null || "file".equalsIgnoreCase(uri.getScheme())) {
      // Not a valid url, try to open locally
      if(ReaderApplication.appType == Publication.Type.magazine){//In magazine we could have a PDF in the apk file
        // The cache is keyed by the link's file name alone, so links with the same name share one
        // copy.
        File pdfFile = FileLocator.getpathForPdf(FilenameUtils.getName(url));
        if(pdfFile.exists()){
          ActivityLauncher.launchPdfViewer(mContext, pdfFile);
        }else{
          FileLocator.getPdfPath().mkdirs();
          AssetManager assetManager = mContext.getAssets();
          
          try {
            String pdfInApk = url.replace("webresource://", "WebResources/").replace("file:///android_asset/magazine/", "");
            InputStream in = assetManager.open("magazine/"+pdfInApk);
            OutputStream out = new FileOutputStream(pdfFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
              out.write(buffer, 0, read);
            }
            ActivityLauncher.launchPdfViewer(mContext, pdfFile);
          } catch (Exception e) {
                // A missing asset or write error is only logged, and no viewer opens.
                Log.e("tag", e.getMessage());
          }
        }
      } else {// Open the PDF directly from its url
        ActivityLauncher.launchPdfViewer(mContext, url);
      }
    } else {
      File pdfFile = FileLocator.getpathForPdf(FilenameUtils.getName(url));
      boolean downloadTaskBusy = DownloadPdfTask.tasksRunning(url);
      // A file that exists while its download still runs may be incomplete, so it is opened only
      // when no task is busy.
      if (pdfFile.exists() && !downloadTaskBusy) {
        ActivityLauncher.launchPdfViewer(mContext, pdfFile);
      } else if ( downloadTaskBusy ) {
        Toast.makeText(mContext, mContext.getString(R.string.pdfDownloadBusy), Toast.LENGTH_SHORT).show();
      } else {
        // Shows progress before the pooled download starts.
        mContext.launchBarDialog();
        DownloadPdfTask downloadPdfTask = new DownloadPdfTask(mContext, url);
        downloadPdfTask.executeToPool();
        Toast.makeText(mContext, mContext.getString(R.string.pdfDownloadStarted), Toast.LENGTH_SHORT).show();
      }
    }
  }
}
