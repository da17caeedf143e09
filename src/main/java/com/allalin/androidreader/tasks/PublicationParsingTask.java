/*
 * Parses a publication XML file on a background thread, then on the UI thread stores the resulting
 * articles and settings in static fields of TwixlReaderAndroidActivity and either opens an error
 * screen or starts rendering. doInBackground picks the source by app type and feeds it to a SAX
 * reader with a PublicationXmlHandler: magazines read a bundled asset, and other types read a file
 * found through FileLocator. Its Boolean result has three values: null means the source could not
 * be opened, false means parsing failed, and true means success. onPostExecute then applies
 * horizontal-only conversion and right-to-left reversal, loads the JSON articles and checks for
 * errors in a fixed order before calling renderXML.
 */
package com.allalin.androidreader.tasks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.topbar.JsonHelper;
import com.allalin.androidreader.topbar.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The Context passed to execute must be the TwixlReaderAndroidActivity, because doInBackground
 * casts params[0] to it and replaces the activity given to the constructor.
 */
public class PublicationParsingTask extends AsyncTask<Context, Void, Boolean>
{
	TwixlReaderAndroidActivity mActivity;
    String publication_filename;
    /**
     * Set in doInBackground before the input is opened, then read by onPostExecute to get the
     * articles and the settings.
     */
    PublicationXmlHandler myPublicationXmlHandler;

    public PublicationParsingTask(TwixlReaderAndroidActivity mActivity, String publication_filename)
    {
        this.mActivity = mActivity;
        this.publication_filename = publication_filename;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Set variables for parsed article and publication settings
        TwixlReaderAndroidActivity.articles = myPublicationXmlHandler.getArticle();
        TwixlReaderAndroidActivity.publicationsettings = myPublicationXmlHandler.getPublicationSettings();

        // Horizontal only conversion if needed
        if (horizontalOnlyConversionNeeded())
        {
            long timestart = System.currentTimeMillis();

            // Conversion runs before the right-to-left reversal below, so the reversed list is the
            // converted one.
            TwixlReaderAndroidActivity.articles = Article.convertToHorizontalOnly(TwixlReaderAndroidActivity.articles);

            long timeuntilnow = System.currentTimeMillis() - timestart;
            TMLog.d(getClass(), "Horizontal only convertion done in " + timeuntilnow + " ms");
        }

        // Check if reading direction is R>L or L>R and reverse article order if needed
        if (TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equalsIgnoreCase("right-to-left"))
            Collections.reverse(TwixlReaderAndroidActivity.articles);

        // JSON PARSER
        JsonParser jp = new JsonParser();
        TwixlReaderAndroidActivity.json_articles = jp.parse();

        mActivity.revalidateOptionsMenu();

        // Horizontal only conversion if needed
        if ( TwixlReaderAndroidActivity.json_articles != null ) {
            if (horizontalOnlyConversionNeeded())
            {
                TwixlReaderAndroidActivity.json_articles = JsonHelper.convertToHorizontalOnly(TwixlReaderAndroidActivity.json_articles);
            }
        }


        // Check for errors and show error screen when needed
        if (result == null)
            ActivityLauncher.launchError(mActivity, mActivity.getString(R.string.errorPublicationNotFound));
        else if (!result)
            showParsingErrorScreen(R.string.errorwhileparsing);
        else if (TwixlReaderAndroidActivity.articles.isEmpty())
            showParsingErrorScreen(R.string.noarticlesfound);
        else if (!TwixlReaderAndroidActivity.publicationsettings.isValidPublication())
        {
            String error = TwixlReaderAndroidActivity.publicationsettings.getValidationError();
            // When the settings give no validation text, the orientation message is shown instead.
            if (error == null || error.isEmpty())
                error = mActivity.getResources().getString(R.string.incorrectorientations);
            showParsingErrorScreen(error);
        }
        else
        {
            // Set the sensor settings of this activity to the orientation set in the publicationsettings
            Util.resetSensorToOrientation(mActivity);
            // Create empty articlemap too
            Util.createEmptyHashMap();
            // If static library: go to correct page:
            if (ReaderApplication.appType == Publication.Type.library)
                staticLibGoToArticleAndPageCheck();

            mActivity.renderXML();
        }
    }

