package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;

import org.apache.commons.io.FileUtils;

/**
 * Keeps the publication dates of downloaded issues, so the kiosk and home screen can list them
 * offline. They are stored as a Gson JSON list in one file of the app's data folder, in the order
 * they were first saved.
 */
public class SavePublicationDate {

    private static final String FILE_NAME = "publicationDates.json";

    private static File getFile() {
        // CACHE_FOLDER_NAME is the folder of the file, so changing it moves where saved dates are
        // looked for.
        return new File(Constants.CACHE_FOLDER_NAME, FILE_NAME);
    }

    /**
     * Adds the date to the saved list, or replaces the saved entry with the same date in place.
     */
    public static synchronized void savePublicationDateAsJson(PublicationDate publicationDate, Context context) {
        // Read-modify-write of the whole file. The methods are static synchronized, so one call's
        // read and write never interleave with another call's.
        ArrayList<PublicationDate> publicationDates = readFromJson();
        boolean replaced = false;
        for (int i = 0; i < publicationDates.size(); i++) {
            // Dates are compared with equals. Only the first match is replaced, and it keeps its
            // position in the list.
            if (publicationDates.get(i).getDate().equals(publicationDate.getDate())) {
                publicationDates.set(i, publicationDate);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            publicationDates.add(publicationDate);
        }
        writeToJson(publicationDates);
    }

    /**
     * The saved dates; an empty list when none are saved or the file cannot be read.
     */
    public static synchronized ArrayList<PublicationDate> readFromJson() {
        File file = getFile();
        if (file.exists()) {
            try {
                Type type = new TypeToken<ArrayList<PublicationDate>>(){}.getType();
                // Gson gives null for an empty file, which falls through to the empty list.
                ArrayList<PublicationDate> publicationDates = new Gson().fromJson(FileUtils.readFileToString(file, "UTF-8"), type);
                if (publicationDates != null) {
                    return publicationDates;
                }
            } catch (Exception e) {
                Utils.errorLog("SavePublicationDate", e);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Removes the saved entry with the same date.
     */
    public static synchronized void deletePublicationDateFromJson(PublicationDate publicationDate) {
        ArrayList<PublicationDate> publicationDates = readFromJson();
        Iterator<PublicationDate> iterator = publicationDates.iterator();
        while (iterator.hasNext()) {
            // Every entry with the date is removed, not only the first.
            if (iterator.next().getDate().equals(publicationDate.getDate())) {
                iterator.remove();
            }
        }
        writeToJson(publicationDates);
    }

    /**
     * Removes the publication (by key) from the saved dates; a date left without publications is
     * removed as well.
     */
    public static synchronized void deletePublicationFromJson(Publication publication) {
        // The publication lists of the copies just read are edited, then the whole list is written
        // back.
        ArrayList<PublicationDate> publicationDates = readFromJson();
        Iterator<PublicationDate> iterator = publicationDates.iterator();
        while (iterator.hasNext()) {
            PublicationDate publicationDate = iterator.next();
            // The removal reaches the file only if getPublicationList returns the date's own list,
            // and that list must be modifiable. A publication listed under several dates is
            // removed from all of them.
            Iterator<Publication> publications = publicationDate.getPublicationList().iterator();
            while (publications.hasNext()) {
                if (publications.next().getPublicationKey().equals(publication.getPublicationKey())) {
                    publications.remove();
                }
            }
            // A date whose list was already empty before this call is dropped as well.
            if (publicationDate.getPublicationList().isEmpty()) {
                iterator.remove();
            }
        }
        writeToJson(publicationDates);
    }

    private static void writeToJson(ArrayList<PublicationDate> publicationDates) {
        try {
            // The whole list replaces the file. A failed write is only logged, so callers cannot
            // tell that it failed.
            FileUtils.writeStringToFile(getFile(), new Gson().toJson(publicationDates), "UTF-8");
        } catch (Exception e) {
            Utils.errorLog("SavePublicationDate", e);
        }
    }
}
