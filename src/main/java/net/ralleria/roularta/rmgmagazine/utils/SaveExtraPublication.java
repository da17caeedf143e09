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

import org.apache.commons.io.FileUtils;

/**
 * Keeps the downloaded extra editions (publications without a publication date), so the kiosk can
 * list them offline. They are stored as a Gson JSON list in one file of the app's data folder, in
 * the order they were first saved.
 */
public class SaveExtraPublication {

    private static final String FILE_NAME = "extraPublications.json";

    private static File getFile() {
        // CACHE_FOLDER_NAME is the folder of the file, so changing it moves where saved
        // publications are looked for.
        return new File(Constants.CACHE_FOLDER_NAME, FILE_NAME);
    }

    /**
     * Adds the publication to the saved list, or replaces the saved entry with the same key in
     * place.
     */
    public static synchronized void savePublicationAsJson(Publication publication, Context context) {
        // Read-modify-write of the whole file. The methods are static synchronized, so one call's
        // read and write never interleave with another call's.
        ArrayList<Publication> publications = readFromJson();
        boolean replaced = false;
        for (int i = 0; i < publications.size(); i++) {
            // Only the first entry with the key is replaced, and it keeps its position in the
            // list.
            if (publications.get(i).getPublicationKey().equals(publication.getPublicationKey())) {
                publications.set(i, publication);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            publications.add(publication);
        }
        writeToJson(publications);
    }

    /**
     * The saved publications; an empty list when none are saved or the file cannot be read.
     */
    public static synchronized ArrayList<Publication> readFromJson() {
        File file = getFile();
        if (file.exists()) {
            try {
                Type type = new TypeToken<ArrayList<Publication>>(){}.getType();
                // Gson gives null for an empty file, which falls through to the empty list.
                ArrayList<Publication> publications = new Gson().fromJson(FileUtils.readFileToString(file, "UTF-8"), type);
                if (publications != null) {
                    return publications;
                }
            } catch (Exception e) {
                Utils.errorLog("SaveExtraPublication", e);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Removes the saved entry with the same key.
     */
    public static synchronized void deletePublicationFromJson(Publication publication) {
        ArrayList<Publication> publications = readFromJson();
        Iterator<Publication> iterator = publications.iterator();
        while (iterator.hasNext()) {
            // Every entry with the key is removed, not only the first.
            if (iterator.next().getPublicationKey().equals(publication.getPublicationKey())) {
                iterator.remove();
            }
        }
        // The file is written back even when no entry matched.
        writeToJson(publications);
    }

    private static void writeToJson(ArrayList<Publication> publications) {
        try {
            // The whole list replaces the file. A failed write is only logged, so callers cannot
            // tell that it failed.
            FileUtils.writeStringToFile(getFile(), new Gson().toJson(publications), "UTF-8");
        } catch (Exception e) {
            Utils.errorLog("SaveExtraPublication", e);
        }
    }
}
