package org.ixronia;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.providers.CoreMLFlags;
import ai.onnxruntime.providers.OrtCUDAProviderOptions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Logger;

/**
 * Utility class for automatically selecting the best available ONNX Runtime execution provider.
 *
 * Priority order (when available):
 * 1. CoreML (macOS ARM - Apple Neural Engine)
 * 2. DirectML (Windows GPU - AMD, Intel, NVIDIA, etc.)
 * 3. CUDA (NVIDIA GPUs)
 * 4. CPU (fallback - always available)
 */
public class EPSelector {
    private static final Logger log = Logger.getLogger(EPSelector.class.getName());

    /**
     * Supported execution provider types in priority order.
     * Lower priority number = higher priority (tried first).
     */
    public enum Provider {
        COREML("coreml", "CoreML (Apple Neural Engine)"),      // Priority 0
        DIRECTML("directml", "DirectML (Windows GPU)"),         // Priority 1
        CUDA("cuda", "CUDA (NVIDIA GPU)"),                      // Priority 2
        CPU("cpu", "CPU (fallback)");                           // Priority 3

        final String configKey;
        final String label;

        Provider(String configKey, String label) {
            this.configKey = configKey;
            this.label = label;
        }
    }

    /**
     * Gets available execution providers in priority order for this platform.
     *
     * @return List of available providers in priority order
     */
    public static List<Provider> getPriorityList() {
        List<Provider> providers = new ArrayList<>();

        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();

        // macOS ARM (M1/M2/M3) - CoreML with Apple Neural Engine
        if (os.contains("mac") && (arch.contains("aarch64") || arch.contains("arm64"))) {
            if (isCoreMLSupported()) {
                providers.add(Provider.COREML);
            }
        }

        // Windows - DirectML (works on any GPU: AMD, Intel, NVIDIA)
        if (os.contains("windows")) {
            if (isDirectMLSupported()) {
                providers.add(Provider.DIRECTML);
            }
        }

        // CUDA - NVIDIA GPUs
        if (isCUDASupported()) {
            providers.add(Provider.CUDA);
        }

        // CPU - Always available fallback
        providers.add(Provider.CPU);

        return providers;
    }

    /**
     * Creates session options configured for the highest priority provider
     * that could be appended.
     *
     * @return SessionOptions configured with the best available execution provider
     */
    public static OrtSession.SessionOptions buildSessionOptions() {
        List<Provider> providers = getPriorityList();
        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();

        // Base optimizations (these are fine to set regardless of provider)
        try {
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        } catch (OrtException e) {
            log.warning("Failed to set optimization level: " + e.getMessage());
        }

        // Enable the first provider that can be appended
        for (Provider ep : providers) {
            try {
                // Append this provider; throws when this build or machine lacks it
                addProvider(opts, ep);
                log.info("Enabled execution provider: " + ep.label);
                return opts; // Found the best available provider - return immediately

            } catch (OrtException e) {
                log.warning("EP " + ep.label + " unavailable: " + e.getMessage());
                // Continue to next provider
            }
        }

        // Should not reach here - CPU is always the last fallback
        log.severe("All EPs failed, using default CPU");
        return new OrtSession.SessionOptions();
    }

    /**
     * Appends the provider, with its tuning, to the session options.
     */
    private static void addProvider(OrtSession.SessionOptions opts, Provider ep) throws OrtException {
        switch (ep) {
            case COREML -> opts.addCoreML(EnumSet.of(CoreMLFlags.ENABLE_ON_SUBGRAPH));
            case DIRECTML -> opts.addDirectML(0);
            case CUDA -> {
                try (OrtCUDAProviderOptions cuda = new OrtCUDAProviderOptions(0)) {
                    cuda.add("arena_extend_strategy", "kNextPowerOfTwo");
                    opts.addCUDA(cuda);
                }
            }
            case CPU -> opts.addCPU(true);
        }
    }

    /**
     * Checks if CoreML is supported on this system.
     */
    private static boolean isCoreMLSupported() {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        return os.contains("mac") && (arch.contains("aarch64") || arch.contains("arm64"));
    }

    /**
     * Checks if DirectML is supported on this system.
     */
    private static boolean isDirectMLSupported() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("windows");
    }

    /**
     * Checks if CUDA is supported on this system.
     * Uses nvidia-smi as a heuristic - actual availability is tested during session creation.
     */
    private static boolean isCUDASupported() {
        try {
            Process p = new ProcessBuilder("nvidia-smi", "-L").start();
            int exit = p.waitFor();
            return exit == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tests if a specific execution provider can be initialized with a model.
     * This is the "real" test - tries to create a session with the provider.
     *
     * @param ep Provider to test
     * @param modelPath Path to a model file to test with
     * @return true if the provider can be used
     */
    public static boolean testProvider(Provider ep, String modelPath) {
        try (OrtSession.SessionOptions opts = new OrtSession.SessionOptions()) {
            OrtEnvironment env = OrtEnvironment.getEnvironment();
            addProvider(opts, ep);
            // Try to create a session with the provider, then release it
            env.createSession(modelPath, opts).close();
            return true;
        } catch (Exception e) {
            log.warning("Provider test failed for " + ep.label + ": " + e.getMessage());
            return false;
        }
    }
}
