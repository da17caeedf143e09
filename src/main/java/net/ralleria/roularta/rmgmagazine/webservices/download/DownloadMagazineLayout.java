/*
 * Downloads one publication for the magazine reader, then extracts its encrypted zips with the
 * publication's password and merges the extracted PDFs into pdfmerged.pdf. Each stage ends by
 * writing a marker file (.end_download.txt, .end_extraction.txt, .end_fusion.txt) in the
 * publication's magazine folder, so a later run skips stages that are already done. run calls
 * setupDownload and then onFinish. Cancels are requested through the static
 * listOfPublicationToCancel and consumed by cancel(). onCancel deletes the folder at once and, a
 * second later on the main thread, clears the pool entry and the progress display.
 */
package net.ralleria.roularta.rmgmagazine.webservices.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.squareup.picasso.Picasso;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.executors.DownloadThreadPoolController;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.utils.CustomTwixlPdfMerger;
import net.ralleria.roularta.rmgmagazine.utils.ExtractZipContent;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebserviceMess;

public class DownloadMagazineLayout extends DownloadGlobal {

	/**
	 * Keys waiting to be cancelled. cancel() removes a key when it finds it, so each request is
	 * acted on once.
	 */
	protected static ArrayList<String> listOfPublicationToCancel = new ArrayList<String>();
	
	private PublicationDate publicationDate;
	private Publication publication;
	private Context context;
	/**
	 * The 1-based number of the zip being downloaded, used to scale per-file progress into overall
	 * progress.
	 */
	private int currentZip = 0;
	/**
	 * Set by a cancel or a failed extraction so that launchReader does not open deleted content.
	 */
	private boolean downloadFailed = false;

	public DownloadMagazineLayout(PublicationDate publicationDate, Publication publication, Context context) {
		this.publicationDate = publicationDate;
		this.publication = publication;
		this.context = context;
	}

	@Override
	public void run() {
		setupDownload(publication , context);
		onFinish(publicationDate, publication , context);
	}

	public static void addPublicationToListOfPublicationToCancel(String publicationKey) {
		if(!listOfPublicationToCancel.contains(publicationKey)) {
			listOfPublicationToCancel.add(publicationKey);
		}
	}

	public static boolean isThereCurrentDownloadOfPublication(String publicationKey) {
		return isThereCurrentDownloadOfPublication(Reader.MAGAZINE, publicationKey);
	}

	@Override
	public void launchReader(Context context) {
		// A cancelled or failed download has deleted its files, so no reader is opened for it.
		if (downloadFailed) {
			return;
		}
		RMGApplication.getInstance().getPDFReaderObservable().setToChanged();
		RMGApplication.getInstance().getPDFReaderObservable().notifyObservers();
    }

	@Override
	public boolean cancel(String publicationKey) {
		// Finding the key consumes the request and runs onCancel before returning true.
		if (listOfPublicationToCancel.contains(publicationKey)) {
			listOfPublicationToCancel.remove(publicationKey);
			onCancel();
			return true;
		}
		return false;
	}

	@Override
	public void notifyProgressionToObserver(int progression, Publication publication, String message, boolean overWriteMessage) {
        // Combines finished zips with the current one's percentage. With 4 zips, zip 2 at 50%
        // gives (100 + 50) / 4 = 37. A zip count of 0 divides by 1.
        int readPer = ((currentZip - 1) * 100 + progression) / (publication.getAantalTar() != 0 ? publication.getAantalTar() : 1);
		RMGApplication.PublicationItemStatusObservable.StatusPublication publicationStatus
				= new RMGApplication.PublicationItemStatusObservable.StatusPublication(readPer,
				publication.getPublicationKey(), message,
				overWriteMessage, false);
		RMGApplication.getInstance().getPublicationItemStatusObservable().setToChanged();
		RMGApplication.getInstance().getPublicationItemStatusObservable().notifyObservers(publicationStatus);
	}

