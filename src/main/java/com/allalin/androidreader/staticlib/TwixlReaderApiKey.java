/*
 * Checks a licence key. It base64-decodes the key, RSA-decrypts it with an embedded public key,
 * splits the plaintext into five fields and checks expiry, platform and package name. The
 * constructor runs decryption and then parsing. Parsing does nothing if decryption produced no
 * text. The first failure stored in error makes isValid false, so callers read getError for the
 * reason. The licensee, expiry, platforms, application id and nag-screen fields are only filled
 * when the plaintext has at least five parts.
 */
package com.allalin.androidreader.staticlib;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;

public class TwixlReaderApiKey {

    private String encryptedKey;
    private String decryptedKey;
    private Context context;
    private String error;

    private Date expiryDate;
    private ArrayList<String> platforms;
    private String applicationId;
    private String licensee;
    /**
     * Starts as true from the constructor and is changed only by a successfully parsed fifth
     * field.
     */
    private Boolean showNagScreen;

    public TwixlReaderApiKey(String key, Context context){
        this.encryptedKey = key;
        this.setError(null);
        this.setShowNagScreen(true);
        this.setContext(context);

        // The order matters because parseKey reads decryptedKey, which is only set here.
        this.decryptKey();
        this.parseKey();
    }

    public boolean isValid(){
        return (this.error == null?true:false);
    }

    private void decryptKey(){
        TMLog.ed(this.getClass(), "decryptKey");

        if(this.encryptedKey==null || this.encryptedKey.length()==0)
        {
            this.error = "API key is missing or empty (10000)";
        }
        else
        {
            try
            {
                // Any failure is caught below and reported as code 10001. This covers malformed
                // base64, a key that does not match the embedded public key, or a bad block.
                byte[] encrypedPwdBytes = Base64Util.decode(this.encryptedKey);
                byte[] publicKeyBytes = Base64Util.decode(this.getPublicKey());
                X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
                Cipher cipher = Cipher.getInstance("RSA");
                // Decrypting with a public key recovers data that was encrypted with the matching
                // private key.
                cipher.init(Cipher.DECRYPT_MODE, pubKey);
                byte[] plainTextPwdBytes = cipher.doFinal(encrypedPwdBytes);
                this.decryptedKey = new String(plainTextPwdBytes, "UTF-8");

            }
            catch (Exception e)
            {
                TMLog.e(this.getClass(), "ERROR", e);
                this.error = "API key is invalid (10001)";
            }
        }
    }

    private void parseKey(){
        TMLog.ed(this.getClass(), "parseKey");
        // An empty or null plaintext means decryption already failed and set its error, so there
        // is nothing to parse.
        if(this.decryptedKey==null || this.decryptedKey.length()==0){}
        else{
            try{

                TMLog.d(this.getClass(), this.decryptedKey);
                // The split uses the literal separator "|#@#|". A plaintext of five fields joined
                // by it yields licensee, expiry date, "+"-joined platforms, application id and a
                // 0/1 nag flag, in that order.
                String[] parts = this.decryptedKey.split("\\|\\#@\\#\\|");
                TMLog.d(this.getClass(), Arrays.toString(parts));

                // Having fewer than five parts gives code 10003. Any extra parts are ignored.
                if (parts.length<5){
                    this.setError("API key is invalid (10003)");

                }else{
                    this.setLicensee(parts[0]);
                    this.setExpiryDate(parseDate(parts[1]));
                    this.setPlatforms( new ArrayList<String>(Arrays.asList(parts[2].split("\\+"))) );
                    this.setApplicationId(parts[3]);
                    // Any nonzero number turns the nag screen on. A non-numeric value throws
                    // NumberFormatException and ends as code 10002.
                    this.setShowNagScreen((Integer.parseInt(parts[4])==0 ? false : true));

                    // An empty date field gives a null expiry, and such keys never expire.
                    if(this.getExpiryDate()!=null && (new Date()).after(this.getExpiryDate())){
                        this.setError("Your API expired on: "+parts[1]);

                    }else if(!this.getPlatforms().contains("android")){
                        this.setError("Your API key cannot be used for iOS (10005)");

                    }else if(this.getApplicationId()!=null && this.getApplicationId().length()>0){
                        String identifier = getContext().getPackageName();
                        if(!this.getApplicationId().equalsIgnoreCase(identifier)){
                            this.setError("Your API key cannot be used for this application id (10006)");
                        }
                    }
                }

            }catch (Exception e){
                TMLog.e(this.getClass(), "ERROR", e);
                // Any parse exception, including a date that parseDate rejects, becomes code
                // 10002.
                this.error = "API key is invalid (10002)";
            }
        }
    }

    /**
     * Expects year-month-day numbers joined by "-". A result of null means the key has no expiry.
     */
    private Date parseDate(String dateString) throws Exception{
        TMLog.ed(this.getClass(), "parseDate");

        if(dateString!=null && !dateString.equalsIgnoreCase("") && dateString.length()!=0){
            String[] dateParts = dateString.split("-");

            // Any field count other than three throws. parseKey turns that into code 10002.
            if (dateParts.length!=3){
                throw new Exception("Failed to parse date");

            }else{
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts[2]));
                // Calendar months start at zero, so a month field of "3" becomes the value 2.
                calendar.set(Calendar.MONTH, Integer.parseInt(dateParts[1])-1);
                calendar.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
                calendar.set(Calendar.HOUR, 12);
                calendar.set(Calendar.MINUTE, 00);
                calendar.set(Calendar.SECOND, 00);
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

                return calendar.getTime();
            }

        }else{
            return null;
        }
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Context _context) {
        this.context = _context;
    }

    public String getLicensee() {
        return licensee;
    }

    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public ArrayList<String> getPlatforms() {
        return platforms;
    }

    public void setPlatforms(ArrayList<String> platforms) {
        this.platforms = platforms;
    }

    public Boolean getShowNagScreen() {
        return showNagScreen;
    }

    public void setShowNagScreen(Boolean showNagScreen) {
        this.showNagScreen = showNagScreen;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    private String getPublicKey(){
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxUwEVhur6nm4eRsc14d0\n" +
                "e9QtX75kggC3mXudDzWpuie/gD9zntyCwHskH3wi2V1/ZfyLlwL5EkhJ3yj27AVV\n" +
                "aPIQ+rAn3bA/BVc2NzyEbi5/C6JmlmInAQnR6e1JAGlHaskSKwP4Tk1v1wZMM1sF\n" +
                "UMTSKrT1gZx4yv5pvQde3+X35EQjOqS3MhofU7Dm61WljQ80q0T+MmwnSKHjx+5X\n" +
                "dhnKT9rRfTygrNbyP96Zq+byTl64WOp0mHoNfkzzMQAQVKneREJf4wNxyPZFmT0b\n" +
                "Qmtq3mM9A84YOA6M7HMEynLTjoNQ0pvbVvHjqPqWx1ZiLhIGJ2lQhxxbLPZqT3HA\n" +
                "OwIDAQAB";
    }
}
