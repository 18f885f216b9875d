package org.ixronia;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Application entry point.
 *
 * <p>Responsibilities:
 * <ol>
 *   <li>Reconfigure stdout/stderr to UTF-8.</li>
 *   <li>Capture the build timestamp.</li>
 *   <li>Verify the license before showing any UI.</li>
 *   <li>Apply the FlatLaf dark theme.</li>
 *   <li>Launch {@link MainWindow} on the Swing EDT.</li>
 * </ol>
 */
public class Main {
     /**
      * Main entry point for the application.
      *
      * <p>Startup sequence:
      * <ol>
      *   <li>Redirect stdout/stderr to UTF-8-aware streams.</li>
      *   <li>Capture the build timestamp and verify the license (exit if invalid).</li>
      *   <li>Locate an emoji-capable font and set it as the default.</li>
      *   <li>Apply the FlatLaf dark theme and set component fonts.</li>
      *   <li>Launch {@link MainWindow} on the Swing EDT.</li>
      * </ol>
      *
      * @param args command-line arguments (not used by the application)
      */
 public static void main(String[] args) {
        // Set up UTF-8 support for stdout and stderr
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        
        // Build timestamp
        String buildTimestamp = getBuildTimestamp();
        
        // License check
        String hardwareUuid = LicenseManager.getHardwareId();
        boolean activated = LicenseManager.checkActivation(hardwareUuid);
        
        // Print build metadata
        System.out.println("Build timestamp: " + buildTimestamp);
        System.out.println("Build info: os.arch=" + System.getProperty("os.arch") + ", version=" + LicenseManager.class.getPackage().getImplementationVersion());
        
        if (!activated) {
            // Show pricing page in browser
            try {
                String serverUrl = LicenseManager.SERVER_URL;
                String url = serverUrl + "/pricing.html?hardware_uuid=" + URLEncoder.encode(hardwareUuid, "UTF-8");
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null,
                    "License check failed.\nPlease visit " + LicenseManager.SERVER_URL + "/pricing.html to activate.",
                    "License Required",
                    JOptionPane.ERROR_MESSAGE);
            }
            System.exit(0);
        }
        checkSystemLibrariesOnIntel();
        
        // Find the best emoji font available and set it as the default
        Font emojiFont = Arrays.stream(GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts())
            .filter(f -> f.getName().contains("Segoe UI Emoji") || f.getName().contains("Noto"))
            .findFirst()
            .orElse(new Font("Dialog", Font.PLAIN, 13));
        
        UIManager.put("defaultFont", emojiFont);
        
        System.setProperty("sun.jnu.encoding", "UTF-8");
        System.setProperty("file.encoding", "UTF-8");
        
        try {
            System.setOut(new PrintStream(System.out, true, "UTF-8"));
            System.setErr(new PrintStream(System.err, true, "UTF-8"));
        } catch (Exception e) {
            // If UTF-8 fails, we'll use the default encoding
        }

        try {
            FlatLaf.setup(new FlatDarkLaf());
            UIManager.setLookAndFeel(new FlatDarkLaf());
            
            // Set common component fonts.
            UIManager.put("defaultFont", new Font("Segoe UI", Font.PLAIN, 13));
            UIManager.put("Label.font", new Font("Segoe UI", Font.PLAIN, 13));
            UIManager.put("Button.font", new Font("Segoe UI", Font.PLAIN, 13));
            UIManager.put("CheckBox.font", new Font("Segoe UI", Font.PLAIN, 13));
            UIManager.put("RadioButton.font", new Font("Segoe UI", Font.PLAIN, 13));
            UIManager.put("Menu.font", new Font("Segoe UI", Font.PLAIN, 13));
            UIManager.put("MenuItem.font", new Font("Segoe UI", Font.PLAIN, 13));
            UIManager.put("TitledBorder.font", new Font("Segoe UI", Font.BOLD, 11));
            UIManager.put("TitledBorder.titleColor", new Color(220, 221, 222));
        } catch (Exception e) {
            DebugLogger.err("Exception: " + e.getMessage());
            // If FlatLaf fails, use the system look and feel.
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ex) {
                DebugLogger.err("Exception: " + ex.getMessage());
            }
        }

    // Launch the main window on the EDT.
    SwingUtilities.invokeLater(() -> {
        MainWindow mainWindow = new MainWindow();
        mainWindow.setVisible(true);
    });
    }

 /**
  * Returns the build timestamp, using the value from {@code ~/.ixronia/build-id.txt}
  * if present, otherwise the current instant as an ISO string.
  *
  * @return timestamp string for startup log identification
  */
    private static String getBuildTimestamp() {
    try {
      // First priority: Try to read from user's home directory
      Path buildIdPath = Paths.get(System.getProperty("user.home") + "/.ixronia/build-id.txt");
      if (Files.exists(buildIdPath)) {
        return Files.readString(buildIdPath).trim();
      }
      
      return Instant.now().toString(); // Fallback
    } catch (Exception e) {
      return Instant.now().toString(); // Fallback
    }
  }

  /**
   * Diagnostic helper that warns the user on Intel macOS if any required system dylibs
   * (e.g., libcairo, libfreetype, libharfbuzz) are missing.
   *
   * <p>Checks a fixed list of library paths and shows an alert listing any libraries that
   * are absent.  This is a best-effort informational check only; it does not prevent
   * startup if libraries are missing.
   */
  private static void checkSystemLibrariesOnIntel() {
    String os = System.getProperty("os.name");
    if (!os.toLowerCase().contains("mac")) {
      return;
    }
    String arch = System.getProperty("os.arch");
    if (!arch.contains("86") && !arch.equalsIgnoreCase("x86_64")) {
      return;
    }

    String[] required = {
      "libfontconfig.1.dylib",
      "libfreetype.6.dylib",
      "libharfbuzz.0.dylib",
      "libcairo.2.dylib",
      "libglib-2.0.0.dylib",
      "libgobject-2.0.0.dylib",
      "libicuuc.78.3.dylib",
      "liblcms2.2.dylib",
      "libpng16.16.dylib",
      "libjpeg.8.dylib"
    };

    String[] searchPaths = {
      "/usr/local/lib",
      "/opt/homebrew/lib",
      "/usr/lib"
    };

    List<String> missing = new ArrayList<>();
    for (String lib : required) {
      boolean found = false;
      for (String path : searchPaths) {
        if (new File(path, lib).exists()) {
          found = true;
          break;
        }
      }
      if (!found) {
        missing.add(lib);
      }
    }

    if (!missing.isEmpty()) {
      StringBuilder msg = new StringBuilder();
      msg.append("This Intel build requires system libraries that appear to be missing:\n\n");
      for (String lib : missing) {
        msg.append("  - ").append(lib).append("\n");
      }
      msg.append("\nThese are typically installed via Homebrew:\n");
      msg.append("  brew install cairo fontconfig freetype harfbuzz glib icu4c jpeg-turbo libpng little-cms2 pcre2\n\n");
      msg.append("Audio and UI rendering may not work correctly without them.");
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
        null,
        msg.toString(),
        "Missing System Libraries",
        JOptionPane.WARNING_MESSAGE
      ));
    }
  }

}