	@Override
	public WebserviceMess doDownloadZipContent() {
        WebserviceMess retMess;
        listOfPublicationToCancel.add("Magazine");
		Utils.debugLog(listOfPublicationToCancel.toString());
        // mess receives progress from downZipFile, while retMess is returned. Its error code is 0
        // on success, 1 if the folder could not be created, and 2 on cancel or failed download.
        WebserviceMess mess = new WebserviceMess();
		mess.setMessId(8);
		retMess = new WebserviceMess();
		retMess.setMessId(8);
		retMess.setErrorCode(0);

		final File destination = new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash(publication.getPublicationKey()));
        // A folder without the download marker holds a partial download, so it is wiped to start
        // over.
        if(destination.exists() && !new File(destination,
				".end_download.txt").exists()) {
			Utils.deleteRecursive(destination);
		}
		destination.mkdirs();
		Utils.debugLog("destination = " + destination.getAbsolutePath());

		if(!destination.exists()) {
			retMess.setErrorCode(1);
		} else {
			// Get The Pass
			String pass = Utils.Key.getPass(publication);

			// Downloading all the zip.
			final List<String> listZipFile = new ArrayList<String>();
			if (!new File(destination,
					".end_download.txt").exists()) {
				// Zips are named 1.zip to N.zip under the publication's path, where N is
				// getAantalTar.
				for (int i = 1; i <= publication.getAantalTar(); i++) {
					if (cancel(publication.getPublicationKey())) {
						retMess.setErrorCode(2);
						onCancel();
						return retMess;
					}

					final String zip = i + ".zip";
					currentZip = i;
					String urlString = publication.getPath() + "/" + zip;
					String outputString = destination.getAbsolutePath() + "/" + zip;
					// A zip already on disk returns "", and the extraction loop later skips ""
					// entries.
					String downloadedZip = downZipFile(urlString,
							outputString, mess, publicationDate,
							publication, context, publication.getAantalTar(), false);
					listZipFile.add(downloadedZip);
					if (downloadedZip == null) {
						retMess.setErrorCode(2);
						onCancel();
						return retMess;
					}
				}
				// Metadata is saved as JSON from the PublicationDate when there is one, or else
				// from the Publication.
				if (publicationDate != null) {
					SavePublicationDate.savePublicationDateAsJson(publicationDate, context);
				} else {
					SaveExtraPublication.savePublicationAsJson(publication, context);
				}
				// The cover that the article shares attach, kept with the issue.
				File cover = new File(Constants.CACHE_FOLDER_NAME + "/covers/" + publication.getPublicationKey() + ".jpg");
				// A failure to load or write the cover is only logged and does not fail the
				// download.
				cover.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(cover)) {
					Picasso.get().load(publication.getCover()).get().compress(Bitmap.CompressFormat.JPEG, 90, out);
				} catch (IOException e) {
					Utils.errorLog("DownloadMagazineLayout", e);
				}
			} else {
				// When downloading was finished earlier, the zip path list is rebuilt from the
				// expected names so that extraction can run on them.
				for (int i = 1; i <= publication.getAantalTar(); i++) {
					final String zip = i + ".zip";
					listZipFile.add(destination.getAbsolutePath() + "/" + zip);
				}
			}

			// The marker is written first and removed again if any list entry is null.
			Utils.createEmptyFile(destination, ".end_download.txt");
			for(int j = 0; j < listZipFile.size(); j++) {
				if(listZipFile.get(j) == null) {
					File endDownload = new File(destination,
							".end_download.txt");
					Utils.deleteRecursive(endDownload);
					break;
				}
			}

			if (new File(destination,
					".end_download.txt").exists()
					&& !new File(destination,
					".end_extraction.txt").exists()) {

				// Extracting zip
				ExtractZipContent unzipCode;
				for (int i = 0; i < listZipFile.size(); i++) {
					if (listZipFile.get(i) != null && !listZipFile.get(i).equals("")) {
						File localZipFile = new File(listZipFile.get(i));

						String messageExtracti = context.getResources()
								.getString(R.string.extracting) + " " 
							+ (i + 1) + "/" + publication.getAantalTar();
						this.notifyProgressionToObserver(0, publication,
								messageExtracti,
								false);

						Utils.debugLog("extract : " + publication.getAantalTar());
						boolean unzipSuccess;
						unzipCode = new ExtractZipContent(pass, localZipFile, destination);
						Utils.debugLog("ExtractZipContent Created");
						unzipSuccess = unzipCode.doDescryptZip();
						Utils.debugLog("unzipSuccess = " + unzipSuccess);
						// A failed extraction or a cancel deletes the whole folder, markers
						// included, so the next run starts from the download stage.
						if (!unzipSuccess || this.cancel(publication.getPublicationKey())) {
							downloadFailed = true;
							Utils.deleteRecursive(destination);
							break;
						} else if ((i + 1) == publication
								.getAantalTar()) {
							Utils.createEmptyFile(destination, ".end_extraction.txt");
						}
					}
				}
			}

