package org.ixronia;

/**
 * A named part of the song, from startTime to endTime in seconds; saved in the project file.
 */
public class MusicSection {
    private String name;
    private double startTime;
    private double endTime;

    public MusicSection(String name, double startTime, double endTime) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getName() { return name; }
    public double getStartTime() { return startTime; }
    public double getEndTime() { return endTime; }

    @Override
    public String toString() {
        return String.format("%s (%.2fs - %.2fs)", name, startTime, endTime);
    }
}
