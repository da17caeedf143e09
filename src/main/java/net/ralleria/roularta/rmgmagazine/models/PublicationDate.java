/*
 * Groups the publications that share one date string, together with a price and an optional key
 * for that date. The constructor seeds the price with "0", and getPrice strips spaces from
 * whatever value was stored.
 */
package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

public class PublicationDate {

    private String date;
    private ArrayList<Publication> publicationList;
    private String price;
    private String publicationDateKey;


    public PublicationDate(String date, ArrayList<Publication> publicationList) {
        this.date = date;
        this.publicationList = publicationList;
        // Price starts at "0", while publicationDateKey stays null until setPublicationDateKey is
        // called.
        this.price = "0";
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public ArrayList<Publication> getPublicationList() {
        return publicationList;
    }

    public void setPublicationList(ArrayList<Publication> publicationList) {
        this.publicationList = publicationList;
    }

    public String getPrice() {
        // Removes every space, so a stored "1 234" comes back as "1234"; a null set through
        // setPrice is returned as null.
        if (price != null) {
            return price.replace(" ", "");
        }
        return null;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPublicationDateKey() {
        return publicationDateKey;
    }

    public void setPublicationDateKey(String publicationDateKey) {
        this.publicationDateKey = publicationDateKey;
    }

    @Override
    public String toString() {
        return "PublicationDate{" +
                "date='" + date + '\'' +
                ", publicationList=" + publicationList +
                ", price='" + price + '\'' +
                ", publicationDateKey='" + publicationDateKey + '\'' +
                '}';
    }
}
