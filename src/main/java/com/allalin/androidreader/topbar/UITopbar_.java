/*
 * Drives the reader's top and bottom navigation bars and the table-of-contents panel, which has a
 * search field, a bookmarks tab, a share button, a bookmark toggle and an optional
 * background-music indicator. The constructor looks up every view under the given root, colours
 * and mirrors them from the publication settings, creates the bookmark store, shows the current
 * page's bookmark state, hides the bars and attaches the search listener. Most state is read from
 * static fields on the activity (publicationsettings, json_articles, articles) and on
 * ReaderApplication (currentArticle, articlemap), so those must be populated before any method
 * here runs. Panel methods rebuild a fresh TOCAdapter each time, and TOC clicks come back through
 * onJsonArticleSelected.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.TocElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for clicks on its own buttons and also receives the adapter's TOC selections, so one
 * instance serves as the listener for every control it wires up.
 */
@Deprecated
public class UITopbar_ implements View.OnClickListener, TOCAdapter.TocListener
{

	private TwixlReaderAndroidActivity	mActivity;
	/**
	 * mRoot is the only container views are looked up in; topbar and bottombar are null-checked
	 * wherever they are used, because the layout may omit them.
	 */
	private RelativeLayout				mRoot, topbar, bottombar;
	private LinearLayout				rlToc;
	private ImageButton					bToc;
	private ImageButton					ivBookmark;
	private TextView					topbarApplicationName;
	private ListView					lvToc;
	private BookmarkHandler				bookmarkhandler;
	private Button						bTocTab, bFavoritesTab;
	private ImageButton					bBackgroundMusicIndicator;
	/**
	 * Null until the first initTOCAdapter call and replaced on every later call, so filtering and
	 * refreshes always reach the adapter currently shown.
	 */
	private TOCAdapter					tocadapter;
	private SearchView					actionbar_search;

	public static boolean				jsonFound;

	/**
	 * Order matters here: bookmarkhandler must exist before showIsBookmarked queries it.
	 * setQueryListenersToSearchview assigns actionbar_search, which showTOC, showBookmarks,
	 * showSearch and handleTOC dereference without a null check.
	 */
	public UITopbar_(TwixlReaderAndroidActivity activity, RelativeLayout root)
	{
		mActivity = activity;
		mRoot = root;
		initGui();
		bookmarkhandler = new BookmarkHandler(mActivity);
		showIsBookmarked();
		setBarVisibility(View.INVISIBLE);

		setQueryListenersToSearchview();
	}

