/*
 * Full-screen image gallery fed by the intent extras LINK_IMAGE, TITLE and PUBLIC_KEY, which are
 * shown through a ViewPager and GalleryAdapter. A single tap flips fullScreen. updateDisplayState
 * then hides or shows the logo and arrows, passes the state to the adapter and rebinds it while
 * keeping the current page. The arrow buttons step one page at a time, and scrolling refreshes the
 * "n/total" counter and the arrows. With no image list an error dialog is shown instead, and the
 * pager, adapter and gesture detector are never set up.
 */
package net.ralleria.roularta.rmgmagazine.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.ui.adapters.GalleryAdapter;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class ArticleDetailGalleryActivity extends Activity implements
        View.OnClickListener {

	private ViewPager viewPager;
	private GalleryAdapter adapter;
	private ImageView btnClose;
    private ImageView goToLeft;
    private ImageView goToRight;
	private LinearLayout logoOnTop;
	private TextView galeryPicturesCounter;
	/**
	 * Starts false and is flipped only by a confirmed single tap.
	 */
	private boolean fullScreen = false;
	
	/**
	 * Created only when the intent carries an image list.
	 */
	GestureDetector tapGestureDetector;

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			fullScreen = !fullScreen;
			updateDisplayState();
			return super.onSingleTapConfirmed(e);
		}
	}

    /**
     * Must run after the views are looked up in onCreate. Without a pager or adapter it only
     * updates the logo.
     */
    private void updateDisplayState() {
		if (fullScreen) {
			logoOnTop.setVisibility(View.GONE);
		} else {
			logoOnTop.setVisibility(View.VISIBLE);
		}

		// no gallery was set up when the intent carried no images
		if (viewPager == null || adapter == null) {
			return;
		}

        updateDisplayArrow();

		adapter.updateState(fullScreen);
		findViewById(R.id.bdg_gallery).setPadding(
				Utils.convertDpToPx(17, this),
				Utils.convertDpToPx(15, this),
				Utils.convertDpToPx(13, this),
				Utils.convertDpToPx(16, this));

		// setAdapter resets the pager to its first page, so the current index is saved first and
		// then restored without animation. Rebinding makes the pages rebuild using the state just
		// passed to the adapter.
		int currentItem = viewPager.getCurrentItem();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(currentItem, false);
	}

    /**
     * Needs both the pager and the adapter set. The left arrow shows unless the pager is on the
     * first page, and the right arrow unless it is on the last. INVISIBLE keeps each arrow's space
     * in the layout. With 3 images at index 2, the left arrow is visible and the right is
     * invisible.
     */
    public void updateDisplayArrow() {
        if (fullScreen) {
            goToLeft.setVisibility(View.GONE);
            goToRight.setVisibility(View.GONE);
        } else {
            if (viewPager.getCurrentItem() > 0) {
                goToLeft.setVisibility(View.VISIBLE);
            } else {
                goToLeft.setVisibility(View.INVISIBLE);
            }
            if (viewPager.getCurrentItem() < adapter.getCount() - 1) {
                goToRight.setVisibility(View.VISIBLE);
            } else {
                goToRight.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Phones are locked to portrait. Other devices keep the default orientation.
		if (Utils.isPhone(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		RMGApplication.getInstance().setBaseActivityContext(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.article_detail_gallery);

		btnClose = (ImageView) findViewById(R.id.btnClosePopup);
		btnClose.setOnClickListener(this);
		galeryPicturesCounter = (TextView) findViewById(R.id.galery_pictures_counter);
		logoOnTop = (LinearLayout) findViewById(R.id.logo);

        goToLeft = (ImageView) findViewById(R.id.go_to_left);
        goToLeft.setOnClickListener(this);
        goToRight = (ImageView) findViewById(R.id.go_to_right);
        goToRight.setOnClickListener(this);

		btnClose.setImageBitmap(Utils.getCloseImage(ArticleDetailGalleryActivity.this));

		
        final ArrayList imageList;
        String title;
        String pKey;

		Intent i = getIntent();
        // Get the gallery images from the intent
    	imageList = i.getParcelableArrayListExtra("LINK_IMAGE");
        title = i.getStringExtra("TITLE");
        pKey = i.getStringExtra("PUBLIC_KEY");

		if (imageList == null) {
			showErrorDialog();
		} else {
			viewPager = (ViewPager) findViewById(R.id.pager);
			// On a new instance the adapter is always null here, so one is created once.
			if (adapter==null)
				adapter = new GalleryAdapter(imageList, title, pKey);
			tapGestureDetector = new GestureDetector(this, new MyGestureDetector()); 
			
			// Binds the Adapter to the ViewPager
			viewPager.setAdapter(adapter);
			viewPager.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					tapGestureDetector.onTouchEvent(event);
					
					// Returning false lets the pager still handle swipes while the detector only
					// watches for taps.
					return false;
				}
			});


			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// The counter is 1-based: position 0 of 5 images shows "1/5".
					galeryPicturesCounter.setText((position + 1) + "/" + imageList.size());
                    updateDisplayArrow();
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
		}

		// Runs in both branches. After an error it only sets the logo visibility, because there is
		// no pager.
		updateDisplayState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// Re-applies the current state, including the fixed padding and the adapter rebind, after
		// a configuration change that the activity handles itself.
		updateDisplayState();
		super.onConfigurationChanged(configuration);
	}

	/**
	 * to show when an error message is requested
	 */
	private void showErrorDialog() {
		// The OK button does nothing beyond the dialog's own dismissal, so the activity stays open
		// with no gallery.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		builder.setMessage("There is error");

		builder.setPositiveButton(getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnClosePopup) {
			finish();
		} else if (v.getId() == R.id.go_to_left) {
            // The arrow buttons jump without animation. ViewPager clamps an index outside the
            // adapter's range to the nearest valid page.
            viewPager.setCurrentItem(viewPager.getCurrentItem()-1, false);
        } else if (v.getId() == R.id.go_to_right) {
            viewPager.setCurrentItem(viewPager.getCurrentItem()+1, false);
        }
	}
}
