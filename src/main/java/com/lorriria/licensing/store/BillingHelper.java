/*
 * Talks to the Play Store in-app billing service (API version 3, "inapp" items) to check support,
 * read owned purchases and item details, and buy items, verifying each purchase signature with the
 * app's RSA public key. startSetup binds the service and stores it in the service field, which
 * queryInventory and launchPurchaseFlow both use, so they need setup to have connected first.
 * queryInventory works on its own thread and posts its answer to the main thread through
 * mainHandler. launchPurchaseFlow stores the request code and listener, and handleActivityResult
 * consumes them when the Store's result reaches the caller's activity.
 */
package com.lorriria.licensing.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    /**
     * Codes 0 and 3 are the billing service's own response codes; the negative ones are produced
     * here, so they never collide with a code the service returns.
     */
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    static final int ERROR_REMOTE_EXCEPTION = -1001;
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_VERIFICATION_FAILED = -1003;
    static final int ERROR_SEND_INTENT_FAILED = -1004;
    static final int ERROR_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";

    /**
     * Holds the application context, not the caller's, so binding and package queries do not keep
     * an activity alive.
     */
    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the billing service connects and cleared when it disconnects.
     */
    private IInAppBillingService service;
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    // publicKey: the app's Base64-encoded RSA public key that signs its purchases
    public BillingHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    /**
     * Reports the result through listener once: at once with code 3 when no service answers the
     * bind intent or binding fails, otherwise from onServiceConnected after asking
     * isBillingSupported.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricts the bind to the Play Store package, so no other app can answer it.
        intent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult result;
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                    result = new BillingResult(response, response == RESPONSE_OK
                            ? "Setup successful." : "In-app billing is not supported.");
                } catch (RemoteException e) {
                    result = new BillingResult(ERROR_REMOTE_EXCEPTION, "Billing service failed during setup.");
                }
                // Runs on every connection, so a reconnect after onServiceDisconnected reports
                // setup to the listener again.
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable."));
        }
    }

    // Reads the owned purchases and, if asked, the details of those and of moreSkus off the main
    // thread; the listener is answered on the main thread.
    public void queryInventory(final boolean querySkuDetails, final List<String> moreSkus,
                               final OnInventoryListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any LicenseException drops the whole inventory: the listener then gets the
                // exception's result and a null registry, even if some purchases had already been
                // added.
                LicenseRegistry inventory = new LicenseRegistry();
                BillingResult result = new BillingResult(RESPONSE_OK, "Inventory refresh successful.");
                try {
                    queryPurchases(inventory);
                    if (querySkuDetails) {
                        querySkuDetails(inventory, moreSkus);
                    }
                } catch (LicenseException e) {
                    result = e.getError();
                    inventory = null;
                }
                final BillingResult finalResult = result;
                final LicenseRegistry finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Adds each owned purchase to inventory, failing with the service's code, -1001 for a remote
     * failure or -1002 for unreadable JSON.
     */
    private void queryPurchases(LicenseRegistry inventory) throws LicenseException {
        try {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, null);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != RESPONSE_OK) {
                throw new LicenseException(response, "Error querying owned items.");
            }
            // The two lists are parallel: signature i belongs to purchase i.
            List<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < purchases.size(); i++) {
                // One purchase whose signature fails to verify fails the whole query with -1003.
                if (!verifyPurchase(purchases.get(i), signatures.get(i))) {
                    throw new LicenseException(ERROR_VERIFICATION_FAILED, "Purchase signature verification failed.");
                }
                inventory.addLicense(new Purchase(purchases.get(i)));
            }
        } catch (RemoteException e) {
            throw new LicenseException(ERROR_REMOTE_EXCEPTION, "Billing service failed querying owned items.", e);
        } catch (JSONException e) {
            throw new LicenseException(ERROR_BAD_RESPONSE, "Bad purchase data.", e);
        }
    }

    /**
     * Asks details for every owned product plus each extra SKU for which the registry finds no
     * license ids. For example, owned "a" and moreSkus ["a", "b"] ask for "a" and "b" when "a" is
     * found and "b" is not.
     */
    private void querySkuDetails(LicenseRegistry inventory, List<String> moreSkus) throws LicenseException {
        ArrayList<String> skus = new ArrayList<>();
        for (Purchase purchase : inventory.getLicenses()) {
            skus.add(purchase.getProductId());
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (inventory.findLicenseIds(sku).isEmpty()) {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask for, the remote call is skipped and the inventory keeps no product
        // details.
        if (skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        try {
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE, query);
            int response = details.getInt("RESPONSE_CODE");
            if (response != RESPONSE_OK) {
                throw new LicenseException(response, "Error querying item details.");
            }
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addProduct(new SkuDetails(json));
            }
        } catch (RemoteException e) {
            throw new LicenseException(ERROR_REMOTE_EXCEPTION, "Billing service failed querying item details.", e);
        } catch (JSONException e) {
            throw new LicenseException(ERROR_BAD_RESPONSE, "Bad item details.", e);
        }
    }

    /**
     * On success the Store's purchase screen is started through the given activity; its result
     * must be passed to handleActivityResult. Every failure is answered at once with a null
     * purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener) {
        try {
            Bundle buyIntent = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, "");
            int response = buyIntent.getInt("RESPONSE_CODE");
            if (response != RESPONSE_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // Stored only after the buy intent is obtained, so a remote failure leaves any earlier
            // pending request in place.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new BillingResult(ERROR_REMOTE_EXCEPTION, "Billing service failed to buy item."), null);
        } catch (IntentSender.SendIntentException e) {
            // Clears the listener so a later activity result with the same request code is not
            // taken as this purchase.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(ERROR_SEND_INTENT_FAILED, "Failed to start the purchase."), null);
        }
    }

    // Takes the result of the purchase request; false for any other request.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Clearing purchaseListener before answering means each purchase is answered once; a
        // repeated result returns false.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        BillingResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as success, leaving the decision to resultCode and
        // the signature check.
        int response = data == null ? RESPONSE_OK : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        // Cancel takes priority: a non-OK resultCode gives -1005 whatever the response code says.
        // With RESULT_OK and RESPONSE_CODE 1, the result is (1, "Purchase failed.").
        if (resultCode != Activity.RESULT_OK || data == null) {
            result = new BillingResult(ERROR_USER_CANCELLED, "Purchase canceled.");
        } else if (response != RESPONSE_OK) {
            result = new BillingResult(response, "Purchase failed.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                // A missing purchase data or signature extra makes verifyPurchase return false,
                // giving -1003.
                if (verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                    purchase = new Purchase(purchaseData);
                    result = new BillingResult(RESPONSE_OK, "Purchase successful.");
                } else {
                    result = new BillingResult(ERROR_VERIFICATION_FAILED, "Purchase signature verification failed.");
                }
            } catch (JSONException e) {
                result = new BillingResult(ERROR_BAD_RESPONSE, "Bad purchase data.");
            }
        }
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    // SHA1withRSA signature of the purchase data, checked against the app's public key
    private boolean verifyPurchase(String purchaseData, String signature) {
        // Missing data or signature always fails verification.
        if (purchaseData == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is decoded on each call; a malformed key or signature is caught below and
            // reported as a failed verification rather than an exception.
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(ByteCodec.decode(publicKey))));
            verifier.update(purchaseData.getBytes());
            return verifier.verify(ByteCodec.decode(signature));
        } catch (GeneralSecurityException | DecodingException e) {
            return false;
        }
    }
}
