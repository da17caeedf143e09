/*
 * Lets the user choose a region from the map returned by WebservicesController.getKWRegios. The
 * chosen region's key is stored in shared preferences. The dialog then closes itself and the
 * settings dialog and restarts the home activity. When the map is null, the dialog closes itself
 * at once.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

public class RegioPickerDialog extends AppCompatDialog {

    private HomeActivity parent;
    private SettingsDialog settingsDialog;
    private LinkedHashMap<Integer,String> regiosHashMap;
    private ListView regioList;

    /**
     * Not cancelable, so the back key or a touch outside cannot close it; only choosing a region
     * or a null region map closes it.
     */
    public RegioPickerDialog(final HomeActivity parent, SettingsDialog settingsDialog) {
        super(parent);
        this.parent = parent;
        this.settingsDialog = settingsDialog;
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_regio_picker_dialog);

        regioList = (ListView) findViewById(R.id.regio_list) ;

        // If this is null, nothing is listed and the dialog closes itself below.
        regiosHashMap = WebservicesController.getKWRegios();
        if(regiosHashMap != null) {
            // Region names are added in the map's iteration order, which a LinkedHashMap keeps as
            // insertion order, so list positions follow the map.
            final ArrayList<String> regios = new ArrayList<>();
            for (Map.Entry<Integer,String> entry : regiosHashMap.entrySet()) {
                regios.add(entry.getValue());
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                    getContext(),
                    android.R.layout.simple_list_item_1,
                    regios );
            regioList.setAdapter((arrayAdapter));
            regioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    // Maps the tapped name back to its key by scanning values. With duplicate
                    // names, the first matching key wins; if nothing matches, regio stays 0.
                    String object = regios.get(position);
                    int regio =0;
                    for(Map.Entry<Integer,String> entry : regiosHashMap.entrySet()) {
                        if(entry.getValue().equals(object)) {
                            regio = entry.getKey();
                            break;
                        }
                    }
                    // Saves the region first, then closes both dialogs. It clears
                    // showedPublicationDate before restarting the activity.
                    SharedPreferencesManager.setRegio(getContext(),regio);
                    getDialog().dismiss();
                    if(settingsDialog != null) {
                        settingsDialog.dismiss();
                    }
                    RMGApplication.getInstance().showedPublicationDate = null;
                    parent.restartActivity();
                }
            });
        } else {
            getDialog().dismiss();
        }
    }

    /**
     * Returns this dialog for use inside the item click listener.
     */
    private RegioPickerDialog getDialog() {
        return this;
    }
}
