package org.ixronia;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * ModelManager handles downloading, caching, and verifying ONNX model files.
 * 
 * LICENSING NOTE: This class downloads Meta's HTDemucs weights, which are
 * under Meta's research license. Commercial use status requires verification.
 */
public class ModelManager {
    
    private static final Logger log = Logger.getLogger(ModelManager.class.getName());
    
    /** Base of the model URLs: the model.base.url property, else MODEL_BASE_URL, else the published address. */
    static final String MODEL_BASE_URL = resolveModelBaseUrl();

    private static String resolveModelBaseUrl() {
        String base = System.getProperty("model.base.url");
        if (base == null || base.isEmpty()) {
            base = System.getenv("MODEL_BASE_URL");
        }
        if (base == null || base.isEmpty()) {
            base = "https://huggingface.co/StemSplitio/htdemucs-6s-onnx/resolve/main";
        }
        return base;
    }

    // Model configurations with placeholder SHA256 hashes
    // TODO_VERIFY: Update these with actual model checksums
    private static final ModelInfo PRIMARY_MODEL = new ModelInfo(
        "htdemucs_6s_fp16weights.onnx",
        MODEL_BASE_URL + "/htdemucs_6s_fp16weights.onnx",
        "TODO_VERIFY", // SHA256 hash - verify the actual model checksum
        136_000_000L, // ~136MB for FP16
        new String[]{"drums", "bass", "other", "vocals", "guitar", "piano"},
        343980, // HTDemucs segment length (samples at 44.1kHz, ~7.8 seconds)
        44100,
        85995  // 25% of segment for overlap
    );
    
    private static final ModelInfo FALLBACK_MODEL = new ModelInfo(
        "htdemucs_6s.onnx",
        MODEL_BASE_URL + "/htdemucs_6s.onnx",
        "TODO_VERIFY", // SHA256 hash - verify the actual model checksum
        258_000_000L, // ~258MB for FP32 (fallback)
        new String[]{"drums", "bass", "other", "vocals", "guitar", "piano"},
        343980,
        44100,
        85995
    );
    
    private static final String MODEL_DIR = System.getProperty("user.home") + "/.ixronia/models";
    
    public static final String LICENSE_NOTICE =
        "This feature uses Meta Research weights (htdemucs_6s) downloaded on first use. " +
        "These weights are provided for research purposes per Meta's license. " +
        "Commercial users should evaluate licensing requirements.";
    
    // Download progress callback
    private final Consumer<DownloadProgress> progressCallback;
    
    public ModelManager(Consumer<DownloadProgress> progressCallback) {
        this.progressCallback = progressCallback;
    }
    
    /**
     * Download progress information.
     */
    public static class DownloadProgress {
        public final long currentBytes;
        public final long totalBytes;
        public final double percent;
        public final String message;
        
        public DownloadProgress(long current, long total, double percent, String message) {
            this.currentBytes = current;
            this.totalBytes = total;
            this.percent = percent;
            this.message = message;
        }
    }
    
    /**
     * Model metadata.
     */
    public static class ModelInfo {
        public final String name;
        public final String url;
        public final String sha256;
        public final long sizeBytes;
        public final String[] stems;
        public final int segmentSamples;
        public final int sampleRate;
        public final int overlapSamples;
        
        public ModelInfo(String name, String url, String sha256, long sizeBytes, 
                        String[] stems, int segmentSamples, int sampleRate, int overlapSamples) {
            this.name = name;
            this.url = url;
            this.sha256 = sha256;
            this.sizeBytes = sizeBytes;
            this.stems = stems;
            this.segmentSamples = segmentSamples;
            this.sampleRate = sampleRate;
            this.overlapSamples = overlapSamples;
        }
    }
    
