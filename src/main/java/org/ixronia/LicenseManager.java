/*
 * Decides whether this machine holds a license by way of a signed JSON receipt that binds a
 * hardware identifier to an expiry time. The receipt is requested from a licensing server by
 * POSTing the hardware identifier, checked against an RSA public key bundled as a classpath
 * resource, then checked against this machine's identifier and the current time, and cached as
 * JSON under the user's home directory. checkActivation tries the server first and falls back to
 * the cached receipt, so a machine without a connection still passes while its cached receipt
 * verifies and is unexpired. The server base URL is resolved once at class load and shared by
 * every request.
 */
package org.ixronia;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

public class LicenseManager {

    /**
     * Relative to the user's home directory; getReceiptPath resolves it, and saveReceipt creates
     * the .ixronia directory when it is missing.
     */
    private static final String RECEIPT_FILE = ".ixronia" + File.separator + "license_receipt.json";
    /**
     * Classpath location of a PEM-encoded X.509 RSA public key, read again on every getPublicKey
     * call.
     */
    static final String PUBLIC_KEY_RESOURCE = "/keys/public.pem";

    /**
     * Resolved once when the class initialises, so changing the system property or environment
     * variable later has no effect on a running process.
     */
    static final String SERVER_URL = resolveServerUrl();

    static String getServerUrl() {
        return SERVER_URL;
    }

