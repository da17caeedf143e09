package net.ralleria.roularta.rmgmagazine.ui.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;

import net.ralleria.roularta.rmgmagazine.R;

/**
 * Base of the app's store screens: binds the store's in-app billing service, buys an issue or an
 * extra edition and reads what was bought.
 */
public class BaseActivity extends AppCompatActivity {
    public static final int BILLING_API_VERSION = 3;
    public static final int REQUEST_PURCHASE = 1001;

    /** The bound billing service, null while it is not bound. */
    public static IInAppBillingService billingService;

    /**
     * The service field is static, so every screen sees the last connection, and any screen's
     * disconnect clears it for all of them.
     */
    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            onBillingServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that getBoughtBundle and purchase report no service instead of calling a
            // dead binder.
            billingService = null;
        }
    };
    private boolean billingBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is required: bindService rejects an implicit service intent on
        // newer Android versions.
        billing.setPackage("com.android.vending");
        // bindService returns false when the store cannot be bound. Only a bound connection is
        // unbound in onDestroy, because unbindService throws on an unknown connection.
        billingBound = bindService(billing, billingConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (billingBound)
            unbindService(billingConnection);
        super.onDestroy();
    }

    /** Called once the billing service is bound. */
    protected void onBillingServiceConnected() {
    }

    /**
     * The store's answer on the bought products (RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST ...), or
     * null without a billing service.
     */
    public Bundle getBoughtBundle() {
        if (billingService == null)
            return null;
        try {
            // The last argument is the continuation token; null asks for the first page of
            // purchases.
            return billingService.getPurchases(BILLING_API_VERSION, getPackageName(), "inapp", null);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Starts the store's purchase flow for the product (an issue, or an extra edition).
     */
    public void purchase(String sku, boolean isExtra) {
        try {
            Bundle buy = (billingService == null) ? null
                    : billingService.getBuyIntent(BILLING_API_VERSION, getPackageName(), sku, "inapp", isExtra ? "extra" : "issue");
            // A response code of 0 means the store accepted the request. Any other code, or having
            // no service, ends in the toast.
            if (buy == null || buy.getInt("RESPONSE_CODE") != 0) {
                Toast.makeText(this, R.string.purchase_not_possible, Toast.LENGTH_LONG).show();
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // The store's answer arrives in onActivityResult with REQUEST_PURCHASE.
            startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Toast.makeText(this, R.string.purchase_not_possible, Toast.LENGTH_LONG).show();
        }
    }
}
