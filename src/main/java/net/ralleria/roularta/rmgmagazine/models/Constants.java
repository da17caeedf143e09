package net.ralleria.roularta.rmgmagazine.models;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.utils.DeviceUuidFactory;

/**
 * App-wide values: the folder that holds the downloaded issues and covers, and the device id sent
 * to the backend.
 */
public class Constants {

    /**
     * The app's data folder on external storage, laid out as the old app's ".LV" folder: issues
     * under pdf/, covers under covers/. It sits in the app's external files folder, the root the
     * embedded reader resolves TwixlIntent's ".LV/pdf/..." path against.
     */
    public static final String CACHE_FOLDER_NAME = RMGApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath()
            + "/." + RMGApplication.GROUP_CODE;

    /**
     * The stable id of this device (see DeviceUuidFactory), the same on every call.
     */
    public static String getDeviceId() {
        // Builds a new factory on each call and needs getAppContext, so it is usable only after
        // RMGApplication.onCreate.
        return new DeviceUuidFactory(RMGApplication.getAppContext(), false).getDeviceUuid().toString();
    }
}
