/*
 * Exercises HOEActivity's store and licence code under Robolectric, with PlayStoreStandIn as the
 * billing service when setUpStore(true) registers it. Each test starts from a freshly built
 * activity and an empty static responses list. Store requests are made through
 * ShadowHOEActivity.call, and each callback string, which begins with the request id passed in, is
 * read in arrival order by response(). The last two tests bypass the store and check isPurchased
 * and LicenseChecker's cache in the "schc" shared preferences.
 */
package com.lorriria.licensing;

import static com.lorriria.licensing.ShadowHOEActivity.call;
import static com.lorriria.licensing.ShadowHOEActivity.idleUntil;
import static com.lorriria.licensing.ShadowHOEActivity.responses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.PlayStoreStandIn;
import com.lorriria.licensing.store.LicenseChecker;
import com.lorriria.licensing.store.LicenseRegistry;
import com.lorriria.licensing.store.Purchase;
import com.lorriria.licensing.store.SkuDetails;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Purchase JSON with purchaseState 0; the cache test stores the same product with state 2 and
     * gets 2 back from checkLicense.
     */
    private static final String SWORD = "{\"productId\":\"sword\",\"purchaseState\":0}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlayStoreStandIn store = new PlayStoreStandIn();

    @Before
    public void startGame() {
        HOEActivity.initialize();
        // responses is static, so without clearing it a callback left over from an earlier test
        // would be read as this test's answer.
        responses.clear();
        Robolectric.buildActivity(HOEActivity.class).setup();
    }

    // the engine's next callback
    private String response() throws InterruptedException {
        // Waits until at least one callback has arrived; remove(0) then takes the oldest, so
        // answers are read first in, first out.
        idleUntil(() -> !responses.isEmpty());
        return responses.remove(0);
    }

    private String setUpStore(boolean installed) throws Exception {
        // With installed false, nothing resolves the bind intent, and setup is expected to answer
        // "7 Canceled Init Failed false".
        if (installed) {
            // registered for the billing bind, as the Play Store app is on a device
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.android.vending";
            info.serviceInfo.name = "InAppBillingService";
            // Both registrations are needed: the ResolveInfo lets package manager queries for the
            // bind intent find a service, and the shadow's bind mapping hands store as the binder
            // to whatever binds with that intent.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
        }
        // Always request id 7, so both expected setup strings begin with "7".
        call(() -> {
            HOEActivity.initializePlayStore(7);
            return null;
        });
        return response();
    }

    @Test
    public void storeSetupReportsWhetherTheStoreAnswers() throws Exception {
        assertEquals("7 Canceled Init Failed false", setUpStore(false));
        // The same test instance sets up a second time; this time the bound store answers billing
        // as supported.
        assertEquals("7 Succeded Init OK true", setUpStore(true));
    }

    @Test
    public void inventoryHoldsWhatIsOwnedAndFailsOnUnverifiedPurchases() throws Exception {
        setUpStore(true);
        call(() -> {
            HOEActivity.loadInventory(Arrays.asList("sword"), 8);
            return null;
        });
        assertEquals("8 Succeded Inventory success true", response());
        assertNull(HOEActivity.inventory.getLicense("sword"));

        // From now on getPurchases returns this one purchase with this signature, and the next
        // load (id 9) is expected to fail.
        store.own(SWORD, "c2lnbmF0dXJl");
        // Cleared first so the assertNull below shows the failed load left no inventory, rather
        // than the earlier one surviving.
        HOEActivity.inventory = null;
        call(() -> {
            HOEActivity.loadInventory(Arrays.asList("sword"), 9);
            return null;
        });
        assertEquals("9 Canceled Inventory failed false", response());
        assertNull(HOEActivity.inventory);
    }

    @Test
    public void purchaseRefusedByTheStoreIsCanceled() throws Exception {
        setUpStore(true);
        call(() -> {
            HOEActivity.purchase("sword", 9);
            return null;
        });
        assertEquals("9 Canceled Unable to buy item. false", response());
        assertFalse(HOEActivity.isPurchased("sword"));
    }

    @Test
    public void ownershipComesFromTheInventoryOrElseTheStoredLicence() throws Exception {
        LicenseRegistry stored = new LicenseRegistry();
        stored.addLicense(new Purchase(SWORD));
        LicenseChecker.storeLicenses(app, stored);
        // Only the stored registry is consulted here: sword is in it, shield is not.
        assertTrue(HOEActivity.isPurchased("sword"));
        assertFalse(HOEActivity.isPurchased("shield"));

        // Once an inventory is set, it decides alone: shield now counts as owned and sword, still
        // stored, no longer does.
        HOEActivity.inventory = new LicenseRegistry();
        HOEActivity.inventory.addLicense(new Purchase("{\"productId\":\"shield\",\"purchaseState\":0}"));
        HOEActivity.inventory.addProduct(new SkuDetails("{\"productId\":\"shield\"}"));
        assertTrue(HOEActivity.isPurchased("shield"));
        assertFalse(HOEActivity.isPurchased("sword"));
        assertEquals("shield", HOEActivity.purchaseDetails("shield").getProductId());
    }

    @Test
    public void licenceCacheKeepsLevelsForThisInstallOnly() throws Exception {
        LicenseRegistry licenses = new LicenseRegistry();
        licenses.addLicense(new Purchase("{\"productId\":\"sword\",\"purchaseState\":2}"));
        LicenseChecker.storeLicenses(app, licenses);
        // The stored purchaseState comes back as the level (2), while a product never stored gives
        // 1.
        assertEquals(2, LicenseChecker.checkLicense(app, "sword"));
        assertEquals(1, LicenseChecker.checkLicense(app, "shield"));

        SharedPreferences prefs = app.getSharedPreferences("schc", Context.MODE_PRIVATE);
        // Every cached entry except "validator" is overwritten; the next check then gives 1 and
        // empties the preferences.
        for (String key : prefs.getAll().keySet()) {
            if (!key.equals("validator")) {
                prefs.edit().putString(key, "corrupted").commit();
            }
        }
        assertEquals(1, LicenseChecker.checkLicense(app, "sword"));
        assertTrue(prefs.getAll().isEmpty());

        LicenseChecker.storeLicenses(app, licenses);
        // A changed validator also makes the check give 1, and only one entry is left afterwards.
        prefs.edit().putString("validator", "another install").commit();
        assertEquals(1, LicenseChecker.checkLicense(app, "sword"));
        assertEquals(1, prefs.getAll().size());
    }
}
