/*
 * Static helpers used across the app: screen and unit checks, toasts, file creation and recursive
 * deletion, scaled bitmap decoding, and indexing of page images. Nested classes group the rest.
 * Key derives lowercase MD5 hex strings. Publication builds, checks and deletes the on-disk
 * folders for each publication key and reads its content.xml. Download submits layout downloads to
 * a shared thread pool. Login and Tracking read the user info held by the application instance.
 * The presence checks in Publication look for completion marker files, and Download uses them to
 * decide which layouts still need starting.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Future;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.executors.DownloadThreadPoolController;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.IssueContent;
import net.ralleria.roularta.rmgmagazine.models.PdfIndexEntry;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.tracking.FirebaseController;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadMagazineLayout;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadTabletLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.StringBuilderWriter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class Utils {

    public static final String TAG = "Utils";

    /**
     * Any orientation other than portrait counts as landscape, including an undefined one.
     */
    public static boolean isLanscape(Activity context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Delegates to showCustomToast and prints any RuntimeException instead of letting it reach the
     * caller.
     */
    public static void showToast(Context context, String string) {
        try {
            showCustomToast(context, string);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the custom toast layout, sets its text, and shows it for the long duration at the
     * bottom, centred horizontally. A RuntimeException, such as one from building a Toast on a
     * thread without a Looper, is printed and swallowed.
     */
    public static void showCustomToast(Context context, String string) {
        try {
            final View toastRoot = View.inflate(context, R.layout.custom_toast_layout, null);
            final TextView tv = (TextView) toastRoot.findViewById(R.id.toast_text);
            tv.setText(string);

            Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastRoot);
            toast.show();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * createNewFile leaves an existing file untouched. An IOException, for example from a missing
     * parent directory, is only printed.
     */
    public static void createEmptyFile(File dir, String fileName) {
        try {
            File myFile = new File(dir, fileName);
            myFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void createEmptyFile(File file) {
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the named file up in the publication's magazine layout folder. It returns null when
     * there is no external storage, when the name is empty, or when the file does not exist, so
     * callers must null-check the result.
     */
    public static File getCacheDirPublicationCover(String pubKey, String publicationCover) {
        if (Device.getSdcard() == null) {
            return null;
        }
        File file = null;
        if (!publicationCover.equals("")) {
            file = new File(Publication.getPublicationMagazinePathWithEndedSlash(pubKey), publicationCover);
        }
        if (file != null && file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Deletes depth first: children go before their directory, because File.delete does not remove
     * a non-empty directory. Failed deletes are ignored. A null listFiles result, from an
     * unreadable directory, skips the loop and only the delete is attempted.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Removes the CDATA markers wherever they occur and keeps the text between them, so
     * "<![CDATA[abc]]>" becomes "abc".
     */
    public static String removeCDATA(String s) {
        return s.replace("<![CDATA[", "").replace("]]>", "");
    }


    /**
     * Decodes in two passes. The first pass reads only the image bounds. The second decodes with a
     * power-of-two inSampleSize. A missing file returns null.
     */
    public static Bitmap decodeFile(File f, int widthRequired) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            int scale = 1;
            // Halving stops once either side would fall below widthRequired, and both sides are
            // compared against that same value. For example, 2000x1500 with widthRequired 400
            // halves once to 1000x750 (scale 2), then stops because 750/2 = 375 < 400. A
            // widthRequired of zero or less keeps scale 1 and gives a full-size decode.
            if (widthRequired > 0) {
                while (true) {
                    if (width_tmp / 2 < widthRequired || height_tmp / 2 < widthRequired)
                        break;
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }
            }
            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Divides by scaledDensity, which includes the user's font scale. For example, 30 px at
     * scaledDensity 2.0 gives 15 sp. A null px throws when it is unboxed.
     */
    public static float convertPixelsToSp(Context context, Float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    /**
     * Multiplies dp by the display density, and the cast truncates the result. At density 2.625,
     * 10 dp becomes 26.25 and then 26.
     */
    public static int convertDpToPx(int dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Builds page entries from the image file names in a folder, linked in sorted order through
     * setNext. A null, empty or missing folder gives an empty list.
     */
    public static ArrayList<PdfIndexEntry> getPdfIndexEntry(String imagesDirectory) {
        ArrayList<PdfIndexEntry> arrayList = new ArrayList<>();
        if (imagesDirectory != null && !imagesDirectory.equals("")) {
            File imagesPath = new File(imagesDirectory);
            if (!imagesPath.exists()) {
                return arrayList;
            }
            String[] files = imagesPath.list();
            // Sorting is by string, so "p_10.jpg" comes before "p_2.jpg". The list order and the
            // next links both follow this order.
            Arrays.sort(files);
            PdfIndexEntry prev = null;
            for (String fileName : files) {
                PdfIndexEntry pdfIndexEntry = new PdfIndexEntry();
                // "p_3.jpg" becomes "p_3", splits on "_" into ["p", "3"], and gets index 3. A name
                // without a numeric second part throws inside the try. That file is then left out
                // of the list and is not linked, and the next good entry links to the previous
                // good one.
                String fileNameS = fileName.replaceAll("(?i).jpg", "");
                String[] splitted = fileNameS.split("_");
                try {
                    pdfIndexEntry.setImgPath(imagesDirectory + File.separator + fileName);
                    pdfIndexEntry.setIndex(Integer.parseInt(splitted[1]));
                    arrayList.add(pdfIndexEntry);
                    Log.i("debug", "debug index: " + pdfIndexEntry.getIndex());
                    if (prev != null) {
                        prev.setNext(pdfIndexEntry);
                    }
                    prev = pdfIndexEntry;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return arrayList;
    }

    public static void debugLog(String m) {
    }

    public static void errorLog(String m, Exception e) {
    }


    /**
     * A smallest screen width below 600 dp counts as a phone. For example, 411 dp is a phone and
     * 800 dp is not.
     */
    public static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * Decodes the close drawable on every call, so each caller gets a new Bitmap.
     */
    public static Bitmap getCloseImage(Context context) {
        Bitmap close;
        close = BitmapFactory.decodeResource(context.getResources(), R.drawable.close);

        return close;
    }

    /**
     * The external storage root serves only as a presence check. The paths used elsewhere are
     * built from Constants.CACHE_FOLDER_NAME.
     */
    static class Device {

        static File getSdcard() {
            return Environment.getExternalStorageDirectory();
        }
    }


    public static class Key {

        private final static String HEX = "0123456789ABCDEF";

        /**
         * Wraps the publication key in a fixed prefix and suffix, hashes the result with MD5_Hash,
         * and returns the lowercase hex. The same key always gives the same value.
         */
        public static final String getPass(net.ralleria.roularta.rmgmagazine.models.Publication publication) {
            String md5_hash = MD5_Hash("Acmemedia-" + publication.getPublicationKey() + "-app");
            return md5_hash.toLowerCase();
        }

        /**
         * Produces two hex digits per byte, so a 16-byte MD5 digest gives 32 characters. A null
         * array gives an empty string.
         */
        private static String toHex(byte[] buf) {
            if (buf == null)
                return "";
            StringBuffer result = new StringBuffer(2 * buf.length);
            for (int i = 0; i < buf.length; i++) {
                appendHex(result, buf[i]);
            }
            return result.toString();
        }

        private static void appendHex(StringBuffer sb, byte b) {
            // The high nibble is written before the low one. The & 0x0f mask undoes sign extension
            // for negative bytes. For example, the byte -89 (0xA7) shifts to -6, and masking gives
            // 0xA, so the output is "A7".
            sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }


        /**
         * Returns an empty string for null input or when MD5 is not available. Otherwise it
         * returns the lowercase hex digest.
         */
        public static String MD5_Hash(String s) {
            if(s == null){
                return "" ;
            }

            MessageDigest m = null;
            try {
                m = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return "" ;
            }
            m.update(s.getBytes(), 0, s.length());
            return toHex(m.digest()).toLowerCase();
        }

    }


    public static class Publication {


        /**
         * Reads content.xml from the magazine layout folder and converts the XML to JSON with
         * org.json. It then takes the edition fields and the rubriek array from the
         * inhoudsweergave object, using defaults for missing keys. A missing file or any exception
         * gives an IssueContent with empty strings and an empty list.
         */
        public static IssueContent getLocalPublicationInhoud(String pubKey) {
            try {
                File contentFile = Utils.getCacheDirPublicationCover(pubKey, "content.xml");
                if (contentFile != null) {
                    JSONObject contentJSON = XML.toJSONObject(readFileToString(contentFile));
                    JSONObject inhoudsweergave = JSONUtils.getJsonObject(contentJSON, "inhoudsweergave", new JSONObject());
                    JSONArray rubrieken = JSONUtils.getJsonArray(inhoudsweergave, "rubriek", new JSONArray());
                    return new IssueContent(JSONUtils.getJsonString(inhoudsweergave, "editie_code", ""),
                            JSONUtils.getJsonString(inhoudsweergave, "verschijningid", ""),
                            JSONUtils.getJsonString(inhoudsweergave, "verschijningsdatum", ""),
                            JSONParser.parseJSONHomePageInhoud(rubrieken));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new IssueContent("", "", "", new ArrayList<>());
        }

        /**
         * Decodes the file as UTF-8 and returns an empty string on any failure.
         */
        private static String readFileToString(File file) {
            try {
                final FileInputStream fileInputStream = FileUtils.openInputStream(file);
                StringBuilderWriter sw = new StringBuilderWriter();
                IOUtils.copy(new InputStreamReader(fileInputStream, "UTF-8"), sw);
                return sw.toString();
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * A download counts as present only when its completion marker file exists in the layout
         * folder. A partly downloaded folder without the marker reports false.
         */
        public static boolean tabletVersionIsPresent(String pubKey) {
            File baseFile = new File(getPublicationTabletPathWithEndedSlash(pubKey));
            File endFile = new File(baseFile, ".end_download.txt");
            return endFile.exists();
        }


        public static boolean magazineVersionIsPresent(String pubKey) {
            File baseFile = new File(getPublicationMagazinePathWithEndedSlash(pubKey));
            File endFile = new File(baseFile, ".end_download.txt");
            return endFile.exists();
        }


        /**
         * Deletes the whole publication folder on a background thread and reports progress through
         * the application's status observable. The deletingPublication flag is set before the task
         * starts and cleared in onPostExecute. The pre- and post-execute notifications run on the
         * main thread and differ only in the finished flag.
         */
        public static void deletePublicationCoverAsyncTask(final String pubKey, final String text) {
            RMGApplication.getInstance().deletingPublication = true;
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                private void notifyProgressionToObserver(String publicationkey, String text, boolean finished) {
                    // The packet carries progress 0, the publication key, the caller's text and
                    // the finished flag, with the final argument fixed to true.
                    RMGApplication.PublicationItemStatusObservable.StatusPublication packet = new RMGApplication.PublicationItemStatusObservable.StatusPublication(0, publicationkey, text, finished, true);
                    RMGApplication.getInstance().getPublicationItemStatusObservable().setToChanged();
                    RMGApplication.getInstance().getPublicationItemStatusObservable().notifyObservers(packet);
                }

                protected void onPreExecute() {
                    notifyProgressionToObserver(pubKey, text, false);
                }

                protected Void doInBackground(Void... params) {
                    deletePublicationCover(pubKey);

                    return null;
                }

                protected void onPostExecute(Void val) {
                    notifyProgressionToObserver(pubKey, text, true);
                    RMGApplication.getInstance().deletingPublication = false;
                }
            };
            task.execute();
        }


        /**
         * Each publication key has its own folder under CACHE_FOLDER_NAME/pdf, with a separate
         * subfolder for each layout. The returned paths end in a slash so that file names can be
         * appended directly.
         */
        public static String getPublicationTabletPathWithEndedSlash(String publicationKey) {
            return Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/TWIXL_LAYOUT/";
        }

        public static String getPublicationMagazinePathWithEndedSlash(String publicationKey) {
            return Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/MAGAZINE_LAYOUT/";
        }

        private static String getPublicationPathWithEndedSlash(String publicationKey) {
            return Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/";
        }


        /**
         * Removes the parent publication folder, which takes both layout subfolders with it.
         * Nothing is done when there is no external storage.
         */
        private static void deletePublicationCover(String publicationKey) {
            if (Device.getSdcard() == null)
                return;

            String currentPublicationPath = getPublicationPathWithEndedSlash(publicationKey);
            File currentPublicationFile = new File(currentPublicationPath);
            deleteRecursive(currentPublicationFile);
        }

        /**
         * Cover images are stored as covers/<key>.jpg, one per publication. A missing file is
         * ignored, because the result of delete is not checked.
         */
        public static void deletePublicationDateCoverImages(PublicationDate publicationDate) {
            for (net.ralleria.roularta.rmgmagazine.models.Publication publication : publicationDate.getPublicationList()) {
                String currentPublicationCoverPath = Constants.CACHE_FOLDER_NAME + "/covers/" + publication.getPublicationKey() + ".jpg";
                File currentPublicationCoverFile = new File(currentPublicationCoverPath);
                currentPublicationCoverFile.delete();
            }
        }

        public static void deleteExtraPublicationCoverImage(String pubKey) {
            String currentPublicationCoverPath = Constants.CACHE_FOLDER_NAME + "/covers/" + pubKey + ".jpg";
            File currentPublicationCoverFile = new File(currentPublicationCoverPath);
            currentPublicationCoverFile.delete();
        }

        /**
         * Returns true when the pdf cache folder has at least one entry. A missing folder makes
         * listFiles return null, which gives false.
         */
        public static boolean isLocalStoredMagazine() {
            File[] array = new File(Constants.CACHE_FOLDER_NAME + "/pdf/").listFiles();
            return array != null && array.length > 0;
        }


        /**
         * Removes the downloaded archives named 1.zip to N.zip, where N is getAantalTar(), plus
         * the PDF subfolder. When N is 0 no archive is touched.
         */
        public static void deleteAllFilesAfterSetupMagazine(net.ralleria.roularta.rmgmagazine.models.Publication publication) {
            String publicationPath = getPublicationMagazinePathWithEndedSlash(publication.getPublicationKey());

            for (int i = 1; i <= publication.getAantalTar(); i++) {
                File fileTar = new File(publicationPath + i + ".zip");
                fileTar.delete();
            }

            File filePDF = new File(publicationPath + "PDF");
            deleteRecursive(filePDF);
        }

        /**
         * The tablet layout keeps a single archive, which is deleted here. The extracted files
         * stay.
         */
        public static void deleteAllFilesAfterSetupTablet(net.ralleria.roularta.rmgmagazine.models.Publication publication) {
            String publicationPath = getPublicationTabletPathWithEndedSlash(publication.getPublicationKey());
            File fileTar = new File(publicationPath + "twixl.zip");
            fileTar.delete();
        }

        /**
         * Compares the last 8 characters of both keys. For example, "pubX1234ABCD" and
         * "dateY1234ABCD" both end in "1234ABCD" and match. A key shorter than 8 characters throws
         * StringIndexOutOfBoundsException.
         */
        public static boolean isPublicationDatePayable(String pubKey, String pubDateKey) {
            String subStringedPubKey = pubKey.substring(pubKey.length() - 8);
            String subStringedPubDateKey = pubDateKey.substring(pubDateKey.length() - 8);
            return subStringedPubKey.equals(subStringedPubDateKey);
        }

        /**
         * Applies the same last-8-character comparison as isPublicationDatePayable.
         */
        public static boolean isPublicationPayable(String pubKey, String pubDateKey) {
            String subStringedPubKey = pubKey.substring(pubKey.length() - 8);
            String subStringedPubDateKey = pubDateKey.substring(pubDateKey.length() - 8);
            return subStringedPubKey.equals(subStringedPubDateKey);
        }

        /**
         * Matches on the first publication key of each locally saved date. Both publication lists
         * must be non-empty, because get(0) on an empty list throws.
         */
        public static boolean isPublicationDateDownloaded(PublicationDate pubDate) {
            ArrayList<PublicationDate> localStoredPublicationDates = SavePublicationDate.readFromJson();
            for (PublicationDate localStoredPublicationDate : localStoredPublicationDates) {
                String localStoredPublicationKey = localStoredPublicationDate.getPublicationList().get(0).getPublicationKey();
                String toBeLocalStoredPublicationKey = pubDate.getPublicationList().get(0).getPublicationKey();
                if (localStoredPublicationKey.equals(toBeLocalStoredPublicationKey)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns true as soon as any publication in the date has either layout fully downloaded.
         */
        public static boolean isPublicationofPublicationDateDownloaded(PublicationDate pubDate) {
            for (net.ralleria.roularta.rmgmagazine.models.Publication publication : pubDate.getPublicationList()) {
                if (magazineVersionIsPresent(publication.getPublicationKey()) || tabletVersionIsPresent(publication.getPublicationKey()))
                    return true;
            }
            return false;
        }

        /**
         * Prefixes the last 8 characters of the key with "kw", plus "specials" when special
         * editions exist. For example, "pubX1234ABCD" gives "kw1234ABCD" or "kwspecials1234ABCD".
         */
        public static String getKWPublicationKey(String publicationKey, boolean hasSpecialEditions) {
            String kwpublicationKey =
                    publicationKey.substring(publicationKey.length() - 8, publicationKey.length());
            return "kw" + ((hasSpecialEditions) ? "specials" : "") + kwpublicationKey;
        }
    }

    public static class Login {

        /**
         * Loads the user info from preferences on first use. The user counts as logged in if
         * access was granted or a subscription number is stored.
         */
        public static boolean isLoggedIn(Context context) {
            if (RMGApplication.getInstance().userInfo.userInfo == null)
                SharedPreferencesManager.loadUserInfo(context);

            return RMGApplication.getInstance().userInfo.accessGranted || !SharedPreferencesManager.getSubscriptionNumber(context).equals("");
        }

         public static boolean isTripletClone() {
           return false ;
        }
    }


    public static class Download {

        /**
         * For each publication, starts the magazine layout when its pdf flag is set and it is not
         * yet complete. It then starts one tablet-folder layout, chosen by device class: the sol
         * variant on phones, the otl variant otherwise. Both downloads can run for the same
         * publication.
         */
        public static void downloadAllPublicationsForPublicationDate(Context context, PublicationDate publicationDate) {
            for (int i = 0; i < publicationDate.getPublicationList().size(); i++) {
                net.ralleria.roularta.rmgmagazine.models.Publication publication = publicationDate.getPublicationList().get(i);
                if (!Publication.magazineVersionIsPresent(publication.getPublicationKey()) && publication.isPdf()) {
                    startDownloadMagazine(context, publicationDate, publication);
                }

                if (Utils.isPhone(context)) {
                    if (!Publication.tabletVersionIsPresent(publication.getPublicationKey()) && publication.isSol()) {
                        startDownloadSOL(context, publicationDate, publication);
                    }
                } else {
                    if (!Publication.tabletVersionIsPresent(publication.getPublicationKey()) && (publication.isOtl() || publication.isOtlPdf())) {
                        startDownloadTOL(context, publicationDate, publication);
                    }
                }
            }
        }

        /**
         * Skips the publication if a tablet-layout download is already running for its key. It is
         * added to the pool before submission so that a repeated call sees it. The Future is
         * stored under the publication key. Observers get an initial progress of 0, and the
         * download is tracked under the last 8 characters of the key.
         */
        static void startDownloadTOL(Context context, PublicationDate publicationDate, net.ralleria.roularta.rmgmagazine.models.Publication publication) {
            if (!DownloadTabletLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                DownloadTabletLayout.addToPoolOfDownloadPublication(Reader.TABLET, publication.getPublicationKey());

                DownloadTabletLayout downloadThread = new DownloadTabletLayout(publicationDate, publication, context);
                Future<?> future = DownloadThreadPoolController.getThreadPoolExecutor().submit(downloadThread);
                DownloadThreadPoolController.addRunnable(publication.getPublicationKey(), future);
                downloadThread.notifyProgressionToObserver(0, publication, context.getString(R.string.in_progress), false);

                FirebaseController.getInstance().editionDownload(publication, publication.getPublicationKey().substring(publication.getPublicationKey().length() - 8, publication.getPublicationKey().length()), "tol");
            }
        }

        /**
         * Follows the same steps as startDownloadTOL with the same tablet-layout downloader and
         * pool. Only the tracking label differs.
         */
        static void startDownloadSOL(Context context, PublicationDate publicationDate, net.ralleria.roularta.rmgmagazine.models.Publication publication) {
            if (!DownloadTabletLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                DownloadTabletLayout.addToPoolOfDownloadPublication(Reader.TABLET, publication.getPublicationKey());

                DownloadTabletLayout downloadThread = new DownloadTabletLayout(publicationDate, publication, context);
                Future<?> future = DownloadThreadPoolController.getThreadPoolExecutor().submit(downloadThread);
                DownloadThreadPoolController.addRunnable(publication.getPublicationKey(), future);
                downloadThread.notifyProgressionToObserver(0, publication, context.getString(R.string.in_progress), false);

                FirebaseController.getInstance().editionDownload(publication, publication.getPublicationKey().substring(publication.getPublicationKey().length() - 8, publication.getPublicationKey().length()), "sol");
            }
        }

        /**
         * Follows the same guard, pool registration and submission as the tablet variants, but
         * uses the magazine-layout downloader and its own pool.
         */
        static void startDownloadMagazine(Context context, PublicationDate publicationDate, net.ralleria.roularta.rmgmagazine.models.Publication publication) {
            if (!DownloadMagazineLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                DownloadMagazineLayout.addToPoolOfDownloadPublication(Reader.MAGAZINE, publication.getPublicationKey());

                DownloadMagazineLayout downloadThread = new DownloadMagazineLayout(publicationDate, publication, context);
                Future<?> future = DownloadThreadPoolController.getThreadPoolExecutor().submit(downloadThread);
                DownloadThreadPoolController.addRunnable(publication.getPublicationKey(), future);
                downloadThread.notifyProgressionToObserver(0, publication, context.getString(R.string.in_progress), false);

                FirebaseController.getInstance().editionDownload(publication, publication.getPublicationKey().substring(publication.getPublicationKey().length() - 8, publication.getPublicationKey().length()), "pdf");
            }
        }
    }

    public static class Tracking {
        /**
         * Returns the uuid field of the stored user info JSON. Missing user info, a missing field,
         * or JSON that fails to parse all give an empty string.
         */
        public static String getCustomIdentifier(Context context) {
            if (RMGApplication.getInstance().userInfo.userInfo == null)
                SharedPreferencesManager.loadUserInfo(context);
            String customIdentifier;
            String userInfo = RMGApplication.getInstance().userInfo.userInfo;
            if (userInfo != null) {
                JSONObject userInfoJSON = null;
                try {
                    userInfoJSON = new JSONObject(RMGApplication.getInstance().userInfo.userInfo);
                    customIdentifier = JSONUtils.getJsonString(userInfoJSON, "uuid", "");

                } catch (JSONException e) {
                    customIdentifier = "";
                    e.printStackTrace();
                }

            } else {
                customIdentifier = "";
            }

            return customIdentifier;
        }
    }

}
