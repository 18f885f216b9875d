/*
 * Runs a Swing practice tool around one loaded song. Opening media loads the audio, extracting it
 * first when the file is a video, and builds its waveform on a worker thread; the Swing thread
 * then fills both waveform panels and the video area. Sections and right-click marks set the span
 * that the practice loop plays, on its own thread, once per pass, at a tempo rising linearly from
 * base to target BPM, with an optional metronome count-in before each pass. The loopSession
 * counter is the shared state that lets Play, Pause and Stop retire an older loop thread. Beat
 * detection sets the target BPM and the time-signature grid, while projects store the settings,
 * sections, stems and the media bytes as Base64 and restore them.
 */
package org.ixronia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The main window: a full and a rolling waveform of the loaded song (audio, or the audio of a
 * video shown above them), the sections list and marks, the practice loop that speeds up from the
 * base to the target BPM over its passes, beat detection with the time-signature grid, the
 * metronome, stem separation and projects. Long work runs off the Swing thread and reports back
 * on it; errors reach the user through {@link #showMessage}.
 */
public class MainWindow extends JFrame {
    private static final String TITLE = "Ixronia";
    private static final String ORIGINAL_MIX = "Original mix";
    /**
     * Colours are picked by section index modulo five in refreshSectionMarkers, so the sixth
     * section reuses the first colour.
     */
    private static final Color[] SECTION_COLORS = {
        new Color(255, 140, 0), new Color(80, 200, 120), new Color(90, 150, 255),
        new Color(230, 90, 160), new Color(240, 220, 70)
    };
    /**
     * This only filters the chooser by extension; whether a chosen file is handled as a video is
     * decided separately by VideoAudioExtractor.isSupportedVideoFormat.
     */
    private static final FileNameExtensionFilter MEDIA_FILTER = new FileNameExtensionFilter(
        "Audio and video (wav, mp3, mp4, avi, mov, mkv)", "wav", "mp3", "mp4", "avi", "mov", "mkv");
    private static final FileNameExtensionFilter PROJECT_FILTER =
        new FileNameExtensionFilter("Projects (json)", "json");

    /**
     * panels() hands both views the same waveform, beat, mark and position updates; only the
     * rolling view receives the time-signature grid.
     */
    final WaveformPanel fullWaveform = new WaveformPanel();
    final WaveformPanel rollingWaveform = new WaveformPanel(WaveformPanel.Mode.ROLLING, 20.0);
    final JLabel statusLabel = new JLabel("Open an audio or video file to begin.");
    /**
     * Its view component is placed in videoHolder by openFile once the first song is loaded, and
     * the holder is shown only for videos.
     */
    final VideoPlayer videoPlayer = new VideoPlayer();
    private final JPanel videoHolder = new JPanel(new BorderLayout());
    final AudioSegmentStretcher stretcher = new AudioSegmentStretcher();
    final MetronomePlayer metronome = new MetronomePlayer();

    /**
     * applyProject replaces this whole object, and the BPM and iteration spinner listeners always
     * write into whichever project is current at that moment.
     */
    Project project = new Project("Untitled");
    /** The file the user opened: an audio file or a video. */
    volatile File mediaFile;
    /** The song's audio: the audio file itself, or the audio extracted from the video. */
    volatile File mixFile;
    /** What playback and beat detection use: the mix or a separated stem. */
    volatile File songFile;
    /**
     * Set from VideoAudioExtractor.getVideoDuration for plain audio files too; it stays the mix's
     * length when a stem becomes the source.
     */
    volatile double songDuration;
    /**
     * Kept in click order with duplicates allowed; only the last two are read, by the Add Section
     * dialog, and saveProject does not write them into the project.
     */
    private final List<Double> marks = new ArrayList<>();
    /**
     * Replaced with a new list instead of being cleared when a song loads or is cleared, and read
     * or replaced on the Swing thread.
     */
    List<Double> beatTimes = new ArrayList<>();
    /**
     * Stays zero until a detection completes, and updateGrid does nothing while it is zero.
     */
    private double detectedBpm;

    final DefaultListModel<MusicSection> sectionsModel = new DefaultListModel<>();
    final JList<MusicSection> sectionsList = new JList<>(sectionsModel);
    /**
     * These spinner models hold Double values; number() reads them as double whether the model
     * holds a Double or an Integer.
     */
    final JSpinner baseBpmSpinner = new JSpinner(new SpinnerNumberModel(60.0, 1.0, 400.0, 1.0));
    final JSpinner targetBpmSpinner = new JSpinner(new SpinnerNumberModel(120.0, 1.0, 400.0, 1.0));
    /**
     * The minimum of 1 keeps the pass count n in passBpm at one or more.
     */
    final JSpinner iterationsSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 100, 1));
    /**
     * Zero turns the count-in off: startLoop only plays a count-in when beats is greater than 0.
     */
    final JSpinner countInSpinner = new JSpinner(new SpinnerNumberModel(4, 0, 16, 1));
    /**
     * Index 0 is the mix and index i is stem i-1 of the project; fillSourceCombo rebuilds the list
     * in that order.
     */
    final JComboBox<String> sourceCombo = new JComboBox<>(new String[]{ORIGINAL_MIX});

    final JSpinner beatsPerMeasureSpinner = new JSpinner(new SpinnerNumberModel(4, 1, 16, 1));
    final JComboBox<Integer> noteValueCombo = new JComboBox<>(new Integer[]{4, 8, 16, 32, 64});
    final JCheckBox gridCheck = new JCheckBox("Grid", true);

    /**
     * startMetronome switches on the selected index (0 Fixed, 1 Progressive, 2 Halved), so the
     * order of these strings matters.
     */
    final JComboBox<String> metronomeMode = new JComboBox<>(new String[]{"Fixed", "Progressive", "Halved"});
    final JSpinner metronomeBpm = new JSpinner(new SpinnerNumberModel(120.0, 1.0, 400.0, 1.0));
    /**
     * Relabelled "End BPM" when Halved is chosen; the same spinner is the limit in both the
     * Progressive and Halved modes.
     */
    private final JLabel metronomeLimitLabel = new JLabel("Max BPM");
    final JSpinner metronomeLimitBpm = new JSpinner(new SpinnerNumberModel(160.0, 1.0, 400.0, 1.0));
    /**
     * Read only in Progressive mode; Measures and Interval go to both Progressive and Halved, and
     * Fixed uses only the BPM.
     */
    final JSpinner metronomeIncrement = new JSpinner(new SpinnerNumberModel(5.0, 0.5, 100.0, 0.5));
    final JSpinner metronomeMeasures = new JSpinner(new SpinnerNumberModel(4, 0, 64, 1));
    final JSpinner metronomeInterval = new JSpinner(new SpinnerNumberModel(30.0, 1.0, 600.0, 1.0));

    // Practice loop: each Play, resume or Stop starts a new session, which ends the loop thread
    // of the one before.
    private final AtomicInteger loopSession = new AtomicInteger();
    /**
     * True from startLoop until stopPlayback, and it stays true while paused, which is how play()
     * recognises a resume.
     */
    private volatile boolean looping;
    private volatile boolean paused;
    /**
     * Written by the loop thread at the start of each pass so that a resume restarts at the pass
     * that was paused.
     */
    private volatile int passIndex;
    /**
     * Cleared before each pass and set by onPosition; waitForPass treats a pass that never
     * reported a position as failed.
     */
    private volatile boolean positionSeen;
    /**
     * Fixed when Play starts a fresh loop and kept through pause and resume, so choosing another
     * section while paused changes nothing until Stop.
     */
    private volatile double loopStart;
    private volatile double loopEnd;

    /**
     * Set by the separation worker only once the model is loaded; until then the Cancel button
     * interrupts the worker thread instead.
     */
    private volatile ONNXStemSeparator separator;
    private final JProgressBar separationProgress = new JProgressBar(0, 100);
    private final JLabel separationMessage = new JLabel(" ");

    public MainWindow() {
        super(TITLE);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // Runs before EXIT_ON_CLOSE ends the program, so the stretcher, the video and the
        // metronome are stopped first.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                stopPlayback();
                metronome.stop();
            }
        });
        setJMenuBar(createMenuBar());

        JPanel waveforms = new JPanel(new BorderLayout(0, 4));
        waveforms.add(fullWaveform, BorderLayout.NORTH);
        waveforms.add(rollingWaveform, BorderLayout.CENTER);
        // Hidden until a video song is loaded; openFile sets its visibility on every load.
        videoHolder.setPreferredSize(new Dimension(640, 240));
        videoHolder.setVisible(false);
        JPanel center = new JPanel(new BorderLayout(0, 4));
        center.add(videoHolder, BorderLayout.NORTH);
        center.add(waveforms, BorderLayout.CENTER);

        JPanel sectionButtons = new JPanel(new GridLayout(0, 1, 0, 4));
        sectionButtons.add(button("Add...", this::showAddSectionDialog));
        sectionButtons.add(button("Remove", this::removeSelectedSection));
        sectionButtons.add(button("Clear marks", this::clearMarks));
        JPanel sectionsPanel = new JPanel(new BorderLayout(0, 4));
        sectionsPanel.setBorder(BorderFactory.createTitledBorder("Sections"));
        sectionsPanel.add(new JScrollPane(sectionsList), BorderLayout.CENTER);
        sectionsPanel.add(sectionButtons, BorderLayout.SOUTH);
        sectionsPanel.setPreferredSize(new Dimension(240, 200));

        JPanel controls = new JPanel(new GridLayout(0, 1));
        controls.add(row("Practice loop", "Base BPM", baseBpmSpinner, "Target BPM", targetBpmSpinner,
            "Iterations", iterationsSpinner, "Count-in beats", countInSpinner,
            button("Play", this::play), button("Pause", this::pause), button("Stop", () -> {
                stopPlayback();
                statusLabel.setText("Stopped");
            }), "Source", sourceCombo));
        controls.add(row("Time signature", "Beats per measure", beatsPerMeasureSpinner,
            "Note value", noteValueCombo, gridCheck));
        controls.add(row("Metronome", metronomeMode, "BPM", metronomeBpm, metronomeLimitLabel,
            metronomeLimitBpm, "Increment", metronomeIncrement, "Measures", metronomeMeasures,
            "Interval s", metronomeInterval, button("Start", this::startMetronome),
            button("Stop", metronome::stop)));
        statusLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        JPanel south = new JPanel(new BorderLayout());
        south.add(controls, BorderLayout.CENTER);
        south.add(statusLabel, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(center, BorderLayout.CENTER);
        content.add(sectionsPanel, BorderLayout.EAST);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);

        // A right click on either view adds a mark at the clicked time to both views.
        fullWaveform.setRightClickListener(this::addMark);
        rollingWaveform.setRightClickListener(this::addMark);
        // applyProject assigns the new project before setting these spinners, so the listeners
        // write the loaded values back into that same new project.
        baseBpmSpinner.addChangeListener(e -> project.setBaseBPM(number(baseBpmSpinner)));
        targetBpmSpinner.addChangeListener(e -> project.setTargetBPM(number(targetBpmSpinner)));
        iterationsSpinner.addChangeListener(e -> project.setIterations((int) number(iterationsSpinner)));
        // Also fires during fillSourceCombo's removeAllItems (index -1) and addItem, and during
        // openFile's setSelectedIndex(0); selectSource maps index -1 and 0 to the mix and returns
        // when the file is already the source, so these calls do no work.
        sourceCombo.addActionListener(e -> selectSource(sourceCombo.getSelectedIndex()));
        // The time signature feeds both the metronome and the grid, so each change updates both.
        beatsPerMeasureSpinner.addChangeListener(e -> {
            metronome.setBeatsPerMeasure((int) number(beatsPerMeasureSpinner));
            updateGrid();
        });
        noteValueCombo.addActionListener(e -> {
            metronome.setNoteDivisor(noteValue());
            updateGrid();
        });
        gridCheck.addActionListener(e -> rollingWaveform.setTimeSigGridEnabled(gridCheck.isSelected()));
        metronomeMode.addActionListener(e -> metronomeLimitLabel.setText(
            metronomeMode.getSelectedIndex() == 2 ? "End BPM" : "Max BPM"));
        // Keeps the BPM spinner in step when the progressive or halved metronome changes tempo by
        // itself.
        metronome.setBpmChangeListener(bpm -> metronomeBpm.setValue(bpm));

        pack();
        setLocationRelativeTo(null);
    }

    private JMenuBar createMenuBar() {
        JMenu file = new JMenu("File");
        file.add(item("New Project", this::newProject));
        file.add(item("Open Project...", () -> {
            File chosen = chooseFile("Open Project", PROJECT_FILTER, false);
            if (chosen != null) openProject(chosen);
        }));
        file.add(item("Save Project", this::saveProject));
        file.add(item("Save Project As...", this::saveProjectAs));
        file.addSeparator();
        file.add(item("Open Audio/Video...", () -> {
            File chosen = chooseFile("Open Audio/Video", MEDIA_FILTER, false);
            if (chosen != null) openFile(chosen);
        }));
        file.addSeparator();
        // Exit sends a window-closing event rather than quitting at once, so the close listener
        // stops playback first.
        file.add(item("Exit", () -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING))));

        JMenu tools = new JMenu("Tools");
        tools.add(item("Detect Beats", this::detectBeats));
        tools.add(item("Separate Stems...", this::showSeparateStemsDialog));
        // Starts out in DebugLogger's current state and toggles it globally.
        JCheckBoxMenuItem debug = new JCheckBoxMenuItem("Debug logging", DebugLogger.isEnabled());
        debug.addActionListener(e -> DebugLogger.setEnabled(debug.isSelected()));
        tools.add(debug);

        JMenu help = new JMenu("Help");
        help.add(item("License Info", this::showLicenseInfo));
        help.add(item("Transfer License...", this::showTransferLicenseDialog));

        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(tools);
        bar.add(help);
        return bar;
    }

    // ── Songs ───────────────────────────────────────────────────────────────

    private record LoadedSong(File audio, float[] waveform, double duration) {}

    /** Opens an audio file, or a video whose audio is extracted, and draws it. */
    void openFile(File file) {
        // The running loop and any old video are stopped before loading, so a failed load leaves
        // nothing playing while the old song fields stay in place.
        stopPlayback();
        if (hasVideo()) videoPlayer.clearVideo();
        boolean video = VideoAudioExtractor.isSupportedVideoFormat(file);
        statusLabel.setText("Loading " + file.getName() + "...");
        runInBackground(() -> {
            // For an audio file the file itself is the audio; only a video goes through
            // extraction.
            File audio = video ? VideoAudioExtractor.createTemporaryAudioFile(file) : file;
            if (audio == null) throw new IOException("Could not extract the audio from " + file.getName());
            // The duration is read this way for audio files as well, and a length of zero or less
            // is treated as a load failure.
            double duration = VideoAudioExtractor.getVideoDuration(file);
            if (duration <= 0) throw new IOException("Could not read the length of " + file.getName());
            return new LoadedSong(audio, WaveformGenerator.generateWaveform(audio.getPath()), duration);
        }, song -> {
            // The fields change only here, on the Swing thread and after every step has succeeded.
            mediaFile = file;
            mixFile = song.audio();
            songFile = song.audio();
            songDuration = song.duration();
            // This fires selectSource(0), which returns at once because the mix is already the
            // source.
            sourceCombo.setSelectedIndex(0);
            beatTimes = new ArrayList<>();
            for (WaveformPanel panel : panels()) {
                panel.setWaveformData(song.waveform(), song.duration());
                panel.setBeatMarkers(beatTimes);
                panel.setCurrentPosition(0);
            }
            rollingWaveform.setTimeSigGrid(null, null);
            // The VideoPlayer's JavaFX panel joins the window with the first song.
            JComponent view = videoPlayer.getVideoComponent();
            // The parent check adds the view once, so later loads do not add it again.
            if (view != null && view.getParent() != videoHolder) videoHolder.add(view, BorderLayout.CENTER);
            videoHolder.setVisible(video);
            if (video) {
                videoPlayer.loadVideo(file, 1.0);
                // pack() grows the window to make room for the video area that has just been
                // shown.
                pack();
            }
            revalidate();
            // With formatTime, 185.3 s shows as "3:05.3".
            statusLabel.setText(String.format(Locale.ROOT, "%s (%s)", file.getName(), formatTime(song.duration())));
        });
    }

    /** Makes the original mix (index 0) or a stem the file that playback and beats use. */
    void selectSource(int index) {
        // Index 0 or -1, or an index past the end of the stems, picks the mix; with stems [vocals,
        // drums], index 2 picks stems.get(1), the drums.
        List<StemSection> stems = project.getStems();
        File file = index <= 0 || stems == null || index > stems.size()
            ? mixFile : new File(stems.get(index - 1).getFilePath());
        // Returning when the file is already the source keeps combo rebuilds and the reset in
        // openFile from regenerating the waveform.
        if (file == null || file.equals(songFile)) return;
        runInBackground(() -> WaveformGenerator.generateWaveform(file.getPath()), waveform -> {
            // songFile changes only after the new waveform is built; a running loop keeps the path
            // that startLoop captured until the next Play.
            songFile = file;
            for (WaveformPanel panel : panels()) panel.setWaveformData(waveform, songDuration);
            statusLabel.setText("Source: " + (index <= 0 ? ORIGINAL_MIX : file.getName()));
        });
    }

    // ── Sections and marks ──────────────────────────────────────────────────

    void addMark(double seconds) {
        marks.add(seconds);
        for (WaveformPanel panel : panels()) panel.addMarkLine(seconds);
    }

    void clearMarks() {
        marks.clear();
        for (WaveformPanel panel : panels()) panel.clearMarkLines();
    }

    private void showAddSectionDialog() {
        // By default the whole song is offered; with two or more marks, the last two are used in
        // either order, so marks 12.5 then 8.0 give 8.00 to 12.50.
        double start = 0;
        double end = songDuration;
        if (marks.size() >= 2) {
            double a = marks.get(marks.size() - 2);
            double b = marks.get(marks.size() - 1);
            start = Math.min(a, b);
            end = Math.max(a, b);
        }
        JTextField name = new JTextField(12);
        JTextField startField = new JTextField(String.format(Locale.ROOT, "%.2f", start));
        JTextField endField = new JTextField(String.format(Locale.ROOT, "%.2f", end));
        JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
        form.add(new JLabel("Name"));
        form.add(name);
        form.add(new JLabel("Start (s)"));
        form.add(startField);
        form.add(new JLabel("End (s)"));
        form.add(endField);
        if (JOptionPane.showConfirmDialog(this, form, "Add Section", JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) return;
        // Non-numeric fields are caught here, while empty names and reversed times are refused by
        // addSection.
        try {
            String error = addSection(name.getText(), Double.parseDouble(startField.getText().trim()),
                Double.parseDouble(endField.getText().trim()));
            if (error != null) showMessage(error);
        } catch (NumberFormatException e) {
            showMessage("Start and end must be numbers of seconds.");
        }
    }

    /** Adds a section to the project; returns why it was refused, or null. */
    String addSection(String name, double start, double end) {
        // Returns a message instead of throwing so the dialog can show it; an end equal to the
        // start (10 to 10) is refused too.
        if (name == null || name.isBlank()) return "A section needs a name.";
        if (end <= start) return "The end of a section must come after its start.";
        MusicSection section = new MusicSection(name.trim(), start, end);
        // The project and the list model get the same section in the same order, and
        // removeSelectedSection relies on that to remove it from both.
        project.addSection(section);
        sectionsModel.addElement(section);
        refreshSectionMarkers();
        return null;
    }

    void removeSelectedSection() {
        MusicSection section = sectionsList.getSelectedValue();
        // Does nothing when no section is selected.
        if (section == null) return;
        project.removeSection(section);
        sectionsModel.removeElement(section);
        refreshSectionMarkers();
    }

    /**
     * Redraws every marker from the project's order, so removing a section shifts the colours of
     * the sections after it.
     */
    private void refreshSectionMarkers() {
        List<MusicSection> sections = project.getSections();
        for (WaveformPanel panel : panels()) {
            panel.clearSectionMarkers();
            for (int i = 0; i < sections.size(); i++) {
                MusicSection s = sections.get(i);
                panel.addSectionMarker(s.getName(), s.getStartTime(), s.getEndTime(),
                    SECTION_COLORS[i % SECTION_COLORS.length]);
            }
        }
    }

    // ── Practice loop ───────────────────────────────────────────────────────

    /** The tempo of pass i of n: from base on the first pass to target on the last. */
    static double passBpm(double base, double target, int i, int n) {
        // Linear steps: with base 60, target 120 and n = 10, pass 0 is 60, pass 3 is 60 + 60*3/9 =
        // 80 and pass 9 is 120; with a single pass only the base tempo is used.
        return n <= 1 ? base : base + (target - base) * i / (n - 1);
    }

    /** Loops the selected section, or the whole song; while paused, goes on from the pause. */
    void play() {
        if (songFile == null) {
            showMessage("Open a song first.");
            return;
        }
        // A pause retired the old loop thread through the session counter, so resuming starts a
        // new thread at the saved pass.
        if (paused) {
            paused = false;
            startLoop(passIndex, true);
        } else if (!looping) {
            MusicSection section = sectionsList.getSelectedValue();
            loopStart = section != null ? section.getStartTime() : 0;
            loopEnd = section != null ? section.getEndTime() : songDuration;
            startLoop(0, false);
        }
    }

    void pause() {
        // Ignored when nothing is looping or it is already paused; looping stays true so that the
        // next Play resumes.
        if (!looping || paused) return;
        paused = true;
        // The loop thread sees the changed session once its wait ends and returns without calling
        // stopPlayback, which keeps the paused state intact.
        loopSession.incrementAndGet();
        stretcher.pause();
        videoPlayer.pause();
        statusLabel.setText("Paused");
    }

    void stopPlayback() {
        // Changing the session ends any loop thread and cancels its end-of-loop callback; clearing
        // both flags makes the next Play start from pass 0.
        loopSession.incrementAndGet();
        looping = false;
        paused = false;
        stretcher.stop();
        videoPlayer.stop();
    }

    private void startLoop(int firstPass, boolean resume) {
        // Each thread keeps the session number it was started with; any Play, Pause or Stop after
        // that makes the numbers differ and ends this thread.
        int session = loopSession.incrementAndGet();
        looping = true;
        // The path and the spinner values are read here on the Swing thread, so changes made
        // during a loop take effect only on the next fresh start.
        String path = songFile.getPath();
        boolean video = hasVideo();
        double base = number(baseBpmSpinner);
        double target = number(targetBpmSpinner);
        int passes = (int) number(iterationsSpinner);
        int beats = (int) number(countInSpinner);
        new Thread(() -> {
            try {
                for (int pass = firstPass; pass < passes; pass++) {
                    passIndex = pass;
                    double bpm = passBpm(base, target, pass, passes);
                    // A pass at the target BPM plays at speed 1.0; with a target of 120, a 90 BPM
                    // pass plays at 0.75x.
                    double speed = bpm / target;
                    String status = String.format(Locale.ROOT, "Pass %d/%d: %.1f BPM, speed %.2fx",
                        pass + 1, passes, bpm, speed);
                    SwingUtilities.invokeLater(() -> statusLabel.setText(status));
                    positionSeen = false;
                    // Only the first pass of a resume continues from the stretcher's paused
                    // position, and only when that position is above zero; any other pass restarts
                    // from loopStart after the count-in.
                    if (resume && pass == firstPass && stretcher.getPausedPosition() > 0) {
                        if (video) videoPlayer.resume();
                        stretcher.resumeSegment(path, speed, this::onPosition);
                    } else {
                        if (beats > 0) {
                            // The loop thread blocks on the latch until the metronome calls back,
                            // so the pass starts only after the count-in.
                            CountDownLatch countIn = new CountDownLatch(1);
                            metronome.playCountIn(beats, bpm, countIn::countDown);
                            countIn.await();
                        }
                        // Checked after the count-in, so a Stop or Pause during the count-in
                        // prevents the segment from starting.
                        if (session != loopSession.get()) return;
                        if (video) videoPlayer.play(speed, loopStart);
                        stretcher.playSegment(path, speed, loopStart, loopEnd, this::onPosition);
                    }
                    if (!waitForPass(session)) return;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            SwingUtilities.invokeLater(() -> {
                // The session check keeps a retired thread from stopping or relabelling a newer
                // loop.
                if (session != loopSession.get()) return;
                stopPlayback();
                statusLabel.setText("Finished " + passes + " passes");
            });
        }, "practice-loop").start();
    }

    /** Waits for the stretcher's pass to end; true when it ended by itself and played. */
    private boolean waitForPass(int session) throws InterruptedException {
        // The first loop polls every 10 ms for up to 2 s until the stretcher reports that it is
        // playing; the second waits, polling every 20 ms, until it stops.
        long started = System.currentTimeMillis();
        while (!stretcher.isPlaying() && System.currentTimeMillis() - started < 2000) Thread.sleep(10);
        while (stretcher.isPlaying()) Thread.sleep(20);
        // A pause or stop during the pass shows up here as a changed session and ends the thread
        // quietly.
        if (session != loopSession.get()) return false;
        // A pass that finished without a single position callback is reported as a failed segment,
        // and the loop is stopped.
        if (!positionSeen) {
            SwingUtilities.invokeLater(() -> {
                stopPlayback();
                showMessage("Playback failed: FFmpeg could not prepare the segment.");
            });
            return false;
        }
        return true;
    }

    /** Called by the stretcher with the playback position in the song, in seconds. */
    void onPosition(double seconds) {
        // Runs on the caller's thread: the flag and the video sync time are set directly, while
        // the panel updates are posted to the Swing thread.
        positionSeen = true;
        videoPlayer.setSyncTime(seconds);
        SwingUtilities.invokeLater(() -> {
            for (WaveformPanel panel : panels()) panel.setCurrentPosition(seconds);
        });
    }

    // ── Beats, grid and metronome ───────────────────────────────────────────

    void detectBeats() {
        // Analyses songFile, so when a stem is the source, that stem's beats are detected.
        if (songFile == null) {
            showMessage("Open a song first.");
            return;
        }
        statusLabel.setText("Detecting beats...");
        new BeatDetector().analyzeFile(songFile.getPath(), new BeatDetector.BeatDetectionListener() {
            // Single beats are ignored; only the complete result is used.
            @Override public void onBeatDetected(double timeSec, double onsetStrength) { }

            @Override public void onAnalysisComplete(double bpm, List<Double> beats) {
                SwingUtilities.invokeLater(() -> {
                    detectedBpm = bpm;
                    beatTimes = beats;
                    statusLabel.setText(String.format(Locale.ROOT, "Estimated tempo: %.1f BPM (%d beats)",
                        bpm, beats.size()));
                    for (WaveformPanel panel : panels()) panel.setBeatMarkers(beats);
                    // Rounds the tempo, so 127.6 becomes 128.0; the spinner listener also stores
                    // it as the project's target BPM.
                    targetBpmSpinner.setValue((double) Math.round(bpm));
                    // Runs after detectedBpm and beatTimes are set, since updateGrid skips when
                    // either is unset.
                    updateGrid();
                });
            }

            @Override public void onError(Exception e) {
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Beat detection failed");
                    showMessage("Beat detection failed: " + FfmpegAudioPreprocessor.safeMessage(e));
                });
            }
        });
    }

    record TimeSigGrid(double[] times, String[] labels) {}

    /**
     * A line every note value from the first beat to the end: a line on a beat is labelled with
     * its count in the measure, the one halfway between beats "&", the others "".
     */
    static TimeSigGrid timeSigGrid(double firstBeat, double end, double bpm, int beatsPerMeasure, int noteValue) {
        // step is the length of one note of the chosen value, taking the beat as a quarter note:
        // at 120 BPM with eighths, 60/120*4/8 = 0.25 s with 2 lines per beat. From a first beat of
        // 0.5 to an end of 2.0 there are 1.5/0.25 + 1 = 7 lines, labelled 1 & 2 & 3 & 4 in 4/4;
        // with sixteenths there are 4 lines per beat and only the middle one gets "&". The 1e-9
        // keeps a line that falls exactly on the end, and max(0, ...) gives an empty grid when the
        // end comes before the first beat.
        double step = 60.0 / bpm * 4 / noteValue;
        int linesPerBeat = Math.max(1, noteValue / 4);
        int count = Math.max(0, (int) Math.floor((end - firstBeat) / step + 1e-9) + 1);
        double[] times = new double[count];
        String[] labels = new String[count];
        for (int k = 0; k < count; k++) {
            times[k] = firstBeat + k * step;
            int sub = k % linesPerBeat;
            labels[k] = sub == 0 ? String.valueOf(k / linesPerBeat % beatsPerMeasure + 1)
                : 2 * sub == linesPerBeat ? "&" : "";
        }
        return new TimeSigGrid(times, labels);
    }

    private void updateGrid() {
        // Draws nothing before a detection; the lines are spaced evenly from the first detected
        // beat at the detected tempo, not from the later beat times.
        if (beatTimes.isEmpty() || detectedBpm <= 0) return;
        TimeSigGrid grid = timeSigGrid(beatTimes.get(0), songDuration, detectedBpm,
            (int) number(beatsPerMeasureSpinner), noteValue());
        rollingWaveform.setTimeSigGrid(grid.times(), grid.labels());
    }

    void startMetronome() {
        double bpm = number(metronomeBpm);
        double limit = number(metronomeLimitBpm);
        // The interval is converted from seconds to nanoseconds, so 30 s becomes 30,000,000,000.
        long intervalNs = (long) (number(metronomeInterval) * 1e9);
        int measures = (int) number(metronomeMeasures);
        switch (metronomeMode.getSelectedIndex()) {
            case 1 -> metronome.startProgressive(bpm, limit, number(metronomeIncrement), intervalNs, measures, noteValue());
            case 2 -> metronome.startHalved(bpm, limit, intervalNs, measures, noteValue());
            default -> metronome.start(bpm);
        }
    }

    // ── Projects ────────────────────────────────────────────────────────────

    void newProject() {
        // The song is cleared before the empty project is applied.
        clearSong();
        applyProject(new Project("Untitled"), "Untitled");
    }

    void openProject(File file) {
        Project loaded;
        // Any failure to load is reported as "not a project", and the current project and song are
        // left untouched.
        try {
            loaded = Project.loadFromFile(file.getPath());
        } catch (Exception e) {
            showMessage(file.getName() + " is not a project file.");
            return;
        }
        clearSong();
        // Recording the path lets a plain Save write back to the file that was opened.
        loaded.setCurrentFilePath(file.getPath());
        applyProject(loaded, file.getName());
        // When both are embedded, the video takes precedence over the audio.
        boolean video = loaded.getEmbeddedVideoData() != null;
        String name = video ? loaded.getEmbeddedVideoFileName() : loaded.getEmbeddedAudioFileName();
        String data = video ? loaded.getEmbeddedVideoData() : loaded.getEmbeddedAudioData();
        // A project with no embedded media opens with its settings and no song.
        if (name == null || data == null) return;
        try {
            File dir = Files.createTempDirectory("ixronia-project").toFile();
            // getName keeps only the last path component of the stored name, so the media is
            // written inside the temporary directory.
            File media = new File(dir, new File(name).getName());
            Files.write(media.toPath(), Base64.getDecoder().decode(data));
            // deleteOnExit deletes in reverse order of registration, so the file is deleted before
            // its directory.
            dir.deleteOnExit();
            media.deleteOnExit();
            // openFile loads in the background, so the song appears after this method returns.
            openFile(media);
        } catch (IOException | IllegalArgumentException e) {
            showMessage("Could not restore the project's media: " + FfmpegAudioPreprocessor.safeMessage(e));
        }
    }

    void saveProject() {
        // A project that has never been saved or opened goes through Save As instead.
        if (project.getCurrentFilePath() == null) saveProjectAs();
        else saveProject(new File(project.getCurrentFilePath()));
    }

    private void saveProjectAs() {
        File chosen = chooseFile("Save Project As", PROJECT_FILTER, true);
        if (chosen != null) saveProject(chosen);
    }

    void saveProject(File file) {
        try {
            // Embeds the file the user opened, not the extracted audio or a stem, reading it whole
            // into memory; Base64 makes it about 4/3 the size, so 3 bytes become 4 characters.
            File media = mediaFile;
            boolean video = hasVideo();
            String name = media == null ? null : media.getName();
            String data = media == null ? null : Base64.getEncoder().encodeToString(Files.readAllBytes(media.toPath()));
            // The audio and video fields are mutually exclusive: the kind that does not apply is
            // set to null.
            project.setEmbeddedAudioFileName(video ? null : name);
            project.setEmbeddedAudioData(video ? null : data);
            project.setEmbeddedVideoFileName(video ? name : null);
            project.setEmbeddedVideoData(video ? data : null);
            project.setCurrentFilePath(file.getPath());
            project.saveToFile(file.getPath());
            setTitle(TITLE + " - " + file.getName());
            statusLabel.setText("Saved " + file.getName());
        } catch (IOException e) {
            showMessage("Could not save the project: " + FfmpegAudioPreprocessor.safeMessage(e));
        }
    }

    private void clearSong() {
        // Clears the song, marks, beats, grid and playback; the project and its sections are left
        // for applyProject to replace.
        stopPlayback();
        if (hasVideo()) videoPlayer.clearVideo();
        videoHolder.setVisible(false);
        mediaFile = null;
        mixFile = null;
        songFile = null;
        songDuration = 0;
        marks.clear();
        beatTimes = new ArrayList<>();
        for (WaveformPanel panel : panels()) {
            panel.setWaveformData(null, 0);
            panel.setBeatMarkers(beatTimes);
            panel.clearMarkLines();
            panel.setCurrentPosition(0);
        }
        rollingWaveform.setTimeSigGrid(null, null);
        statusLabel.setText("Open an audio or video file to begin.");
    }

    private void applyProject(Project loaded, String name) {
        // The project is assigned first so that the spinner listeners triggered below write into
        // it.
        project = loaded;
        baseBpmSpinner.setValue(loaded.getBaseBPM());
        targetBpmSpinner.setValue(loaded.getTargetBPM());
        iterationsSpinner.setValue(loaded.getIterations());
        sectionsModel.clear();
        for (MusicSection section : loaded.getSections()) sectionsModel.addElement(section);
        refreshSectionMarkers();
        // Rebuilding the combo fires selectSource, which returns while mixFile is null after
        // clearSong.
        fillSourceCombo();
        setTitle(TITLE + " - " + name);
    }

    private void fillSourceCombo() {
        // Entries follow the order of project.getStems(), so selectSource can map combo index i to
        // stem i-1.
        sourceCombo.removeAllItems();
        sourceCombo.addItem(ORIGINAL_MIX);
        if (project.getStems() != null) {
            for (StemSection stem : project.getStems()) sourceCombo.addItem(stem.getName());
        }
    }

    // ── Stems ───────────────────────────────────────────────────────────────

    private void showSeparateStemsDialog() {
        // Separation always reads the mix, even when a stem is the current source.
        if (mixFile == null) {
            showMessage("Open a song first.");
            return;
        }
        ModelManager models = new ModelManager(p -> showSeparationProgress(p.percent, p.message));
        // When the model is not cached, the user must accept the notice before any download;
        // cancelling ends the dialog.
        if (!models.isModelCached(true) && JOptionPane.showConfirmDialog(this,
                ModelManager.LICENSE_NOTICE + "\n\nDownload the model now?", "Separate Stems",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        JPanel boxes = new JPanel(new GridLayout(0, 2, 4, 4));
        List<JCheckBox> checks = new ArrayList<>();
        // One checkbox per stem that the model offers, all checked at first.
        for (String stem : models.getPrimaryModelInfo().stems) {
            JCheckBox check = new JCheckBox(stem, true);
            checks.add(check);
            boxes.add(check);
        }
        if (JOptionPane.showConfirmDialog(this, boxes, "Separate Stems", JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) return;
        List<String> selected = checks.stream().filter(JCheckBox::isSelected).map(JCheckBox::getText).toList();
        if (selected.isEmpty()) {
            showMessage("Choose at least one stem.");
            return;
        }
        separateStems(models, selected);
    }

    /** Separates the mix into the chosen stems off the Swing thread, with a progress dialog. */
    void separateStems(ModelManager models, List<String> stems) {
        File mix = mixFile;
        // Strips the last extension only: "song.mp3" gives "song" and "live.take2.wav" gives
        // "live.take2".
        String base = mix.getName().replaceFirst("\\.[^.]+$", "");
        File outputDir = new File(System.getProperty("user.home"), ".ixronia/stems/" + base);
        // The dialog is not modal, so setVisible returns at once and the Swing thread stays free
        // to apply progress updates.
        JDialog dialog = new JDialog(this, "Separating stems", false);
        // Reset so that a Cancel before the model loads interrupts the worker instead of reaching
        // the previous separator.
        separator = null;
        showSeparationProgress(0, "Preparing the model...");
        // getModelFile may download the model, which is why it runs on the worker along with the
        // separation.
        Thread worker = runInBackground(() -> {
            try {
                File model = models.getModelFile(true);
                ONNXStemSeparator stemSeparator = new ONNXStemSeparator(model.getPath());
                separator = stemSeparator;
                stemSeparator.setSelectedStems(stems);
                stemSeparator.setProgressCallback(p -> showSeparationProgress(p.percent, p.message));
                return stemSeparator.separate(mix, outputDir);
            } finally {
                // The finally block closes the dialog whether separation succeeds, fails or is
                // cancelled.
                SwingUtilities.invokeLater(dialog::dispose);
            }
        }, result -> {
            // The project's stem list is replaced, not extended; result.files and result.stemNames
            // are read at the same index.
            project.setStems(new ArrayList<>());
            for (int i = 0; i < result.files.length; i++) {
                project.addStem(new StemSection(result.stemNames[i], result.files[i].getPath()));
            }
            project.setHasStems(true);
            project.setSeparationModel(models.getPrimaryModelInfo().name);
            project.setOriginalMixPath(mix.getPath());
            fillSourceCombo();
            statusLabel.setText("Separated " + result.files.length + " stems into " + outputDir);
        });
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(separationMessage, BorderLayout.NORTH);
        panel.add(separationProgress, BorderLayout.CENTER);
        panel.add(button("Cancel", () -> {
            // The separator is read once, so the check and the cancel use the same instance.
            ONNXStemSeparator running = separator;
            if (running != null) running.cancel();
            else worker.interrupt();
        }), BorderLayout.SOUTH);
        dialog.setContentPane(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        // If the worker has already ended, its queued dispose would close the dialog anyway, so it
        // is not shown.
        if (worker.isAlive()) dialog.setVisible(true);
    }

    private void showSeparationProgress(double percent, String message) {
        // May be called from any thread; the update is posted to the Swing thread, and the
        // percentage is truncated, so 42.9 shows as 42.
        SwingUtilities.invokeLater(() -> {
            separationProgress.setValue((int) percent);
            separationMessage.setText(message);
        });
    }

    // ── Licence ─────────────────────────────────────────────────────────────

    private void showLicenseInfo() {
        // A null receipt gets its own message; the hardware ID is appended in either case.
        LicenseManager.LicenseInfo info = LicenseManager.getCurrentReceiptInfo();
        String text = info == null ? "No license receipt is stored on this computer."
            : "Status: " + info.status + "\nSubscription: " + info.subscriptionStatus + "\n"
                + (info.isExpired() ? "Expired" : info.daysRemaining() + " days remaining");
        showMessage(text + "\n\nHardware ID: " + LicenseManager.getHardwareId());
    }

    private void showTransferLicenseDialog() {
        JTextField oldId = new JTextField(32);
        JTextField subscription = new JTextField(32);
        JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
        form.add(new JLabel("Hardware ID of the old computer"));
        form.add(oldId);
        form.add(new JLabel("Subscription ID"));
        form.add(subscription);
        if (JOptionPane.showConfirmDialog(this, form, "Transfer License", JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) return;
        // Runs on a worker thread; a false result and a thrown exception are reported separately,
        // the latter through runInBackground.
        runInBackground(() -> LicenseManager.transferLicense(oldId.getText().trim(),
                LicenseManager.getHardwareId(), subscription.getText().trim()),
            ok -> showMessage(ok ? "The license was transferred to this computer." : "The license transfer failed."));
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** Shows a message to the user. */
    void showMessage(String message) {
        // Opens a modal dialog, so worker threads reach it only through
        // SwingUtilities.invokeLater.
        JOptionPane.showMessageDialog(this, message, TITLE, JOptionPane.INFORMATION_MESSAGE);
    }

    private <T> Thread runInBackground(Callable<T> work, Consumer<T> done) {
        // Each call starts a new thread: a result is passed to done on the Swing thread, while an
        // exception is logged and shown and done is never called.
        Thread thread = new Thread(() -> {
            try {
                T result = work.call();
                SwingUtilities.invokeLater(() -> done.accept(result));
            } catch (Exception e) {
                DebugLogger.err("Exception: " + e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Failed");
                    showMessage(FfmpegAudioPreprocessor.safeMessage(e));
                });
            }
        }, "MainWindow-worker");
        thread.start();
        // The thread is returned so that a caller such as separateStems can interrupt it.
        return thread;
    }

    private File chooseFile(String title, FileNameExtensionFilter filter, boolean save) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileFilter(filter);
        int answer = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        // Returns null when the dialog is cancelled or closed.
        return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    private boolean hasVideo() {
        // The volatile field is read once so the null check and the format check use the same
        // file.
        File media = mediaFile;
        return media != null && VideoAudioExtractor.isSupportedVideoFormat(media);
    }

    private WaveformPanel[] panels() {
        return new WaveformPanel[]{fullWaveform, rollingWaveform};
    }

    private int noteValue() {
        // The cast unboxes the selected Integer.
        return (Integer) noteValueCombo.getSelectedItem();
    }

    private static double number(JSpinner spinner) {
        // Going through Number lets the same helper read both the Double and the Integer spinner
        // models.
        return ((Number) spinner.getValue()).doubleValue();
    }

    private static String formatTime(double seconds) {
        // The cast applies to seconds before the division, so 185.3 gives 185/60 = 3 minutes and
        // 5.3 seconds, padded to "3:05.3".
        return String.format(Locale.ROOT, "%d:%04.1f", (int) seconds / 60, seconds % 60);
    }

    private static JMenuItem item(String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e -> action.run());
        return item;
    }

    private static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }

    private static JPanel row(String title, Object... parts) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        row.setBorder(BorderFactory.createTitledBorder(title));
        // Components are added as they are and any other value becomes a label with its text, so
        // one call can interleave captions and controls.
        for (Object part : parts) row.add(part instanceof Component c ? c : new JLabel(part.toString()));
        return row;
    }
}
