package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUuidFactory {
	
    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    /**
     * Shared by every instance; once set, later constructor arguments, including isNumberOnly, are
     * ignored.
     */
    protected static volatile UUID uuid;
   
    public DeviceUuidFactory(Context context , boolean isNumberOnly) {
       

        // Double-checked locking; the volatile field makes the second check see a value set by
        // another thread.
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                        
                if (uuid == null) {
                    final SharedPreferences prefs = context.getSharedPreferences( PREFS_FILE, 0);
                    final String id = prefs.getString(PREFS_DEVICE_ID, null );

                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                    	if(isNumberOnly){
                    		// In number-only mode the stored id is ignored and a fresh random UUID
                    		// is used for the rest of the process.
                    		uuid = UUID.randomUUID();
                    	}else{
                    		uuid = UUID.fromString(id);
                    	}
                        
                    } else {

                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                        // Use the Android ID unless it's broken, in which case fallback on deviceId,
                        // unless it's not available, then fallback on a random number which we store
                        // to a prefs file
                        try {
                        		
                            // This one Android ID value is treated as unusable, so the code falls
                            // back to the telephony device id; a missing one gives a random id.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                            	if(isNumberOnly){
                        			uuid = UUID.randomUUID();
                        		}else{
                        			// A name-based UUID of the Android ID gives the same value on
                        			// every run for the same Android ID.
                        			uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                        		}
                            } else if(isNumberOnly || androidId == null){
                                uuid = UUID.randomUUID();
                            } else {
                            
                                 final String deviceId = ((TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
                                 Log.i("UUid", "from telephony service: " + deviceId);
                                 // Falls back to a random UUID when there is no device id.
                                 uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                            }
                        }catch(UnsupportedEncodingException e ){
                            throw new RuntimeException(e);
                        }

                        // Write the value out to the prefs file
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
                    }
                }
            }
        }
    }

    public  UUID  getDeviceUuid() {
        return uuid;
    }
}