    /**
     * A messageId of 0 keeps the built-in English text. Any other id is looked up in resources and
     * handed to the String overload, which also replaces a null or empty message.
     */
    private void showParsingErrorScreen(int messageId)
    {
    	TMLog.ed(this.getClass(), "showParsingErrorScreen");
        String message = "An unknown error has occurred while parsing the publication.";
        if (messageId != 0)
            message = mActivity.getResources().getString(messageId);

        this.showParsingErrorScreen(message);
    }

    private void showParsingErrorScreen(String message)
    {
    	TMLog.ed(this.getClass(), "showParsingErrorScreen");
        if (message == null || message.isEmpty())
            message = "An unknown error has occurred while parsing the publication.";

        ActivityLauncher.launchError(mActivity, message);
    }


    /**
     * Reads jump targets from the launching intent's extras: an article index or name, plus a
     * page, with -1 meaning unset. It sets ReaderApplication.currentArticle and records the page
     * in ReaderApplication.articlemap when that page exists for the current orientation. An index
     * at or past the article count falls back to article 0.
     */
    private void staticLibGoToArticleAndPageCheck()
    {
    	TMLog.ed(this.getClass(), "staticLibGoToArticleAndPageCheck");
        int articleNumber =  mActivity.getIntent().getExtras().getInt("gotoIntArticle", -1);
        int pageNumber =  mActivity.getIntent().getExtras().getInt("gotoPage", -1);
        String articleName = mActivity.getIntent().getExtras().getString("gotoStringArticle");

        // Opening by name:
        if (articleName != null)
        {
            for (int i=0; i<TwixlReaderAndroidActivity.articles.size(); i++)
            {
                if (TwixlReaderAndroidActivity.articles.get(i).getName().equalsIgnoreCase(articleName))
                {
                    if (pageNumber != -1)
                        pageNumber--;

                    articleNumber = i;
                }
            }
        }

        if (articleNumber != -1 && TwixlReaderAndroidActivity.articles.size() > articleNumber)
        {
            ReaderApplication.currentArticle = articleNumber;
            if (pageNumber != -1)
            {
                Article a = TwixlReaderAndroidActivity.articles.get(articleNumber);

                // The page must fit the page list for the current orientation. For an article with
                // 4 landscape pages viewed in landscape, page index 3 is stored and index 4 is
                // ignored.
                if ((TwixlReaderAndroidActivity.isPortrait ? a.getPortraitPages() : a.getLandscapePages()).size() > pageNumber)
                    ReaderApplication.articlemap.put(articleNumber, pageNumber);
            }
        }
        else
            ReaderApplication.currentArticle = 0;
    }

	@Override
	protected Boolean doInBackground(Context...params)
    {
		mActivity = (TwixlReaderAndroidActivity)params[0];
		try {
			SAXParserFactory sf = SAXParserFactory.newInstance();
			SAXParser sp = sf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			myPublicationXmlHandler = new PublicationXmlHandler(mActivity);
			xr.setContentHandler(myPublicationXmlHandler);

            // Returning null from either branch below tells onPostExecute the publication file was
            // missing, as distinct from false for a parse failure.
            InputStream is;

            if (ReaderApplication.appType == Publication.Type.magazine)
            {
                AssetManager am = ReaderApplication.getAppContext().getAssets();
                try {
                    is = am.open("magazine/" + this.publication_filename);
                } catch (IOException e) {
                   TMLog.e(getClass(), "Parsing failed", e);
                    return null;
                }
            }
            else
            {
                try {
                    TMLog.i(getClass(), "Publication filename: " + this.publication_filename);
                    File path = FileLocator.getPathForUrl(this.publication_filename, mActivity, 0, 0, 0, false);
                    TMLog.i(getClass(), "Trying to parse: " + path.getAbsolutePath());
                    is = new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    TMLog.e(getClass(), "Parsing failed", e);
                    return null;
                }
            }

            InputSource xmlInputSource = new InputSource(is);
            // The encoding is fixed to UTF-8 instead of being detected from the XML declaration.
            xmlInputSource.setEncoding("UTF-8");
            xr.parse(xmlInputSource);

			is.close();
        }
        catch (final Exception e)
        {
        	TMLog.e(getClass(), "IOException", e);
        	return false;
        }
        return true;
    }


    /**
     * Conversion applies only to publications with data model 3 that are marked horizontal-only.
     * Both the XML and the JSON article lists use this check.
     */
    private boolean horizontalOnlyConversionNeeded()
    {
        Publication p = TwixlReaderAndroidActivity.publicationsettings;
        return (p.getDataModel() == 3)
                && p.isHorizontalOnly();

    }
}
