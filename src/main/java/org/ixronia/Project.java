/*
 * Holds one project's state, namely music sections, tempo settings, an iteration count, embedded
 * audio and video kept as strings, and stem-separation data, and saves or loads all of it as
 * pretty-printed JSON through Gson. saveToFile writes every non-transient field and loadFromFile
 * reads them back, so a new field becomes part of the file format automatically. The getters hand
 * out the stored lists themselves, so callers can change them in place.
 */
package org.ixronia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Project implements Serializable {
	/**
	 * Used only by Java's built-in serialization through Serializable; the Gson JSON files do not
	 * read or check it.
	 */
	private static final long serialVersionUID = 3L;
	private String currentFilePath;
	private List<MusicSection> sections;
	private double baseBPM;
	private double targetBPM;
	private int iterations;
    private String embeddedAudioFileName;
    private String embeddedAudioData;
    private String embeddedVideoFileName;
    private String embeddedVideoData;
    
    // Stem separation fields
    private List<StemSection> stems;        // Per-stem sections for when separation is applied
    /**
     * Set by callers independently of the stems list; nothing here keeps the two in step.
     */
    private boolean hasStems = false;       // Whether stem separation has been run
    private String separationModel;         // Model used for separation
    private String originalMixPath;         // Path to original mixed audio file (before separation)

	/**
	 * The 60 / 120 / 10 defaults apply only to projects built here; Gson does not run this
	 * constructor when loading.
	 */
	public Project(String projectName) {
		this.sections = new ArrayList<>();
		this.baseBPM = 60.0;
		this.targetBPM = 120.0;
		this.iterations = 10;
	}

	public void saveToFile(String filePath) throws IOException {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try (FileWriter writer = new FileWriter(filePath)) {
			gson.toJson(this, writer);
		}
	}

	public static Project loadFromFile(String filePath) throws IOException {
		Gson gson = new Gson();
		try (FileReader reader = new FileReader(filePath)) {
			// With no no-arg constructor, Gson creates the object without running any constructor,
			// so keys missing from the JSON leave fields null, 0 or false; sections is patched to
			// an empty list, while stems may stay null.
			Project p = gson.fromJson(reader, Project.class);
			if (p == null) throw new IOException("The project file is empty: " + filePath);
			if (p.sections == null) p.sections = new ArrayList<>();
			return p;
		}
	}

	// Getters and setters
	public String getCurrentFilePath() { return currentFilePath; }
	public void setCurrentFilePath(String value) { this.currentFilePath = value; }
	public List<MusicSection> getSections() { return sections; }
	public void setSections(List<MusicSection> value) { this.sections = value; }
	public double getBaseBPM() { return baseBPM; }
	public void setBaseBPM(double value) { this.baseBPM = value; }
	public double getTargetBPM() { return targetBPM; }
	public void setTargetBPM(double value) { this.targetBPM = value; }
	public int getIterations() { return iterations; }
	public void setIterations(int value) { this.iterations = value; }

	public String getEmbeddedAudioFileName() { return embeddedAudioFileName; }
	public void setEmbeddedAudioFileName(String value) { this.embeddedAudioFileName = value; }
	public String getEmbeddedAudioData() { return embeddedAudioData; }
	public void setEmbeddedAudioData(String value) { this.embeddedAudioData = value; }

	public String getEmbeddedVideoFileName() { return embeddedVideoFileName; }
	public void setEmbeddedVideoFileName(String value) { this.embeddedVideoFileName = value; }
	public String getEmbeddedVideoData() { return embeddedVideoData; }
	public void setEmbeddedVideoData(String value) { this.embeddedVideoData = value; }

	public void addSection(MusicSection section) {
		this.sections.add(section);
	}

	public void removeSection(MusicSection section) {
		this.sections.remove(section);
	}
	
	// Stem separation getters/setters
	public List<StemSection> getStems() { return stems; }
	public void setStems(List<StemSection> value) { this.stems = value; }
	public boolean getHasStems() { return hasStems; }
	public void setHasStems(boolean value) { this.hasStems = value; }
	public String getSeparationModel() { return separationModel; }
	public void setSeparationModel(String value) { this.separationModel = value; }
	public String getOriginalMixPath() { return originalMixPath; }
	public void setOriginalMixPath(String value) { this.originalMixPath = value; }
	
	public void addStem(StemSection stem) {
		// Created on first use because stems starts null, both in new projects and in loaded files
		// without stems.
		if (this.stems == null) this.stems = new ArrayList<>();
		this.stems.add(stem);
	}
}