    private static String resolveServerUrl() {
        String domain = System.getProperty("app.domain");
        if (domain == null || domain.isEmpty()) {
            domain = System.getenv("APP_DOMAIN");
        }
        if (domain == null || domain.isEmpty()) {
            domain = "https://licensing.example";
        }
            
        // Ensure it has a protocol
        if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
            domain = "https://" + domain;
        }
        return domain;
    }
    
    /**
     * Returns a hardware identifier for this machine, used to gate license activations.
     *
     * <p>The identifier is platform-specific:
     * <ul>
     *   <li>macOS: the IOKit {@code IOPlatformUUID} (from {@code ioreg}).</li>
     *   <li>Windows: the {@code MachineGuid} registry value.</li>
     *   <li>Otherwise, or if the platform lookup yields nothing: the first 32 characters of a
     *       URL-safe Base64 SHA-256 hash of the hostname, with a random UUID as last resort.</li>
     * </ul>
     *
     * @return hardware fingerprint, never {@code null}
     */
    public static String getHardwareId() {
        // Matching is by substring on the lowercased OS name, and the "win" test runs before the
        // "mac" test; any other system leaves platformId empty and goes straight to the hostname
        // fallback.
        String os = System.getProperty("os.name").toLowerCase();
        String platformId = "";

        if (os.contains("win")) {
            platformId = readWindowsMachineGuid();
        } else if (os.contains("mac")) {
            platformId = readMacHardwareUUID();
        }

        // Both platform readers return an empty string on any failure, so an empty string is the
        // signal to fall back.
        if (!platformId.isEmpty()) {
            return platformId;
        }

        // Fallback: hash the hostname
        try {
            // A SHA-256 digest is 32 bytes, which encodes to 43 unpadded URL-safe Base64
            // characters, so taking the first 32 never overruns. The result depends only on the
            // hostname, so renaming the machine changes the identifier.
            InetAddress local = InetAddress.getLocalHost();
            String hostname = local.getHostName();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(hostname.getBytes(StandardCharsets.UTF_8));
            String urlSafeId = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
            return urlSafeId.substring(0, 32);
        } catch(Exception e) {
            // Any failure here, such as a local host that cannot be resolved, falls through to a
            // random identifier that differs on every call, so a receipt bound to it will not
            // match on a later run.
            DebugLogger.err("Exception: " + e.getMessage());
        }

        // Last resort: Random UUID
        return UUID.randomUUID().toString().replace("-", "").substring(0, 32);
    }

    /**
     * Takes the first ioreg output line that mentions IOPlatformUUID. For a line shaped
     * "IOPlatformUUID" = "value", splitting on = puts the quoted value in the second part, and
     * removing quotes and trimming leaves the bare value. Returns an empty string if the command
     * fails or no line matches.
     */
    private static String readMacHardwareUUID() {
        StringBuilder uuid = new StringBuilder();
        try {
            String[] cmd = {"/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice"};
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("IOPlatformUUID")) {
                    String[] parts = line.split("=");
                    if (parts.length > 1) {
                        uuid.append(parts[1].replace("\"", "").trim());
                        break;
                    }
                }
            }
            // Stdout is read to the matching line before waiting, and the exit code is ignored.
            process.waitFor();
        } catch (Exception e) {
            DebugLogger.err("Exception: " + e.getMessage());
        }
        return uuid.toString().trim();
    }

    /**
     * Parses reg query output, where the value line holds name, type and data separated by runs of
     * whitespace. Splitting the trimmed line into at most 3 parts keeps any spaces inside the data
     * intact in parts[2]. Returns an empty string if the command fails or no such line appears.
     */
    private static String readWindowsMachineGuid() {
        try {
            Process process = Runtime.getRuntime().exec(
                    new String[]{"reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("MachineGuid")) {
                    String[] parts = line.trim().split("\\s+", 3);
                    if (parts.length >= 3) {
                        process.waitFor();
                        return parts[2].trim();
                    }
                }
            }
            process.waitFor();
        } catch (Exception e) {
            DebugLogger.err("Exception: " + e.getMessage());
        }
        return "";
    }

    /**
     * Strips the PEM header, the footer and all whitespace, Base64-decodes the rest and builds an
     * RSA key from the X.509 SubjectPublicKeyInfo bytes. A missing resource, bad Base64 or a
     * non-RSA key throws, and verifySignature turns that into false.
     */
    static PublicKey getPublicKey() throws Exception {
        try (InputStream is = LicenseManager.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            if (is == null) {
                throw new IllegalStateException("Public key resource not found: " + PUBLIC_KEY_RESOURCE);
            }
            String pem = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            String base64 = pem.replaceAll("-----BEGIN PUBLIC KEY-----", "")
                .replaceAll("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
            byte[] keyBytes = Base64.getDecoder().decode(base64);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        }
    }

    private static Path getReceiptPath() {
        String userHome = System.getProperty("user.home");
        return Paths.get(userHome, RECEIPT_FILE);
    }

    /**
     * Gson-mapped shape of the cache file. The receipt field holds the receipt JSON as a string,
     * exactly as signed, and signature holds its Base64 RSA signature; keeping the receipt as a
     * string rather than a nested object preserves the exact characters the signature covers.
     */
    static class StoredReceipt {
        String receipt;
        String signature;
    }

    static StoredReceipt loadStoredReceipt() {
        return loadStoredReceipt(getReceiptPath());
    }

    /**
     * Returns null when the file is absent, unreadable or not parseable, so callers treat all of
     * these as no receipt, and Gson also returns null for an empty file. A file missing either
     * field yields a StoredReceipt with null in that field, which verifySignature rejects by
     * returning false.
     */
    static StoredReceipt loadStoredReceipt(Path receiptPath) {
        try {
            if (!Files.exists(receiptPath)) {
                return null;
            }
            String json = new String(Files.readAllBytes(receiptPath), StandardCharsets.UTF_8);
            Gson gson = new Gson();
            return gson.fromJson(json, StoredReceipt.class);
        } catch (Exception e) {
            DebugLogger.err("Exception: " + e.getMessage());
            return null;
        }
    }

    static void saveReceipt(String receiptJson, String signatureBase64) {
        saveReceipt(getReceiptPath(), receiptJson, signatureBase64);
    }

    /**
     * Creates the parent directory, then overwrites any existing file with the pair as JSON.
     * Failures are logged and swallowed, so callers cannot tell whether caching succeeded, and
     * none of the callers here makes its result depend on it.
     */
    static void saveReceipt(Path receiptPath, String receiptJson, String signatureBase64) {
        try {
            Files.createDirectories(receiptPath.getParent());
            StoredReceipt stored = new StoredReceipt();
            stored.receipt = receiptJson;
            stored.signature = signatureBase64;
            Gson gson = new Gson();
            String json = gson.toJson(stored);
            Files.write(receiptPath, json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            DebugLogger.err("Exception: " + e.getMessage());
        }
    }

    /**
     * Deletes only the receipt at the default path; afterwards the local fallback in
     * checkActivation has nothing to load until a server call caches a new receipt.
     */
    static void clearCachedReceipt() {
        try {
            Path receiptPath = getReceiptPath();
            if (Files.exists(receiptPath)) {
                Files.delete(receiptPath);
            }
        } catch (Exception e) {
            DebugLogger.err("Exception: " + e.getMessage());
        }
    }

    /**
     * Checks a SHA256withRSA signature over the UTF-8 bytes of data exactly as given, so the
     * receipt string must match what was signed character for character, and reformatting the JSON
     * breaks verification. Any exception, including a null argument, a missing key or malformed
     * Base64, yields false.
     */
    static boolean verifySignature(String data, String signatureBase64) {
        try {
            PublicKey publicKey = getPublicKey();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
            return signature.verify(signatureBytes);
        } catch (Exception e) {
            DebugLogger.err("Exception: " + e.getMessage());
            return false;
        }
    }

    static boolean isReceiptValid(String receiptJson) {
        return isReceiptValid(receiptJson, getHardwareId());
    }

    /**
     * Expects the receipt to be a JSON object. A hardware_uuid that is present must equal
     * expectedHardwareUuid exactly, while an absent one skips the check; expires_at is required
     * and compared as epoch seconds. Parse errors or a non-numeric expires_at return false.
     */
    static boolean isReceiptValid(String receiptJson, String expectedHardwareUuid) {
        try {
            JsonObject receipt = JsonParser.parseString(receiptJson).getAsJsonObject();
            
            // Check hardware UUID first
            JsonElement hardwareUuidElement = receipt.get("hardware_uuid");
            if (hardwareUuidElement != null) {
                String hardwareUuid = hardwareUuidElement.getAsString();
                if (!hardwareUuid.equals(expectedHardwareUuid)) {
                    DebugLogger.err("Receipt hardware UUID mismatch. Receipt: " + hardwareUuid +
                        " Expected: " + expectedHardwareUuid);
                    return false;
                }
            } else {
                DebugLogger.log("Receipt does not contain hardware_uuid field - skipping hardware check");
            }
            
            // Check expires_at
            JsonElement expiresAtElement = receipt.get("expires_at");
            if (expiresAtElement != null) {
                long expiresAt = expiresAtElement.getAsLong();
                long now = System.currentTimeMillis() / 1000L;
                // Strict comparison: with expires_at 1000, a now of 1000 still passes and 1001
                // fails.
                if (now > expiresAt) {
                    DebugLogger.err("Receipt expired. Expires: " + expiresAt + " Now: " + now);
                    return false;
                }
                return true;
            }
            
            DebugLogger.err("Receipt missing expires_at field");
            return false;
        } catch (Exception e) {
            DebugLogger.err("Exception in isReceiptValid: " + e.getMessage());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            DebugLogger.err("Stack trace: " + sw.toString());
            return false;
        }
    }

    /**
     * Checks the signature before reading the contents, then validates against a hardware id
     * computed afresh by getHardwareId, not the one passed to checkActivation.
     */
    private static boolean tryLocalReceipt() {
        StoredReceipt stored = loadStoredReceipt();
        if (stored == null) {
            return false;
        }
        if (!verifySignature(stored.receipt, stored.signature)) {
            DebugLogger.err("Local receipt signature verification failed.");
            return false;
        }
        if (!isReceiptValid(stored.receipt)) {
            return false;
        }
        DebugLogger.log("Local license receipt verified successfully.");
        return true;
    }

   /**
    * POSTs {"hardware_uuid": ...} to /api/activation/check and, on HTTP 200, expects a JSON object
    * with receipt and signature fields. Any other status, an empty or non-object body, missing
    * fields, a bad signature, a failed validity check or an I/O exception returns false. The
    * receipt is cached as soon as its signature verifies and before the validity check, so a
    * signed but expired or mismatched receipt still replaces the cache.
    */
   private static boolean fetchReceiptFromServer(String hardwareUuid) {
        try {
            String urlString = SERVER_URL + "/api/activation/check";
            DebugLogger.log("Fetching receipt from: " + urlString);

            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);

            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("hardware_uuid", hardwareUuid);
            String jsonInputString = requestBody.toString();
            DebugLogger.log("Sending activation request with body: " + jsonInputString);
            // Replaces the Content-Type set above, so the charset=utf-8 form is the one sent.
            // Request properties must be set before getOutputStream, which connects; after that,
            // setting them throws.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                writer.write(jsonInputString);
                writer.flush();
            }

            // Only status 200 is read; any other status, including other 2xx codes, falls through
            // to return false without reading the body.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        // Raw line breaks can only appear between JSON tokens, so trimming and
                        // joining lines leaves string values such as the signed receipt unchanged.
                        response.append(responseLine.trim());
                    }
                    String responseJson = response.toString();
                    DebugLogger.log("Server response: " + responseJson);

                    if (responseJson == null || responseJson.isEmpty()) {
                        DebugLogger.err("Server returned empty response");
                        return false;
                    }

                    JsonObject json;
                    try {
                        json = JsonParser.parseString(responseJson).getAsJsonObject();
                    } catch (Exception e) {
                        DebugLogger.err("Failed to parse server response as JSON: " + e.getMessage());
                        return false;
                    }

                    DebugLogger.log("Parsed JSON keys: " + json.keySet().toString());
                    
                    JsonElement receiptElement = json.get("receipt");
                    JsonElement signatureElement = json.get("signature");
                    
                    if (receiptElement == null || signatureElement == null) {
                        DebugLogger.err("Missing receipt or signature in response. Keys: " + json.keySet().toString());
                        return false;
                    }
                    
                    // Both values must be JSON primitives; an object, an array or a JSON null here
                    // throws, and the outer catch turns that into false.
                    String receipt = receiptElement.getAsString();
                    String signature = signatureElement.getAsString();

                    if (receipt == null || signature == null) {
                        DebugLogger.err("Server response missing receipt or signature. Response: " + responseJson);
                        return false;
                    }

                    if (!verifySignature(receipt, signature)) {
                        DebugLogger.err("Server receipt signature verification failed.");
                        return false;
                    }

                    saveReceipt(receipt, signature);
                    DebugLogger.log("License receipt saved.");

                    if (!isReceiptValid(receipt)) {
                        DebugLogger.err("Server receipt is not valid.");
                        return false;
                    }
                    DebugLogger.log("License receipt is valid.");
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            DebugLogger.err("Could not connect to licensing server.");
            DebugLogger.err("Exception class: " + e.getClass().getName());
            DebugLogger.err("Exception message: " + e.getMessage());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            DebugLogger.err("Stack trace: " + sw.toString());
            return false;
        }
    }

    /**
     * Checks whether this device has a valid, signed license receipt.
     *
     * <p>Tries the server first; falls back to the cached local receipt if the server
     * check does not succeed.
     *
     * @param hardwareUuid identifier returned by {@link #getHardwareId()}
     * @return {@code true} if an unexpired, correctly-signed receipt exists for this device
     */
    public static boolean checkActivation(String hardwareUuid) {
        // The server is contacted on every call, even when a valid cached receipt exists, and the
        // cache is consulted only when that call returns false. The hardwareUuid argument goes
        // only to the server request; the local fallback computes the id again.
        if (fetchReceiptFromServer(hardwareUuid)) {
            return true;
        }
        return tryLocalReceipt();
    }

    /**
     * Transfers an existing license from one machine to another via the licensing server.
     *
     * <p>On success the returned signed receipt is verified, validated and cached locally.
     *
     * @param oldHardwareUuid        hardware ID of the machine that previously held the license
     * @param newHardwareUuid        hardware ID of the machine that should now hold it
     * @param stripeSubscriptionId   the Stripe subscription ID sent with the transfer request
     * @return {@code true} on success; {@code false} on any error (network, signature, validation)
     */
    public static boolean transferLicense(String oldHardwareUuid, String newHardwareUuid, String stripeSubscriptionId) {
        // A null subscription ID is sent as an empty string. The 200 response here nests the pair
        // one level deeper than the check endpoint, as {"receipt": {"receipt": ..., "signature":
        // ...}}, and a missing key throws a NullPointerException that the catch turns into false.
        try {
            URL url = new URL(SERVER_URL + "/api/activation/transfer");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);

            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("old_hardware_uuid", oldHardwareUuid);
            requestBody.addProperty("new_hardware_uuid", newHardwareUuid);
            requestBody.addProperty("stripe_subscription_id", stripeSubscriptionId != null ? stripeSubscriptionId : "");
            String jsonInputString = requestBody.toString();

            // Opening the output stream connects, so every request property must already be set by
            // this point.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                    String responseJson = response.toString();
                    DebugLogger.log("Transfer response: " + responseJson);
                    
                    JsonObject json = JsonParser.parseString(responseJson).getAsJsonObject();
                    String receipt = json.get("receipt").getAsJsonObject().get("receipt").getAsString();
                    String signature = json.get("receipt").getAsJsonObject().get("signature").getAsString();

                    if (!verifySignature(receipt, signature)) {
                        DebugLogger.err("Transfer receipt signature verification failed.");
                        return false;
                    }

                    // Validation runs before saveReceipt and uses getHardwareId, so the receipt is
                    // cached only if it matches the machine running this code, whatever
                    // newHardwareUuid was sent.
                    if (!isReceiptValid(receipt)) {
                        DebugLogger.err("Transfer receipt is not valid.");
                        return false;
                    }

                    saveReceipt(receipt, signature);
                    DebugLogger.log("License transferred and receipt saved.");
                    return true;
                }
            } else {
                DebugLogger.err("Transfer failed with status: " + responseCode);
                return false;
            }
        } catch (Exception e) {
            DebugLogger.err("Could not connect to licensing server for transfer.");
            DebugLogger.err("Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns metadata for the currently cached receipt, or {@code null} if none exists.
     *
     * <p>Reads only the local receipt; the server is not contacted.
     *
     * @return parsed {@link LicenseInfo}, or {@code null} if there is no cached receipt or parsing fails
     */
    public static LicenseInfo getCurrentReceiptInfo() {
        // Neither verifies the signature nor checks hardware or expiry, so it reports whatever the
        // cache file holds. Missing string fields become "unknown", and a missing expires_at
        // becomes 0, which makes isExpired true for any current time.
        StoredReceipt stored = loadStoredReceipt();
        if (stored == null) {
            return null;
        }
        try {
            JsonObject receipt = JsonParser.parseString(stored.receipt).getAsJsonObject();
            
            JsonElement hardwareUuidEl = receipt.get("hardware_uuid");
            JsonElement statusEl = receipt.get("status");
            JsonElement subscriptionStatusEl = receipt.get("subscription_status");
            JsonElement expiresAtEl = receipt.get("expires_at");
            
            String hardwareUuid = hardwareUuidEl != null
                ? hardwareUuidEl.getAsString() : "unknown";
            String status = statusEl != null
                ? statusEl.getAsString() : "unknown";
            String subscriptionStatus = subscriptionStatusEl != null
                ? subscriptionStatusEl.getAsString() : "unknown";
            long expiresAt = expiresAtEl != null
                ? expiresAtEl.getAsLong() : 0L;
            // Captured once here, so isExpired and daysRemaining give stable answers for as long
            // as the snapshot is kept.
            long now = System.currentTimeMillis() / 1000L;
            
            return new LicenseInfo(hardwareUuid, status, subscriptionStatus, expiresAt, now);
        } catch (Exception e) {
            DebugLogger.err("Exception in getCurrentReceiptInfo: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Value object holding metadata from a parsed license receipt.
     *
     * <p>All fields are public and immutable; callers should treat this as a read-only snapshot
     * of the receipt as of {@link #now}.
     */
    public static class LicenseInfo {
        /** Hardware ID embedded in the receipt. */
        public final String hardwareUuid;
        /** License status string from the receipt. */
        public final String status;
        /** Subscription status string from the receipt. */
        public final String subscriptionStatus;
        /** Epoch seconds when this receipt expires. */
        public final long expiresAt;
        /** Current epoch seconds at the time the {@link LicenseInfo} was constructed. */
        public final long now;
        
        /**
         * Constructs a {@link LicenseInfo} snapshot.
         *
         * @param hardwareUuid         hardware ID from the receipt
         * @param status               license status string
         * @param subscriptionStatus   subscription status string
         * @param expiresAt            expiry as epoch seconds
         * @param now                  current time as epoch seconds
         */
        public LicenseInfo(String hardwareUuid, String status, String subscriptionStatus, long expiresAt, long now) {
            this.hardwareUuid = hardwareUuid;
            this.status = status;
            this.subscriptionStatus = subscriptionStatus;
            this.expiresAt = expiresAt;
            this.now = now;
        }
        
        /**
         * Returns {@code true} if the receipt's expiry date has already passed.
         *
         * @return whether the receipt is expired
         */
        public boolean isExpired() {
            // Uses the same strict comparison as isReceiptValid, so a receipt whose expires_at
            // equals now is not yet expired.
            return now > expiresAt;
        }
        
        /**
         * Returns the number of full days remaining until the receipt expires.
         *
         * @return days remaining, or {@code 0} if already expired
         */
        public long daysRemaining() {
            // Integer division by the 86400 seconds in a day truncates partial days, so 129600
            // seconds left (1.5 days) gives 1. A negative difference is clamped to 0.
            return Math.max(0, (expiresAt - now) / 86400);
        }
    }
}
