/*
 * Serves as the base for runnables that download one publication, and holds static per-reader
 * pools of publication keys. The pools are guarded by the class lock and show which publications
 * are downloading for the tablet or magazine reader. setupDownload notes whether either version
 * was already on disk and then runs the subclass's doDownloadZipContent, and onFinish reads that
 * note. onFinish must therefore run after setupDownload to decide whether to open the reader or
 * only close the progress display. downZipFile streams one zip to disk, reports progress and polls
 * the subclass's cancel between chunks.
 */
package net.ralleria.roularta.rmgmagazine.webservices.download;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.executors.DownloadThreadPoolController;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebserviceMess;

public abstract class DownloadGlobal implements Runnable {

	/**
	 * Shared by every download thread; changed only while holding the DownloadGlobal class lock.
	 */
	public static ArrayList<String> poolOfDownloadPublicationTablet = new ArrayList<String>();
	public static ArrayList<String> poolOfDownloadPublicationMagazine = new ArrayList<String>();

	/**
	 * Set by setupDownload and read by onFinish. It is true when a tablet or magazine copy of the
	 * publication was present before this download began.
	 */
	private boolean wasAlreadyDownloaded;

	protected static synchronized boolean poolsAreEmpty() {
		return poolOfDownloadPublicationMagazine.isEmpty() && poolOfDownloadPublicationTablet.isEmpty();
	}

	/**
	 * Any reader other than TABLET or MAGAZINE, including null, removes the key from both pools.
	 * Since add skips duplicates, a pool holds each key at most once, so a single remove clears
	 * it.
	 */
	public static synchronized void removeFromPoolOfDownloadPublication(Reader reader, String publicationKey) {
		if (reader == Reader.TABLET) {
			poolOfDownloadPublicationTablet.remove(publicationKey);
		} else if (reader == Reader.MAGAZINE) {
			poolOfDownloadPublicationMagazine.remove(publicationKey);
		} else {
			poolOfDownloadPublicationTablet.remove(publicationKey);
			poolOfDownloadPublicationMagazine.remove(publicationKey);
		}
	}

	/**
	 * Skips keys already present, so each key appears at most once per pool. Other readers add the
	 * key to both pools.
	 */
	public static synchronized void addToPoolOfDownloadPublication(Reader reader, String publicationKey) {
		if (reader == Reader.TABLET) {
			if (!poolOfDownloadPublicationTablet.contains(publicationKey)) {
				poolOfDownloadPublicationTablet.add(publicationKey);
			}
		} else if (reader == Reader.MAGAZINE) {
			if(!poolOfDownloadPublicationMagazine.contains(publicationKey)) {
				poolOfDownloadPublicationMagazine.add(publicationKey);
			}
		} else {
			if (!poolOfDownloadPublicationTablet.contains(publicationKey)) {
				poolOfDownloadPublicationTablet.add(publicationKey);
			}
			if(!poolOfDownloadPublicationMagazine.contains(publicationKey)) {
				poolOfDownloadPublicationMagazine.add(publicationKey);
			}
		}
	}

	/**
	 * For a reader other than TABLET or MAGAZINE, this is true if the key is in either pool.
	 */
	public static synchronized boolean isThereCurrentDownloadOfPublication(Reader reader, String publicationKey) {
		if (reader == Reader.TABLET) {
			return poolOfDownloadPublicationTablet.contains(publicationKey);
		} else if (reader == Reader.MAGAZINE) {
			return poolOfDownloadPublicationMagazine.contains(publicationKey);
		} else {
			return poolOfDownloadPublicationTablet.contains(publicationKey)
					|| poolOfDownloadPublicationMagazine.contains(publicationKey);
		}
	}

