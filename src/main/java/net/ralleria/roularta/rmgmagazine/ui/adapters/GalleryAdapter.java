/*
 * Pages through a list of pictures in a ViewPager, loading each one from the publication's cache
 * directory. instantiateItem inflates a page and sets the title and legend. If the cached image
 * file exists, it decodes the image and shows it. In full-screen mode the texts are hidden and the
 * image is drawn at twice its decoded size. The fullScreen flag set by updateState is read only
 * when a page is created, and destroyItem removes whichever page the pager hands back.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.PictureEntry;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class GalleryAdapter extends PagerAdapter {

    ArrayList<PictureEntry> data;
    boolean fullScreen = true;
    private static int currentShow;
    private String title;
    private String publicKey;

    public GalleryAdapter(ArrayList<PictureEntry> data, String title, String publicKey) {
        this.data = data;
        this.title = title;
        this.publicKey = publicKey;

    }

    /**
     * The picture file is looked up under "PIMG/" plus the picture url, inside the cache for
     * publicKey. A missing file leaves the page without an image.
     */
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        File cacheFile;
        LayoutInflater inflater = (LayoutInflater) collection.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.gallery_detail_full, null);
        Bitmap bitmap = null;
        int w = 0;
        ImageView imageView = (ImageView) view.findViewById(R.id.imgDetailGallery);
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        TextView txtDes = (TextView) view.findViewById(R.id.txtDes);
        txtDes.setText(data.get(position).getLegend());
        if (null != data && data.size() > 0) {
            cacheFile = Utils
                    .getCacheDirPublicationCover(
                            publicKey,
                            "PIMG/" + data.get(position).getUrl());
            if (null != cacheFile && cacheFile.exists()) {
                try {
                    // w stays 0 and is passed as-is to Utils.decodeFile.
                    bitmap = Utils.decodeFile(cacheFile, w);
                    if (fullScreen) {
                        txtDes.setVisibility(View.GONE);
                        txtTitle.setVisibility(View.GONE);
                        // Doubling the size turns a 400x300 bitmap into 800x600, scaled without
                        // filtering. The decoded bitmap is recycled right after, so only the
                        // scaled copy is used from then on.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, false);
                        bitmap.recycle();
                        bitmap = scaledBitmap;
                    } else {
                        txtDes.setVisibility(View.VISIBLE);
                        txtTitle.setVisibility(View.VISIBLE);
                    }
                    if (null != bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        ((ViewPager) collection).addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {

        // The drawable callback is cleared only when the page object is itself an ImageView; the
        // page is removed from the pager in every case.
        if (obj != null && obj instanceof ImageView) {
            ImageView image = (ImageView) obj;
            if (image.getDrawable() != null) {
                image.getDrawable().setCallback(null);
            }
        }
        ((ViewPager) container).removeView((View) obj);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Pages already built keep their look; the new mode applies only to pages created after this
     * call.
     */
    public void updateState(boolean fullScreen) {
        this.fullScreen = fullScreen;

    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

}
