package net.ralleria.roularta.rmgmagazine.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of an article: its file name under the PIMG folder, credits and legend.
 * Parcelable, as the gallery receives the list through an intent.
 */
public class PictureEntry implements Parcelable {

    private String url;
    private String credits;
    private String legend;

    public PictureEntry() {
    }

    private PictureEntry(Parcel in) {
        url = in.readString();
        credits = in.readString();
        legend = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    public String getLegend() {
        return legend;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(credits);
        dest.writeString(legend);
    }

    public static final Parcelable.Creator<PictureEntry> CREATOR = new Parcelable.Creator<PictureEntry>() {
        @Override
        public PictureEntry createFromParcel(Parcel source) {
            return new PictureEntry(source);
        }

        @Override
        public PictureEntry[] newArray(int size) {
            return new PictureEntry[size];
        }
    };
}
