/*
 * Exercises LicenseManager's static checks against a local licence server script that refuses
 * every request. user.home is moved to a temporary folder so saved receipts land there. Network
 * calls, receipt parsing and the saved-receipt path are checked separately. The last case clears
 * its cached receipt so it can't leak into later cases.
 */
package org.ixronia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start's licence job, against the licence stand-in that always refuses. */
class LicenseManagerTest {
    @TempDir static Path home;

    @BeforeAll
    static void pointAtStandIn() throws Exception {
        // The port comes from the server that TestSupport starts, and app.domain sends the licence
        // calls to it.
        System.setProperty("app.domain", "http://127.0.0.1:" + TestSupport.startStandIn("licence_server.py"));
        System.setProperty("user.home", home.toString());
    }

    @Test
    void theStandInRefusesActivationAndTransfer() {
        String id = LicenseManager.getHardwareId();
        assertFalse(LicenseManager.checkActivation(id));
        assertFalse(LicenseManager.transferLicense("old-machine", id, "sub_123"));
        assertNull(LicenseManager.loadStoredReceipt(), "a refusal stores no receipt");
    }

    @Test
    void receiptValidityChecksHardwareAndExpiry() {
        long now = System.currentTimeMillis() / 1000L;
        // Each of the first three receipts fails on one field: another machine's hardware id, an
        // expiry 100 s in the past, or no expiry at all. Only the last one is valid.
        assertFalse(LicenseManager.isReceiptValid("{\"hardware_uuid\":\"other\",\"expires_at\":" + (now + 100) + "}", "mine"));
        assertFalse(LicenseManager.isReceiptValid("{\"hardware_uuid\":\"mine\",\"expires_at\":" + (now - 100) + "}", "mine"));
        assertFalse(LicenseManager.isReceiptValid("{\"hardware_uuid\":\"mine\"}", "mine"));
        assertTrue(LicenseManager.isReceiptValid("{\"hardware_uuid\":\"mine\",\"expires_at\":" + (now + 100) + "}", "mine"));
    }

    @Test
    void receiptInfoComesFromTheSavedReceipt() {
        long now = System.currentTimeMillis() / 1000L;
        // The expiry is three days and a minute ahead, so whole days remaining come out as 3. With
        // no hardware_uuid in the receipt, info reports "unknown".
        LicenseManager.saveReceipt("{\"status\":\"active\",\"subscription_status\":\"trialing\",\"expires_at\":"
            + (now + 3 * 86400 + 60) + "}", "c2lnbmF0dXJl");
        LicenseManager.LicenseInfo info = LicenseManager.getCurrentReceiptInfo();
        assertEquals("active", info.status);
        assertEquals("trialing", info.subscriptionStatus);
        assertEquals("unknown", info.hardwareUuid);
        assertFalse(info.isExpired());
        assertEquals(3, info.daysRemaining());
        assertFalse(LicenseManager.checkActivation(LicenseManager.getHardwareId()),
            "an unsigned receipt does not pass the check");
        LicenseManager.clearCachedReceipt();
    }
}
