/*
 * Holds one magazine issue as a flat record of flags, counts, file names and prices, and lets
 * Android pass it between components as a Parcelable. Values arrive through the long constructor,
 * the two partial constructors or the setters. Only the long constructor seeds price and skuId
 * with "0". writeToParcel and the Parcel constructor handle the same 27 fields in one fixed order,
 * and CREATOR links the two when the framework rebuilds an instance. getPublicationDate takes its
 * value from the tail of publicationKey, not from the date field.
 */
package net.ralleria.roularta.rmgmagazine.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Publication implements Parcelable {
    private boolean otl;
    private boolean otlPdf;
    private boolean sol;
    private boolean pdf;
    private boolean text;
    private int aantalTar;
    private String cover;
    private String date;
    private String editionCode;
    private String firstPDFWINZip;
    private String firstPDFZip;
    private String lastUpdate;
    private int nr;
    private String path;
    /**
     * getPublicationDate returns the last eight characters of this key, so a shorter key makes
     * that method throw.
     */
    private String publicationKey;
    private int tolAndroidZip;
    private int tolNonretineZip;
    private int tolRetinaZip;
    private String totalPDFWINZip;
    private String totalPDFZip;
    private int year;
    private String magazineName;
    private int priceCategory;
    private String skuId;
    /**
     * Stored as text. The long constructor seeds it with "0"; the other constructors leave it null
     * until setPrice is called.
     */
    private String price;
    private boolean isExtra;
    /**
     * No constructor sets this field; it is filled only by setLocalPathToCover or restored from a
     * Parcel.
     */
    private String localPathToCover;

    /**
     * Copies every argument into its field, sets price and skuId to the string "0", and leaves
     * localPathToCover null.
     */
    public Publication(boolean otl, boolean otlPdf, boolean sol, boolean pdf, boolean text, int aantalTar, String cover, String date, String editionCode, String firstPDFWINZip, String firstPDFZip, String lastUpdate, int nr, String path, String publicationKey, int tolAndroidZip, int tolNonretineZip, int tolRetinaZip, String totalPDFWINZip, String totalPDFZip, int year, String magazineName, int priceCategory, boolean isExtra) {
        this.otl = otl;
        this.otlPdf = otlPdf;
        this.sol = sol;
        this.pdf = pdf;
        this.text = text;
        this.aantalTar = aantalTar;
        this.cover = cover;
        this.date = date;
        this.editionCode = editionCode;
        this.firstPDFWINZip = firstPDFWINZip;
        this.firstPDFZip = firstPDFZip;
        this.lastUpdate = lastUpdate;
        this.nr = nr;
        this.path = path;
        this.publicationKey = publicationKey;
        this.tolAndroidZip = tolAndroidZip;
        this.tolNonretineZip = tolNonretineZip;
        this.tolRetinaZip = tolRetinaZip;
        this.totalPDFWINZip = totalPDFWINZip;
        this.totalPDFZip = totalPDFZip;
        this.year = year;
        this.magazineName = magazineName;
        this.priceCategory = priceCategory;
        this.price = "0";
        this.skuId = "0";
        this.isExtra = isExtra;
    }

    /**
     * Stores only the magazine name and key; every other field keeps its Java default (false, 0 or
     * null).
     */
    public Publication(String magazineName, String publicationKey, String priceCategory) {
        this.magazineName = magazineName;
        this.publicationKey = publicationKey;
    }

    /**
     * Sets only price and skuId; every flag, count and other string stays at its Java default.
     */
    public Publication(String price, String skuId) {
        this.price = price;
        this.skuId = skuId;
    }

    /**
     * Leaves every field at its Java default, so here price and skuId are null rather than "0".
     */
    public Publication() {
    }

    public boolean isOtl() {
        return otl;
    }

    public void setOtl(boolean otl) {
        this.otl = otl;
    }

    public boolean isPdf() {
        return pdf;
    }

    public void setPdf(boolean pdf) {
        this.pdf = pdf;
    }

    public boolean isText() {
        return text;
    }

    public void setText(boolean text) {
        this.text = text;
    }

    public int getAantalTar() {
        return aantalTar;
    }

    public void setAantalTar(int aantalTar) {
        this.aantalTar = aantalTar;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEditionCode() {
        return editionCode;
    }

    public void setEditionCode(String editionCode) {
        this.editionCode = editionCode;
    }

    public String getFirstPDFWINZip() {
        return firstPDFWINZip;
    }

    public void setFirstPDFWINZip(String firstPDFWINZip) {
        this.firstPDFWINZip = firstPDFWINZip;
    }

    public String getFirstPDFZip() {
        return firstPDFZip;
    }

    public void setFirstPDFZip(String firstPDFZip) {
        this.firstPDFZip = firstPDFZip;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public int getNr() {
        return nr;
    }

    public void setNr(int nr) {
        this.nr = nr;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPublicationKey() {
        return publicationKey;
    }

    /**
     * Takes the trailing eight characters of publicationKey, so "ABC12345678" gives "12345678". A
     * key shorter than eight characters throws StringIndexOutOfBoundsException, and a null key
     * throws NullPointerException.
     */
    public String getPublicationDate() {
        return publicationKey.substring(publicationKey.length() - 8);
    }

    public void setPublicationKey(String publicationKey) {
        this.publicationKey = publicationKey;
    }

    public int getTolAndroidZip() {
        return tolAndroidZip;
    }

    public void setTolAndroidZip(int tolAndroidZip) {
        this.tolAndroidZip = tolAndroidZip;
    }

    public int getTolNonretineZip() {
        return tolNonretineZip;
    }

    public void setTolNonretineZip(int tolNonretineZip) {
        this.tolNonretineZip = tolNonretineZip;
    }

    public int getTolRetinaZip() {
        return tolRetinaZip;
    }

    public void setTolRetinaZip(int tolRetinaZip) {
        this.tolRetinaZip = tolRetinaZip;
    }

    public String getTotalPDFWINZip() {
        return totalPDFWINZip;
    }

    public void setTotalPDFWINZip(String totalPDFWINZip) {
        this.totalPDFWINZip = totalPDFWINZip;
    }

    public String getTotalPDFZip() {
        return totalPDFZip;
    }

    public void setTotalPDFZip(String totalPDFZip) {
        this.totalPDFZip = totalPDFZip;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getMagazineName() {
        return magazineName;
    }

    public void setMagazineName(String magazineName) {
        this.magazineName = magazineName;
    }

    public int getPriceCategory() {
        return priceCategory;
    }

    public void setPriceCategory(int priceCategory) {
        this.priceCategory = priceCategory;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isExtra() {
        return isExtra;
    }

    public void setExtra(boolean extra) {
        isExtra = extra;
    }

    public boolean isOtlPdf() {
        return otlPdf;
    }

    public void setOtlPdf(boolean otlPdf) {
        this.otlPdf = otlPdf;
    }

    public boolean isSol() {
        return sol;
    }

    public void setSol(boolean sol) {
        this.sol = sol;
    }

    public String getLocalPathToCover() {
        return localPathToCover;
    }

    public void setLocalPathToCover(String localPathToCover) {
        this.localPathToCover = localPathToCover;
    }

    @Override
    public String toString() {
        // Prints most fields for logging; otlPdf, sol, price, skuId, isExtra and localPathToCover
        // are not included.
        return "Publication{" +
                "otl=" + otl +
                ", pdf=" + pdf +
                ", text=" + text +
                ", aantalTar=" + aantalTar +
                ", cover='" + cover + '\'' +
                ", date='" + date + '\'' +
                ", editionCode='" + editionCode + '\'' +
                ", firstPDFWINZip='" + firstPDFWINZip + '\'' +
                ", firstPDFZip='" + firstPDFZip + '\'' +
                ", lastUpdate='" + lastUpdate + '\'' +
                ", nr=" + nr +
                ", path='" + path + '\'' +
                ", publicationKey='" + publicationKey + '\'' +
                ", tolAndroidZip=" + tolAndroidZip +
                ", tolNonretineZip=" + tolNonretineZip +
                ", tolRetinaZip=" + tolRetinaZip +
                ", totalPDFWINZip='" + totalPDFWINZip + '\'' +
                ", totalPDFZip='" + totalPDFZip + '\'' +
                ", year=" + year +
                ", magazineName='" + magazineName + '\'' +
                ", priceCategory=" + priceCategory +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor that needs special Parcel handling.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 for true and 0 for false. The write order here
        // must match the read order in the Parcel constructor field by field, or values shift into
        // the wrong fields on the receiving side.
        dest.writeByte(this.otl ? (byte) 1 : (byte) 0);
        dest.writeByte(this.otlPdf ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sol ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pdf ? (byte) 1 : (byte) 0);
        dest.writeByte(this.text ? (byte) 1 : (byte) 0);
        dest.writeInt(this.aantalTar);
        dest.writeString(this.cover);
        dest.writeString(this.date);
        dest.writeString(this.editionCode);
        dest.writeString(this.firstPDFWINZip);
        dest.writeString(this.firstPDFZip);
        dest.writeString(this.lastUpdate);
        dest.writeInt(this.nr);
        dest.writeString(this.path);
        dest.writeString(this.publicationKey);
        dest.writeInt(this.tolAndroidZip);
        dest.writeInt(this.tolNonretineZip);
        dest.writeInt(this.tolRetinaZip);
        dest.writeString(this.totalPDFWINZip);
        dest.writeString(this.totalPDFZip);
        dest.writeInt(this.year);
        dest.writeString(this.magazineName);
        dest.writeInt(this.priceCategory);
        // price is written before skuId, the reverse of their declaration order, and the Parcel
        // constructor reads them in that same order.
        dest.writeString(this.price);
        dest.writeString(this.skuId);
        dest.writeByte(this.isExtra ? (byte) 1 : (byte) 0);
        // Written last, so the local cover path survives a Parcel round trip even though no
        // constructor sets it.
        dest.writeString(this.localPathToCover);
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; any byte other than 0
     * becomes true.
     */
    protected Publication(Parcel in) {
        this.otl = in.readByte() != 0;
        this.otlPdf = in.readByte() != 0;
        this.sol = in.readByte() != 0;
        this.pdf = in.readByte() != 0;
        this.text = in.readByte() != 0;
        this.aantalTar = in.readInt();
        this.cover = in.readString();
        this.date = in.readString();
        this.editionCode = in.readString();
        this.firstPDFWINZip = in.readString();
        this.firstPDFZip = in.readString();
        this.lastUpdate = in.readString();
        this.nr = in.readInt();
        this.path = in.readString();
        this.publicationKey = in.readString();
        this.tolAndroidZip = in.readInt();
        this.tolNonretineZip = in.readInt();
        this.tolRetinaZip = in.readInt();
        this.totalPDFWINZip = in.readString();
        this.totalPDFZip = in.readString();
        this.year = in.readInt();
        this.magazineName = in.readString();
        this.priceCategory = in.readInt();
        this.price = in.readString();
        this.skuId = in.readString();
        this.isExtra = in.readByte() != 0;
        this.localPathToCover = in.readString();
    }

    /**
     * The Android framework uses this to rebuild Publication objects and arrays from a Parcel, and
     * finds it only as a public static field named CREATOR.
     */
    public static final Parcelable.Creator<Publication> CREATOR = new Parcelable.Creator<Publication>() {
        @Override
        public Publication createFromParcel(Parcel source) {
            return new Publication(source);
        }

        @Override
        public Publication[] newArray(int size) {
            // Returns an array of the requested size with every slot null; the framework fills the
            // slots itself.
            return new Publication[size];
        }
    };
}