	public void setupDownload(Publication publication, Context context) {
		if (Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey())
				|| Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey())) {
			wasAlreadyDownloaded = true;
		} else {
			wasAlreadyDownloaded = false;
		}
		doDownloadZipContent();
	}

	public void onFinish(PublicationDate publicationDate, Publication publication, Context context) {
		// Drops the pool runnable first, then decides whether to open the reader.
		DownloadThreadPoolController.removeRunnable(publication.getPublicationKey());
		// The reader opens only while the home activity is in the foreground, and then only when
		// the download was already present, or when both pools are empty and no magazine is being
		// read. Otherwise the progress display is closed, and if no downloads remain and no
		// deletion is running, every status observer is detached.
		if (((poolsAreEmpty()
				&& !RMGApplication.getInstance().readingMagazine) || wasAlreadyDownloaded)
				&& RMGApplication.getInstance().homeActivityInForeground) {
			// The last message closes the item's progress before the reader opens.
			notifyProgressionToObserver(0, publication, "", true);
			launchReader(context);
		} else {
			notifyProgressionToObserver(0, publication, "", true);
			if(poolsAreEmpty()) {
				if(!RMGApplication.getInstance().deletingPublication) {
					RMGApplication.getInstance().getPublicationItemStatusObservable().deleteObservers();
				}
			}
		}
	}

	/**
	 * launch the reader depending on which one are in use
	 *  @param context : current context
	 *
	 */
	public abstract void launchReader(Context context);

	/**
	 * ask if the actual publication should be cancelled => true or ignored if their is no line add to the list listOfPublicationToCancel
	 * @param publicationKey : unique publication key
	 * @return see description => default : false
	 */
	public abstract boolean cancel(String publicationKey);

	/**
	 * call the notify progression
	 * @param progression : percentage of the total download
	 * @param publication : currently downloaded publication
	 * @param message : message to displayed while downloading
	 * @param overWriteMessage : optional parameter to overwrite every message
     */
	public abstract void notifyProgressionToObserver(int progression, Publication publication, String message, boolean overWriteMessage);

	public abstract WebserviceMess doDownloadZipContent();

	/**
	 * Returns "" when the zip is skipped, outputPath when it is written in full, and null on
	 * connection error, read or write error, or cancel. On null any partial file is deleted so a
	 * later attempt starts clean.
	 */
	public String downZipFile(String urlString, String outputPath, WebserviceMess mess,
							  PublicationDate publicationDate, Publication publication,
							  Context context, int nbrOfZipToDownloadForApublication,
							  boolean isDownloadingTablet
	) {
		File outputFile = new File(outputPath);
		// An existing file counts as already downloaded and returns "", not its path.
		if(outputFile.exists()) {
			return "";
		}

		File endDownloadTablet = new File(Utils.Publication.getPublicationTabletPathWithEndedSlash(publication.getPublicationKey())
				+ ".end_download.txt");
		// Each end marker skips only its own reader's downloads: the tablet marker applies when
		// isDownloadingTablet is true, and the magazine marker when it is false.
		if(endDownloadTablet.exists() && isDownloadingTablet) {
			return "";
		}

		File endDownloadMagazine = new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash(publication.getPublicationKey())
				+ ".end_download.txt");
		if(endDownloadMagazine.exists() && !isDownloadingTablet) {
			return "";
		}
		String result = outputPath;
		URL url;
		float currentPercentageOfProgression;
        // getContentLength gives -1 when the length is unknown. The ratio is then negative, the
        // step test never passes, and no progress is sent for this file.
        float totalFileSize = -1f;

        InputStream input = null;
        OutputStream output = null;

		// The length comes from the first connection, while the bytes are read through a separate
		// url.openStream request.
		try {
			url = new URL(urlString);
			URLConnection connection = url.openConnection();
			connection.connect();
			// getting file length
			totalFileSize = connection.getContentLength();
			// input stream to read file - with 16000 byte buffer
			input = new BufferedInputStream(url.openStream(), 16000);
			// Output stream to write file
			output = new FileOutputStream(outputPath);
		} catch (Exception e) {
			Utils.errorLog("Utils", e);
			// input stays null here, so the read loop is skipped and null is returned.
			result = null;
		}

		byte data[] = new byte[2048];
		float downloadedFileSize = 0;
		int count = 0, last_percentage = 0, percentage = 0;
		try {
			if (input != null) {
				while (((count = input.read(data)) != -1)) {

					// Polled before each chunk is written, so a cancel stops within one 2048-byte
					// read. cancel may also run the subclass's cancel handling.
					if (this.cancel(publication.getPublicationKey())) {
						result = null;
						break;
					}

					output.write(data, 0, count);
					downloadedFileSize += count;

					// publishing the progress....
					currentPercentageOfProgression = (downloadedFileSize
							/ totalFileSize) * 100;
					percentage = (int) currentPercentageOfProgression;
					// The notify step equals the number of zips. With 4 zips and a 1,000,000-byte
					// file, 40,960 bytes give 4.096%, which truncates to 4. Since 4 - 0 >= 4,
					// progress is sent and last_percentage becomes 4.
					if ((percentage - last_percentage) >= nbrOfZipToDownloadForApublication) {
						this.notifyProgressionToObserver(percentage, publication,
								context.getResources().getString(R.string.downloading),
								false);
						last_percentage = percentage;
						// mess is the caller's message, so the caller receives the percentage.
						mess.setData(percentage);
					}
				}
			} else {
				result = null;
			}

		} catch (Exception e) {
			Utils.errorLog("Utils", e);
			result = null;
		}
		// A failed flush or close also counts as failure, because the file on disk may be
		// incomplete.
		if (output != null) {
			try {
				output.flush();
			} catch (Exception e) {
				result = null;
			}
			try {
				output.close();
			} catch (Exception e) {
				result = null;
			}
		}
		if (input != null) {
			try {
				// Close errors on the input are ignored, since the data has already been written
				// or discarded.
				input.close();
			} catch (Exception e) {
			}
		}

		if (result == null && outputFile.exists()) {
			outputFile.delete();
		}
		return result;
	}
}
