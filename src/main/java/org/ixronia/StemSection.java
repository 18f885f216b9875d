package org.ixronia;

/**
 * One separated stem (drums, bass, ...) and the WAV file that holds it; saved in the project file.
 */
public class StemSection {
    private String name;
    private String filePath;

    public StemSection(String name, String filePath) {
        this.name = name;
        this.filePath = filePath;
    }

    public String getName() { return name; }
    public String getFilePath() { return filePath; }
}
