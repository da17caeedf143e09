/*
 * Builds the settings controls from the values in SharedPreferencesManager when the dialog is
 * created. Every change is written back at once through a listener, with no save or cancel step.
 * The reader choice maps stored codes to radio buttons and back, the on/off buttons are wired
 * through bind, and the region and FAQ buttons open further dialogs on the parent HomeActivity.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDialog;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.tracking.FirebaseController;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

/**
 * The app's settings: the layout an issue opens in, the delete warning, notifications,
 * personalized content and ads, the region (through RegioPickerDialog) and the FAQ page.
 */
public class SettingsDialog extends AppCompatDialog {
    /**
     * Typed as HomeActivity because RegioPickerDialog and WebViewDialog are both built on it.
     */
    private final HomeActivity parent;

    public SettingsDialog(HomeActivity parent) {
        super(parent);
        this.parent = parent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_dialog);
        setTitle(R.string.settings);

        RadioGroup readerChoice = findViewById(R.id.settings_reader);
        int preference = SharedPreferencesManager.getMagazinePreference(getContext());
        // The stored MAGAZINE code 1 checks the magazine button and TABLET's 2 checks the tablet
        // button. Any other value, such as NOPREF's 0 or an unknown number, checks the ask button.
        // The button is checked before the listener is set, so the initial value is not written
        // back.
        readerChoice.check(preference == Reader.MAGAZINE.getReaderPrefCode() ? R.id.settings_reader_magazine
                : preference == Reader.TABLET.getReaderPrefCode() ? R.id.settings_reader_tablet : R.id.settings_reader_ask);
        // This is the reverse mapping: the ask button stores NOPREF, so 0 or an unknown stored
        // code becomes 0 after the next change.
        readerChoice.setOnCheckedChangeListener((group, checkedId) -> SharedPreferencesManager.setMagazinePreference(getContext(),
                checkedId == R.id.settings_reader_magazine ? Reader.MAGAZINE
                        : checkedId == R.id.settings_reader_tablet ? Reader.TABLET : Reader.NOPREF));

        bind(R.id.settings_delete_warning, SharedPreferencesManager.shouldShowDeleteWarning(getContext()),
                (button, on) -> SharedPreferencesManager.setShouldShowDeleteWarning(getContext(), on));
        bind(R.id.settings_notifications, SharedPreferencesManager.getNotificationsPreference(getContext()),
                (button, on) -> SharedPreferencesManager.setNotificationsPreference(getContext(), on));
        // Firebase's consent user properties follow a change only when they are set again.
        bind(R.id.settings_personalized_content, SharedPreferencesManager.getAllowPersonalizedContent(getContext()), (button, on) -> {
            SharedPreferencesManager.setAllowPersonalizedContent(getContext(), on);
            FirebaseController.getInstance().setUserProperties(getContext());
        });
        bind(R.id.settings_personalized_ads, SharedPreferencesManager.getAllowPersonalizedAds(getContext()), (button, on) -> {
            SharedPreferencesManager.setAllowPersonalizedAds(getContext(), on);
            FirebaseController.getInstance().setUserProperties(getContext());
        });

        findViewById(R.id.settings_region).setOnClickListener(v -> new RegioPickerDialog(parent, this).show());
        // The FAQ URL depends on whether the parent counts as a phone, and it is built anew on
        // each tap.
        findViewById(R.id.settings_faq).setOnClickListener(v ->
                new WebViewDialog(parent, new WebserviceConstants().getFaqUrl(Utils.isPhone(parent))).show());
    }

    /**
     * Wires one on/off button to its preference.
     */
    private void bind(int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CompoundButton button = findViewById(id);
        // The state is set before the listener is attached. Otherwise the initial setChecked would
        // fire the listener and write the preference back, or refresh the Firebase properties, on
        // every open.
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }
}