    /**
     * Get the model file, downloading if necessary.
     * 
     * @param preferFp16 Use the FP16 model (smaller) instead of the FP32 one
     * @return Path to the ONNX model file
     * @throws IOException if download fails
     * @throws InterruptedException if interrupted
     */
    public File getModelFile(boolean preferFp16) throws IOException, InterruptedException {
        ModelInfo model = preferFp16 ? PRIMARY_MODEL : FALLBACK_MODEL;
        File modelFile = new File(MODEL_DIR, model.name);
        
        // Check if already exists and valid
        if (modelFile.exists() && verifyChecksum(modelFile, model.sha256)) {
            log.info("Model found in cache: " + modelFile.getAbsolutePath());
            return modelFile;
        }
        
        // Download
        log.info("Downloading model: " + model.name + " from " + model.url);
        reportProgress(0, model.sizeBytes, "Starting download...");
        
        // Downloaded under a separate name, so only a complete download takes the model's name
        File partFile = new File(MODEL_DIR, model.name + ".part");
        try {
            downloadWithProgress(model.url, partFile, model.sizeBytes);
            Files.move(partFile.toPath(), modelFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            
            // Verify checksum
            if (!model.sha256.equals("TODO_VERIFY") && !verifyChecksum(modelFile, model.sha256)) {
                log.warning("Checksum verification failed for " + model.name);
                modelFile.delete();
                throw new IOException("Model checksum verification failed");
            }
            
            reportProgress(model.sizeBytes, model.sizeBytes, "Download complete");
            log.info("Model downloaded successfully: " + modelFile.getAbsolutePath());
            return modelFile;
            
        } catch (IOException | InterruptedException e) {
            log.severe("Model download failed: " + e.getMessage());
            // Clean up partial download
            if (partFile.exists()) {
                partFile.delete();
            }
            throw e;
        }
    }
    
    /**
     * Download file with progress reporting.
     */
    private void downloadWithProgress(String urlString, File dest, long expectedSize) 
            throws IOException, InterruptedException {
        dest.getParentFile().mkdirs();
        
        // Check for resume
        long existingBytes = dest.exists() ? dest.length() : 0;
        boolean resume = existingBytes > 0 && existingBytes < expectedSize;
        
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile raf = null;
        
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent", "IxroNia/1.0");
            
            if (resume) {
                conn.setRequestProperty("Range", "bytes=" + existingBytes + "-");
                log.info("Resuming download from byte " + existingBytes);
            }
            
            int responseCode = conn.getResponseCode();
            if (responseCode != 200 && responseCode != 206) {
                throw new IOException("HTTP " + responseCode + ": " + conn.getResponseMessage());
            }
            // A server that ignores the range sends the whole file, which is written from the start
            if (responseCode == 200) {
                resume = false;
                existingBytes = 0;
            }
            
            long contentLength = conn.getContentLengthLong();
            long totalBytes = resume ? existingBytes + contentLength : contentLength;
            
            in = conn.getInputStream();
            raf = new RandomAccessFile(dest, "rw");
            
            if (resume) {
                raf.seek(existingBytes);
            }
            
            byte[] buffer = new byte[8192];
            long downloaded = existingBytes;
            int bytesRead;
            long lastReport = System.currentTimeMillis();
            
            while ((bytesRead = in.read(buffer)) != -1) {
                // Check for interruption
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Download cancelled");
                }
                
                raf.write(buffer, 0, bytesRead);
                downloaded += bytesRead;
                
                // Report progress (not more than every 100ms, except at the end)
                long now = System.currentTimeMillis();
                if (now - lastReport >= 100 || downloaded >= totalBytes) {
                    reportProgress(downloaded, totalBytes, 
                                  String.format("Downloading: %.1f%%", 
                                      totalBytes > 0 ? (downloaded * 100.0 / totalBytes) : 0.0));
                    lastReport = now;
                }
            }
            
        } finally {
            closeQuietly(in);
            closeQuietly(raf);
            if (conn != null) conn.disconnect();
        }
    }
    
    /**
     * Verify SHA256 checksum of file.
     * 
     * @param file File to verify
     * @param expectedSha256 Expected SHA256 hash (hex), or "TODO_VERIFY" to skip
     * @return true if checksum matches or verification is skipped
     */
    private boolean verifyChecksum(File file, String expectedSha256) {
        if (expectedSha256 == null || expectedSha256.equals("TODO_VERIFY")) {
            // Skip verification for placeholder hashes
            return true;
        }
        
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream is = Files.newInputStream(file.toPath())) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
            
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            
            return sb.toString().equalsIgnoreCase(expectedSha256);
            
        } catch (Exception e) {
            log.warning("Checksum verification error: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Get model metadata for the primary model.
     */
    public ModelInfo getPrimaryModelInfo() {
        return PRIMARY_MODEL;
    }
    
    /**
     * Get the license notice for the model weights.
     */
    public String getLicenseNotice() {
        return LICENSE_NOTICE;
    }
    
    /**
     * Check if model is already cached.
     */
    public boolean isModelCached(boolean preferFp16) {
        ModelInfo model = preferFp16 ? PRIMARY_MODEL : FALLBACK_MODEL;
        File modelFile = new File(MODEL_DIR, model.name);
        return modelFile.exists() && verifyChecksum(modelFile, model.sha256);
    }
    
    /**
     * Clear cached model files.
     */
    public void clearCache(boolean preferFp16) {
        ModelInfo model = preferFp16 ? PRIMARY_MODEL : FALLBACK_MODEL;
        File modelFile = new File(MODEL_DIR, model.name);
        if (modelFile.exists()) {
            modelFile.delete();
            log.info("Cleared model cache: " + model.name);
        }
    }
    
    private void reportProgress(long current, long total, String message) {
        if (progressCallback != null) {
            double percent = total > 0 ? (current * 100.0 / total) : 0;
            progressCallback.accept(new DownloadProgress(current, total, percent, message));
        }
    }
    
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}