			if(new File(destination, ".end_download.txt").exists() &&
					new File(destination, ".end_extraction.txt").exists()
					&& !new File(destination, ".end_fusion.txt").exists()) {

				// An older merged file is deleted so the merge writes a fresh one.
				if(new File(destination, "pdfmerged.pdf").exists()) {
					new File(destination, "pdfmerged.pdf").delete();
				}
				this.notifyProgressionToObserver(0, publication,
						context.getResources().getString(R.string.initializing),
						false);

				try {
					doMerge(destination);
				} catch (IOException e) {
					Utils.debugLog("problem with opening file in pdf magazine merger");
					e.printStackTrace();
				}
			}
        }
		return retMess;
	}

	/**
	 * Merges every file in the PDF folder into pdfmerged.pdf in sorted order. Sorting File objects
	 * compares paths, so 10.pdf sorts before 2.pdf.
	 */
	private void doMerge(File dest) throws IOException {
		File endFusion = new File(dest, ".end_fusion.txt");
		if(!endFusion.exists()) {
			Log.d("PERF-DEBUG", "Starting merge at: " + System.currentTimeMillis());
			// The uppercased path gives the folder "/PDF/"; listFiles returns null if it is
			// missing, and sorting then throws NullPointerException, caught below as a failed merge.
			File pdfFiles = new File(dest, "/pdf/".toUpperCase());
			try {
				File files[] = pdfFiles.listFiles();
				Arrays.sort(files);

				CustomTwixlPdfMerger mPdfMerger;
				mPdfMerger = new CustomTwixlPdfMerger(context, Utils.Key.getPass(publication));
				for(int i=0; i<files.length; i++) {
					mPdfMerger.addFile(files[i]);
				}
				mPdfMerger.merge(new File(dest, "pdfmerged.pdf"), context);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// The fusion marker is written only after a successful merge, so a failed merge is
			// retried.
			Utils.createEmptyFile(endFusion);
			// Extracted files are removed only after the merge and its marker have succeeded.
			Utils.Publication.deleteAllFilesAfterSetupMagazine(publication);
			Log.d("PERF-DEBUG", "Merge finished at: " + System.currentTimeMillis());
		}
	}

	@Override
	public void onFinish(PublicationDate publicationDate, Publication publication, Context context) {
		// The key leaves the magazine pool before the base class tests whether the pools are
		// empty.
		removeFromPoolOfDownloadPublication(Reader.MAGAZINE, publication.getPublicationKey());
		super.onFinish(publicationDate, publication , context);
	}

	/**
	 * Runs the cancel steps in order: mark the download as failed, show the cancel message, cancel
	 * the pool runnable and delete the magazine folder. The final cleanup is posted to the main
	 * thread one second later, so the cancel message stays visible until the closing message
	 * clears it.
	 */
	public void onCancel() {
		Utils.debugLog("Cancel on Publication <" + publication.getPublicationKey() + ">");
		downloadFailed = true;

		this.notifyProgressionToObserver(0, publication ,context.getResources().getString(R.string.cancel_download), false);

		DownloadThreadPoolController.cancelRunnable(publication.getPublicationKey());

		File toDelete = new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash(publication.getPublicationKey()));
		if (toDelete.exists()) {
			Utils.deleteRecursive(toDelete);
		}

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				removeFromPoolOfDownloadPublication(Reader.MAGAZINE, publication.getPublicationKey());
				notifyProgressionToObserver(0, publication ,"", true);
				if(poolsAreEmpty()) {
					if(!RMGApplication.getInstance().deletingPublication) {
						RMGApplication.getInstance().getPublicationItemStatusObservable().deleteObservers();
					}
				}
			}
		}, 1000);

	}

}
