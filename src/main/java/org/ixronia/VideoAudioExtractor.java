package org.ixronia;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for extracting and handling audio from video files.
 */
public class VideoAudioExtractor {
    
    /**
     * Extracts audio from a video file to a temporary WAV file
     * @param videoFile The source video file
     * @param audioOutputFile The output audio file (typically temporary)
     * @return true if extraction was successful, false otherwise
     */
    public static boolean extractAudioFromVideo(File videoFile, File audioOutputFile) {
        File ffmpeg = resolveFfmpeg();
        if (ffmpeg == null || !ffmpeg.exists()) {
            DebugLogger.err("FFmpeg not found for audio extraction");
            return false;
        }
        
        try {
            // Use FFmpeg to extract audio from video
            // -vn: no video
            // -acodec pcm_s16le: 16-bit PCM audio
            // -ac 2: stereo (2 channels)
            // -ar 44100: 44.1kHz sample rate (standard for audio)
            ProcessBuilder processBuilder = new ProcessBuilder(
                ffmpeg.getAbsolutePath(),
                "-i", videoFile.getAbsolutePath(),
                "-vn",                          // No video
                "-acodec", "pcm_s16le",         // PCM 16-bit audio
                "-ac", "2",                     // Stereo
                "-ar", "44100",                 // 44.1kHz
                "-y",                           // Overwrite output file
                audioOutputFile.getAbsolutePath()
            );
            
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            
            // Capture output for debugging
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            
            int exitCode = process.waitFor();
            
            if (exitCode != 0) {
                DebugLogger.err("FFmpeg extraction failed with code " + exitCode + ": " + output);
                return false;
            }
            
            return audioOutputFile.exists() && audioOutputFile.length() > 0;
            
        } catch (Exception e) {
            DebugLogger.err("Error extracting audio from video: " + e.getMessage());
            DebugLogger.err("Exception: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Gets the duration of a video file in seconds
     * @param videoFile The video file
     * @return Duration in seconds, or -1 if error
     */
    public static double getVideoDuration(File videoFile) {
        File ffmpeg = resolveFfmpeg();
        if (ffmpeg == null || !ffmpeg.exists()) {
            return -1;
        }
        
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(
                ffmpeg.getAbsolutePath(),
                "-i", videoFile.getAbsolutePath()
            );
            
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            
            process.waitFor();
            
            // Parse duration from FFmpeg output
            String outputStr = output.toString();
            int durationIndex = outputStr.indexOf("Duration: ");
            if (durationIndex == -1) {
                return -1;
            }
            
            String durationStr = outputStr.substring(durationIndex + 10);
            int commaIndex = durationStr.indexOf(",");
            if (commaIndex == -1) {
                return -1;
            }
            
            durationStr = durationStr.substring(0, commaIndex).trim();
            return parseDuration(durationStr);
            
        } catch (Exception e) {
            DebugLogger.err("Error getting video duration: " + e.getMessage());
            return -1;
        }
    }
    
    /**
     * Checks if a file is a supported video format
     * @param file The file to check
     * @return true if the file is a supported video format
     */
    public static boolean isSupportedVideoFormat(File file) {
        String fileName = file.getName().toLowerCase();
        return fileName.endsWith(".mp4") || 
               fileName.endsWith(".avi") || 
               fileName.endsWith(".mov") || 
               fileName.endsWith(".mkv");
    }
    
    /**
     * Extracts the audio of a video into a temporary WAV file
     * @param videoFile The source video file
     * @return The temporary audio file, or null if extraction failed
     */
    public static File createTemporaryAudioFile(File videoFile) {
        try {
            // Create temporary file in system temp directory
            String tempFileName = "temp_audio_" + System.currentTimeMillis() + ".wav";
            File tempAudioFile = new File(System.getProperty("java.io.tmpdir"), tempFileName);
            
            // Extract audio to the temporary file
            if (extractAudioFromVideo(videoFile, tempAudioFile)) {
                // Schedule for deletion when JVM exits
                tempAudioFile.deleteOnExit();
                return tempAudioFile;
            } else {
                // Clean up if extraction failed
                if (tempAudioFile.exists()) {
                    tempAudioFile.delete();
                }
                return null;
            }
            
        } catch (Exception e) {
            DebugLogger.err("Error creating temporary audio file: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Parses a duration string in the format "HH:MM:SS.mmm" to seconds
     * @param duration The duration string
     * @return Duration in seconds, or -1 if the format does not match
     */
    private static double parseDuration(String duration) {
        String[] parts = duration.split(":");
        if (parts.length != 3) {
            return -1;
        }
        
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        double seconds = Double.parseDouble(parts[2]);
        
        return hours * 3600 + minutes * 60 + seconds;
    }

    // Cache to avoid repeated probing
    private static volatile File cachedFfmpeg = null;

    /**
     * Resolves the FFmpeg executable, checking in order:
     * 1. Application bundle locations
     * 2. Development paths (relative to code location, or target/classes)
     * 3. The local app cache in the user's home directory
     * 4. System PATH
     * Falls back to a bare executable name if none is found.
     */
    static File resolveFfmpeg() {
        File cached = cachedFfmpeg;
        if (cached != null) return cached;
        File resolved = resolveFfmpegUncached();
        cachedFfmpeg = resolved;
        return resolved;
    }

    private static File resolveFfmpegUncached() {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        String platformDir;
        String exeName;
        if (os.contains("mac")) {
            platformDir = arch.contains("aarch64") ? "mac-arm64" : "mac-x86_64";
            exeName = "ffmpeg";
        } else if (os.contains("windows")) {
            platformDir = "windows-x86_64";
            exeName = "ffmpeg.exe";
        } else {
            platformDir = "linux-x86_64";
            exeName = "ffmpeg";
        }

        List<File> searchRoots = new ArrayList<>();
        
        // 1. Application bundle (highest priority)
        try {
            File classLocation = new File(VideoAudioExtractor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File parent = classLocation.getParentFile(); // .../Resources or Contents/MacOS
            if (parent != null && parent.getParentFile() != null) {
                // Prefer Resources/ffmpeg when running from a packaged app
                searchRoots.add(new File(parent.getParentFile(), "Resources/ffmpeg"));
            }
        } catch (Exception ignored) { }
        searchRoots.add(new File("/Applications/ElevatedMusicLooper.app/Contents/Resources/ffmpeg"));
        
        // 2. Development paths
        try {
            File classLocation = new File(VideoAudioExtractor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File parent = classLocation.getParentFile();
            if (parent != null) {
                searchRoots.add(new File(parent, platformDir)); // .../<platformDir>
                searchRoots.add(new File(parent.getParentFile(), "src/main/resources/" + platformDir)); // ../src/main/resources/<platformDir>
            }
        } catch (Exception ignored) { }
        searchRoots.add(new File("target/classes/" + platformDir));
        searchRoots.add(new File("src/main/resources/" + platformDir));

        // 3. Local app cache
        File userCache = new File(System.getProperty("user.home"), ".ixronia/bin");
        searchRoots.add(userCache);

        // Check each search root for a working ffmpeg
        for (File root : searchRoots) {
            File candidate = new File(root, exeName);
            if (isWorkingFfmpeg(candidate)) {
                return candidate;
            }
        }
        
        // 4. System PATH as last resort
        String pathEnv = System.getenv("PATH");
        if (pathEnv != null) {
            String[] dirs = pathEnv.split(File.pathSeparator);
            for (String dir : dirs) {
                File candidate = new File(dir, exeName);
                if (isWorkingFfmpeg(candidate)) {
                    return candidate;
                }
            }
        }
        return new File(exeName); // fallback for error messaging
    }

    private static boolean isWorkingFfmpeg(File candidate) {
        if (candidate == null || !candidate.isFile() || !candidate.canExecute()) return false;
        
        try {
            ProcessBuilder pb = new ProcessBuilder(candidate.getAbsolutePath(), "-version");
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            
            // Read the whole version output before waiting for exit
            byte[] out = proc.getInputStream().readAllBytes();
            
            boolean finished = proc.waitFor(5, TimeUnit.SECONDS);
            if (!finished) { 
                proc.destroyForcibly(); 
                return false; 
            }
            if (proc.exitValue() != 0) return false;
            
            String text = new String(out, StandardCharsets.UTF_8).toLowerCase();
            return text.contains("ffmpeg version");
        } catch (Exception e) {
            return false;
        }
    }
}