	private void initGui()
	{
		TMLog.ed(getClass(), "initGui");
		topbar = (RelativeLayout) mRoot.findViewById(R.id.rlTopbar);
		bottombar = (RelativeLayout) mRoot.findViewById(R.id.bottom_bar);
		rlToc = (LinearLayout) mRoot.findViewById(R.id.rlTOC);

		topbarApplicationName = (TextView) mRoot.findViewById(R.id.topbarApplicationName);
		bToc = (ImageButton) mRoot.findViewById(R.id.bTOC);
		ivBookmark = (ImageButton) mRoot.findViewById(R.id.ivBookmark);
		bBackgroundMusicIndicator = (ImageButton) mRoot.findViewById(R.id.bBackgroundMusicIndicator);
		ImageButton bShare = (ImageButton) mRoot.findViewById(R.id.bShare);

		View rlButtonBar = mRoot.findViewById(R.id.rlButtonBar);

		String navigationBarBackgroundColor = PlistProperties.getNavigationBarBackgroundColor();
		String navigationBarForegroundColor = PlistProperties.getNavigationBarForegroundColor();

		// Both colours are forced to full opacity (1) whatever the colour strings contain, so the
		// bars never show the page through them.
		int navBackColor = Util.getColorFromStringWithOpacity(navigationBarBackgroundColor, 1);
		int navForeColor = Util.getColorFromStringWithOpacity(navigationBarForegroundColor, 1);

		bToc.setColorFilter(navForeColor);
		ivBookmark.setColorFilter(navForeColor);
		bShare.setColorFilter(navForeColor);

		rlButtonBar.setBackgroundColor(navBackColor);

		// bottombar is optional in the layout; when present it takes the navigation background
		// colour and is hidden on tablets. On phones the constructor then sets it INVISIBLE along
		// with the top bar.
		if (bottombar != null)
		{
			bottombar.setBackgroundColor(navBackColor);
			boolean isTablet = mActivity.getResources().getBoolean(R.bool.isTablet);
			bottombar.setVisibility(isTablet ? View.GONE : View.VISIBLE); // Visible on phone, gone on tablet.
		}

		// Share stays hidden unless settings exist, the publication allows sharing and the
		// store-specific share text is non-empty. INVISIBLE rather than GONE keeps its slot, so
		// the neighbouring buttons do not shift.
		if (TwixlReaderAndroidActivity.publicationsettings == null
				|| !TwixlReaderAndroidActivity.publicationsettings.isAllowSharing() || !isShareEnabledByProperties())
		{
			bShare.setVisibility(View.INVISIBLE);
		} else
			bShare.setOnClickListener(this);

		lvToc = (ListView) mRoot.findViewById(R.id.lvTOC);

		bTocTab = (Button) mRoot.findViewById(R.id.bTocTab);
		bTocTab.setOnClickListener(this);

		bFavoritesTab = (Button) mRoot.findViewById(R.id.bFavoritesTab);
		bFavoritesTab.setOnClickListener(this);

		// The music indicator is optional in the layout; its click is forwarded to the shared
		// background-music controller.
		if (bBackgroundMusicIndicator != null)
			bBackgroundMusicIndicator.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					UIBackgroundMusic.mediaButtonClicked();

				}
			});

		// Falls back to an empty title when no publication settings are loaded yet; updateTitle
		// sets the real name later.
		String applicationname = "";

		if (TwixlReaderAndroidActivity.publicationsettings != null)
			applicationname = TwixlReaderAndroidActivity.publicationsettings.getName();

		topbarApplicationName.setText(applicationname);
		topbarApplicationName.setTextColor(Util.getColorFromStringWithOpacity(navigationBarForegroundColor, 1));
		bToc.setOnClickListener(this);
		ivBookmark.setOnClickListener(this);

		// Right-to-left publications mirror the bar: the bookmark, share and music buttons move to
		// the left edge and the TOC button and panel move to the right. addRule(verb, 0) removes
		// the opposite alignment; without it both edges would apply and the view would stretch.
		// The 50 and 100 pixel left margins keep the share and music buttons from overlapping the
		// bookmark at the left edge.
		if (TwixlReaderAndroidActivity.publicationsettings != null
				&& TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("right-to-left"))
		{

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivBookmark.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			ivBookmark.setLayoutParams(params);

			if (bShare != null)
			{
				RelativeLayout.LayoutParams params_bShare = (RelativeLayout.LayoutParams) bShare.getLayoutParams();
				params_bShare.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params_bShare.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				params_bShare.leftMargin = 50;
				bShare.setLayoutParams(params_bShare);

				RelativeLayout.LayoutParams params_toc = (RelativeLayout.LayoutParams) rlToc.getLayoutParams();
				params_toc.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				params_toc.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rlToc.setLayoutParams(params_toc);
			}

			if (bBackgroundMusicIndicator != null)
			{
				RelativeLayout.LayoutParams params_bBackgroundMusicIndicator = (RelativeLayout.LayoutParams) bBackgroundMusicIndicator
						.getLayoutParams();
				params_bBackgroundMusicIndicator.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params_bBackgroundMusicIndicator.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				params_bBackgroundMusicIndicator.leftMargin = 100;
				bBackgroundMusicIndicator.setLayoutParams(params_bBackgroundMusicIndicator);

			}

			if (bToc != null)
			{
				RelativeLayout.LayoutParams params_bToc = (RelativeLayout.LayoutParams) bToc.getLayoutParams();
				params_bToc.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				params_bToc.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				bToc.setLayoutParams(params_bToc);
			}

		}

	}

	/**
	 * Unlike initGui, this dereferences publicationsettings directly, so it must only be called
	 * once settings are loaded.
	 */
	public void updateTitle()
	{
		TMLog.ed(getClass(), "updateTitle");
		String applicationname = TwixlReaderAndroidActivity.publicationsettings.getName();
		topbarApplicationName.setText(applicationname);
	}

	public void setTocVisibility(int visibility)
	{
		TMLog.ed(getClass(), "setTocVisibility");
		if (bToc != null)
			bToc.setVisibility(visibility);
	}

	/**
	 * Sharing counts as enabled only if the share text for the running store (Amazon on Kindle
	 * Fire, Google Play otherwise) is non-empty; an empty template disables the button.
	 */
	private boolean isShareEnabledByProperties()
	{
		if (ReaderApplication.isKindleFire)
		{
			if (mActivity.properties.getShareTextAmazon().equals(""))
				return false;
		} else
		{
			if (mActivity.properties.getShareTextGooglePlay().equals(""))
				return false;
		}

		return true;
	}

	/**
	 * On tablets the bottom bar is left untouched, so the GONE set in initGui holds and only the
	 * top bar toggles.
	 */
	private void setBarVisibility(int visibility)
	{
		TMLog.ed(getClass(), "setBarVisibility");
		if (topbar != null)
			topbar.setVisibility(visibility);
		if (bottombar != null && !mActivity.getResources().getBoolean(R.bool.isTablet))
			bottombar.setVisibility(visibility);
	}

	/**
	 * The TOC button appears only when there is at least one JSON article to list; otherwise it is
	 * INVISIBLE.
	 */
	public void show()
	{
		TMLog.ed(getClass(), "show");
		setBarVisibility(View.VISIBLE);
		boolean tocFound = TwixlReaderAndroidActivity.json_articles != null
				&& !TwixlReaderAndroidActivity.json_articles.isEmpty();
		setTocVisibility(tocFound ? View.VISIBLE : View.INVISIBLE);
		showIsBookmarked();
	}

	/**
	 * Shows the bars and the full TOC; closeActionbar is cleared so the activity keeps the bars
	 * open while the panel is up.
	 */
	public void showTOC()
	{
		TMLog.ed(getClass(), "showTOC");
		setBarVisibility(View.VISIBLE);
		mActivity.closeActionbar = false;
		// Hides any soft keyboard attached to the search field's window before the panel is shown.
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
		if (TwixlReaderAndroidActivity.json_articles != null && TwixlReaderAndroidActivity.json_articles.size() > 0)
		{
			rlToc.setVisibility(View.VISIBLE);
			initTOCAdapter(false);
		}
	}

	public void showBookmarks()
	{
		TMLog.ed(getClass(), "showBookmarks");
		setBarVisibility(View.VISIBLE);
		mActivity.closeActionbar = false;
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
		if (TwixlReaderAndroidActivity.json_articles != null && TwixlReaderAndroidActivity.json_articles.size() > 0)
		{
			rlToc.setVisibility(View.VISIBLE);
			initTOCAdapter(true);
		}
	}

	/**
	 * Opens the TOC and then puts the query into the search field with submit set to true. The
	 * query only goes in after initTOCAdapter, so the text-change listener filters the new adapter
	 * rather than one about to be replaced. With no articles nothing is shown and the query is
	 * dropped.
	 */
	public void showSearch(String query)
	{
		TMLog.ed(getClass(), "showSearch");
		setBarVisibility(View.VISIBLE);
		mActivity.closeActionbar = false;
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
		if (TwixlReaderAndroidActivity.json_articles != null && TwixlReaderAndroidActivity.json_articles.size() > 0)
		{
			rlToc.setVisibility(View.VISIBLE);
			initTOCAdapter(false);
			actionbar_search.setQuery(query, true);
		}
	}

	/**
	 * Closes only the panel; the bars stay as they are. The search text and focus are cleared so
	 * the next opening starts unfiltered.
	 */
	public void hideTOC()
	{
		TMLog.ed(getClass(), "hideTOC");
		mActivity.closeActionbar = true;
		rlToc.setVisibility(View.GONE);
		clearSearchView();
	}

	private void clearSearchView()
	{
		TMLog.ed(getClass(), "clearSearchView");
		if (actionbar_search != null)
		{
			actionbar_search.setQuery("", false);
			actionbar_search.clearFocus();
		}
	}

	/**
	 * Like hideTOC but also hides the bars; toggle calls this when either bar is visible.
	 */
	public void hideEverything()
	{
		TMLog.ed(getClass(), "hideEverything");
		mActivity.closeActionbar = true;
		rlToc.setVisibility(View.GONE);
		setBarVisibility(View.INVISIBLE);
		clearSearchView();
	}

	/**
	 * Static so callers can size content without an instance; the value comes from the
	 * toolbar_height dimension in pixels.
	 */
	public static int getHeight(Context context)
	{
		return context.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
	}

	public void setBackgroundColor(int color)
	{
		if (mRoot != null)
			mRoot.setBackgroundColor(color);
	}

	private void setQueryListenersToSearchview()
	{
		TMLog.ed(getClass(), "setQueryListenersToSearchview");
		// The search view is looked up by its resource name.
		int textViewID = mActivity.getApplicationContext().getResources()
				.getIdentifier("rlTopbarSearch", "id", mActivity.getApplicationContext().getPackageName());

		actionbar_search = (SearchView) mRoot.findViewById(textViewID);
		// Filtering happens on every keystroke; both callbacks return false so the SearchView
		// keeps its default handling, and submit adds nothing beyond it.
		actionbar_search.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			/*
			 * This is where we handle filtering as the user searches.
			 */
			@Override
			public boolean onQueryTextChange(String newText)
			{
				filterSearchList(newText);
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				return false;
			}

		});
	}

	/*
	 * This sets the user typed search text in the tocadapter for filtering.
	 */
	private void filterSearchList(String newSearchText)
	{
		TMLog.ed(getClass(), "filterSearchList");
		if (tocadapter != null)
			tocadapter.filter(newSearchText);
	}

	/*
	 * share the current page
	 */
	private void sharePage()
	{
		// Builds an optional image URI and a filled-in text, then hands both to the share
		// launcher.
		TMLog.ed(getClass(), "sharePage");
		if (!TwixlReaderAndroidActivity.publicationsettings.isAllowSharing() || mActivity == null)
			return;

		String shareSubject = mActivity.getResources().getString(R.string.share);
		Uri shareImageUri = null;
		String textToShare;

		// Get the app_icon if shareType = 'App Icon'
		if (mActivity.properties.getShareType().equalsIgnoreCase("App Icon"))
		{
			// For "App Icon" the bundled icon is re-encoded as a lossless PNG (quality 100) into
			// the saving root as app_icon.png, overwriting any earlier copy. An IOException is
			// only logged, and the URI is still built from the same path afterwards.
			Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.app_icon);
			try
			{
				File app_icon_png = new File(FileLocator.getRootPathForSaving(mActivity), "app_icon.png");
				FileOutputStream fos;
				fos = new FileOutputStream(app_icon_png);
				bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
			} catch (IOException e)
			{
				TMLog.e(getClass(), e);
			}

			String urlToImageWithFileProtocol = "file://" + FileLocator.getRootPathForSaving(mActivity) + "/"
					+ "app_icon.png";
			shareImageUri = Uri.parse(urlToImageWithFileProtocol);
		}

		// Get the issue cover if shareType = 'Issue Cover'
		if (mActivity.properties.getShareType().equalsIgnoreCase("Issue Cover"))
		{
			// For "Issue Cover" an image is attached only if the cover file exists; any other
			// share type, or a missing cover, leaves shareImageUri null and only text is shared.
			File issueCoverFile = TwixlReaderAndroidActivity.publicationsettings.getCoverFile();
			if (issueCoverFile != null && issueCoverFile.exists())
			{
				String urlToImageWithFileProtocol = "file://" + issueCoverFile.getAbsolutePath();
				shareImageUri = Uri.parse(urlToImageWithFileProtocol);
			}
		}

		/*
		 * Get and replace the sharing text.
		 */
		if (ReaderApplication.isKindleFire)
		{
			// Kindle has a different sharing text.
			textToShare = replaceSharePlaceholderText(mActivity.properties.getShareTextAmazon());
		} else
		{
			textToShare = replaceSharePlaceholderText(mActivity.properties.getShareTextGooglePlay());
		}

		// Launch the share activity.
		ActivityLauncher.launchShare(mActivity, shareSubject, shareImageUri, textToShare);
	}

	private String replaceSharePlaceholderText(String template)
	{
		// The article comes from the current article index, and its title is the current page's
		// title, falling back to the article's own title when the page title is null or empty.
		// Each replace substitutes every occurrence of its placeholder. For example, "Read
		// %%articleTitle%% in %%appName%%" with the page title "Spring" and app name "Mag" gives
		// "Read Spring in Mag". Each call also logs a "share" page view with that title, so text
		// is only built when a share actually happens.
		TMLog.ed(getClass(), "replaceSharePlaceholderText");
		String result = null;

		String appName = mActivity.getResources().getString(R.string.app_name);

		Article article = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle);

		// get pageTitle from current page
		String pageTitle = article.getOrientationAwarePage(ReaderApplication.getCurrentPagePosition()).getTitle();
		if (pageTitle == null || pageTitle.isEmpty())
		{
			// get pageTitle from current Article
			pageTitle = article.getTitle();
		}

		result = template;
		String articlename = pageTitle;
		String publicationname = TwixlReaderAndroidActivity.publicationsettings.getName();
		String articleurl = article.getArticleUrlString();
		result = result.replace("%%appName%%", appName);
		result = result.replace("%%articleTitle%%", articlename);
		result = result.replace("%%publicationName%%", publicationname);
		result = result.replace("%%articleURL%%", articleurl);

		// track shared page
		String pageshared = articlename;
		String[] trackActionArray = { "share", pageshared };
		Analytics.trackPageView(false, trackActionArray);

		return result;
	}

	private void handleTOC()
	{
		// Toggles the panel: a visible panel is hidden without clearing the search. Otherwise the
		// panel opens the same way as showTOC, but without forcing the bars visible.
		TMLog.ed(getClass(), "handleTOC");
		if (rlToc.getVisibility() == View.VISIBLE)
		{
			rlToc.setVisibility(View.GONE);
			mActivity.closeActionbar = true;
		} else
		{
			mActivity.closeActionbar = false;
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);

			if (TwixlReaderAndroidActivity.json_articles != null && TwixlReaderAndroidActivity.json_articles.size() > 0)
			{
				rlToc.setVisibility(View.VISIBLE);
				initTOCAdapter(false);
			}
		}
	}

	private void initTOCAdapter(boolean fromBookmarksOnly)
	{
		// Rebuilds the list from json_articles and keeps only articles marked for the scrubber. In
		// bookmarks mode each bookmarked detail page becomes its own TocElement; for example,
		// article 2 with pages 1 and 3 bookmarked yields (article 2, page 1) and (article 2, page
		// 3). In TOC mode whole articles are listed instead.
		TMLog.ed(getClass(), "initTOCAdapter");
		ArrayList<JsonArticle> articles = new ArrayList<JsonArticle>();
		ArrayList<TocElement> articlesbookmarks = new ArrayList<TocElement>();

		articles.clear();

		for (int i = 0; i < TwixlReaderAndroidActivity.json_articles.size(); i++)
		{
			JsonArticle a = TwixlReaderAndroidActivity.json_articles.get(i);

			// Numbers each article by its position in json_articles, the same index that
			// isBookmark is queried with below.
			a.setArticleNumber(i);

			if (a.isShowInScrubber())
			{
				if (fromBookmarksOnly)
				{
					for (int p = 0; p < a.getPages().getDetailPages().size(); p++)
					{
						if (bookmarkhandler.isBookmark(i, p))
							articlesbookmarks.add(new TocElement(a, p));
					}
				} else
					articles.add(a);
			}
		}

		// The active tab is drawn DKGRAY and the other BLACK. The search field is hidden in
		// bookmarks mode because filtering applies only to the article list.
		bFavoritesTab.setBackgroundColor(fromBookmarksOnly ? Color.DKGRAY : Color.BLACK);
		bTocTab.setBackgroundColor(fromBookmarksOnly ? Color.BLACK : Color.DKGRAY);
		actionbar_search.setVisibility(fromBookmarksOnly ? View.GONE : View.VISIBLE);

		if (fromBookmarksOnly)
			tocadapter = new TOCAdapter(mActivity, articlesbookmarks, this, bookmarkhandler, true);
		else
			tocadapter = new TOCAdapter(mActivity, articles, this, bookmarkhandler);

		lvToc.setAdapter(tocadapter);

	}

	/**
	 * The panel is hidden first, resetting closeActionbar and the search, and then the activity
	 * jumps to the chosen article and page.
	 */
	@Override
	public void onJsonArticleSelected(TocElement tocelement)
	{
		TMLog.ed(getClass(), "onJsonArticleSelected");
		this.hideTOC();
		mActivity.doArticleAndPageLink(tocelement.getArticleNumber(), tocelement.getHumanPageNumber(), true);
	}

	public void onArticleFavorited()
	{
		// Flips the bookmark on the current page, taking the page index from articlemap for the
		// current article.
		TMLog.ed(getClass(), "onArticleFavorited");
		int articlenumber = ReaderApplication.currentArticle;
		int pagenumber = ReaderApplication.articlemap.get(articlenumber);

		if (bookmarkhandler.isBookmark(articlenumber, pagenumber))
			removeBookmark();
		else
			addBookmark();
	}

	/**
	 * The isBookmark check keeps a page from being stored twice. Afterwards the icon and any open
	 * list are refreshed so both reflect the change.
	 */
	public void addBookmark()
	{
		int articlenumber = ReaderApplication.currentArticle;
		int pagenumber = ReaderApplication.articlemap.get(articlenumber);

		if (!bookmarkhandler.isBookmark(articlenumber, pagenumber))
			bookmarkhandler.addBookmark(articlenumber, pagenumber);

		showIsBookmarked();

		if (tocadapter != null)
			tocadapter.notifyDataSetChanged();
	}

	public void removeBookmark()
	{
		// Removes the current page's bookmark only if one exists, then refreshes the icon and the
		// open list.
		int articlenumber = ReaderApplication.currentArticle;
		int pagenumber = ReaderApplication.articlemap.get(articlenumber);

		if (bookmarkhandler.isBookmark(articlenumber, pagenumber))
			bookmarkhandler.removeBookmark(articlenumber, pagenumber);

		showIsBookmarked();

		if (tocadapter != null)
			tocadapter.notifyDataSetChanged();
	}

	public void showIsBookmarked()
	{
		// Shows the filled or empty bookmark icon for the current article and page; it is skipped
		// when the layout has no bookmark button.
		TMLog.ed(getClass(), "showIsBookmarked");
		if (ivBookmark != null)
		{
			int articlenumber = ReaderApplication.currentArticle;
			int pagenumber = ReaderApplication.articlemap.get(articlenumber);

			if (bookmarkhandler.isBookmark(articlenumber, pagenumber))
				ivBookmark.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.topbar_bookmark));
			else
				ivBookmark.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.topbar_unchecked_bookmark));

		}
	}

	public boolean isVisible()
	{
		TMLog.ed(getClass(), "isVisible");
		boolean isTopbarShowing = topbar != null && topbar.getVisibility() == View.VISIBLE;
		boolean isBottombarShowing = bottombar != null && bottombar.getVisibility() == View.VISIBLE;
		// The bars count as visible when either of them exists and is VISIBLE.
		return isTopbarShowing || isBottombarShowing;
	}

	@Override
	public void onClick(View view)
	{
		// The branches are independent ifs, but the view ids differ, so at most one runs per
		// click. The favorites tab clears the query first because its list ignores the search
		// field.
		TMLog.ed(getClass(), "onClick");
		int id = view.getId();
		if (id == R.id.bShare)
			sharePage();
		if (id == R.id.bTOC)
			handleTOC();
		if (id == R.id.bTocTab)
			initTOCAdapter(false);
		if (id == R.id.bFavoritesTab)
		{
			clearSearchView();
			initTOCAdapter(true);
		}
		if (id == R.id.ivBookmark)
			onArticleFavorited();
	}

	public void toggle()
	{
		// show and hideEverything both go through setBarVisibility, so on tablets only the top bar
		// flips.
		TMLog.ed(getClass(), "toggle");
		if (isVisible())
			hideEverything();
		else
			show();
	}

	/**
	 * Resolves the drawable by its name at runtime. The indicator is shown only when the
	 * publication has background music and is GONE otherwise, though the image is still set.
	 */
	public void setBackgroundMediaButton(String buttonname)
	{
		TMLog.ed(getClass(), "setBackgroundMediaButton");
		if (bBackgroundMusicIndicator != null)
		{
			bBackgroundMusicIndicator.setVisibility(UIBackgroundMusic.hasBackgroundMusic ? View.VISIBLE : View.GONE);

			int background = mActivity.getResources().getIdentifier(buttonname, "drawable", mActivity.getPackageName());
			bBackgroundMusicIndicator.setImageResource(background);
		}
	}
}
