/*
 * Draws an audio waveform with timed overlays in a Swing panel, either across the whole song or in
 * a window that slides with the playback position. Callers push state through setters for samples
 * and duration, position, beats, the time-signature grid, section markers and mark lines; each
 * setter stores the value and requests a repaint. paintComponent then dispatches to paintFull or
 * paintRolling, depending on the mode fixed at construction. Both painters map seconds to x
 * pixels, fullX over [0, duration] or rollX over the current window, and share the waveform,
 * mark-line and cursor layers, drawn back to front. A right-click maps the click x back to seconds
 * with the same mapping and hands it to the listener.
 */
package org.ixronia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * WaveformPanel — Swing waveform view with two modes.
 *
 * Mode.FULL     — whole song visible.
 * Mode.ROLLING  — fixed sliding window that follows the cursor.
 *
 * Right-clicking reports the clicked time to a RightClickListener.
 */
public class WaveformPanel extends JPanel {

    // ── Mode ──────────────────────────────────────────────────────
    public enum Mode { FULL, ROLLING }
    /**
     * Fixed at construction; it decides the panel sizes, which painter runs and how a click x
     * becomes a time.
     */
    private final Mode   mode;
    /**
     * Read only in the rolling branches; the no-argument constructor passes 20 even though FULL
     * never reads it.
     */
    private final double rollingWindowSec;   // visible seconds (Rolling only)

    // ── Waveform samples ──────────────────────────────────────────
    private float[] waveformData;              // raw signed PCM samples

    // ── State ─────────────────────────────────────────────────────
    private double       duration        = 1.0;
    /**
     * Not clamped by its setter; in ROLLING the window is centred on it where the song bounds
     * allow.
     */
    private double       currentPosition = 0.0;
    /**
     * Replaced with a copy in setBeatMarkers, so later edits to the caller's list do not change
     * what is drawn.
     */
    private List<Double> beatTimes       = new ArrayList<>();

    // ── Time-signature grid ───────────────────────────────────────
    private double[]  tsGridTimes;
    /**
     * Parallel to tsGridTimes: drawTimeSigGrid reads labels[i] for every times[i] it draws, so
     * this array must be at least as long.
     */
    private String[]  tsGridLabels;
    /**
     * Consulted only by paintRolling; FULL mode never draws the time-signature grid.
     */
    private boolean   tsGridEnabled = true;

    // ── Section markers ───────────────────────────────────────────
    private static class SectionMarker {
        /**
         * start and end are in seconds; color supplies the outline, and its RGB is reused with a
         * low alpha for the fill.
         */
        String name; double start, end; Color color;
        SectionMarker(String n, double s, double e, Color c) { name=n; start=s; end=e; color=c; }
    }
    // ── Right-click callback ─────────────────────────────────────
    public interface RightClickListener { void onRightClick(double positionSeconds); }
    /**
     * While null, right-clicks are ignored.
     */
    private RightClickListener rightClickListener;

    /**
     * Markers accumulate until clearSectionMarkers; duplicates are kept and drawn on top of each
     * other.
     */
    private final List<SectionMarker> sectionMarkers = new ArrayList<>();
    /**
     * Times in seconds; the list index numbers the labels, so the first added line is shown as
     * "M1".
     */
    private final List<Double>        markLines      = new ArrayList<>();

    // ── Colours ───────────────────────────────────────────────────
    private static final Color BG_TOP       = new Color( 15,  15,  25);
    private static final Color BG_BOT_FULL  = new Color( 25,  25,  40);
    private static final Color BG_BOT_ROLLING = new Color(18,22,35);
    private static final Color WAVE_COLOR   = new Color( 64, 196, 255, 200);
    private static final Color WAVE_COLOR_ROLL  = new Color(100,220,180,220);
    private static final Color BEAT_COLOR   = new Color(255, 200,  50, 100);
    private static final Color CURSOR_COLOR  = new Color( 50, 255,  80);
    private static final Color CURSOR_LABEL_BG = new Color(20,20,30,180);
    private static final Color CURSOR_LABEL_FG = new Color(50,255,80);
    private static final Color GRID_COLOR    = new Color( 60,  60,  80, 120);
    private static final Color GRID_COLOR_ROLL = new Color(70, 80,110,140);
    private static final Color MARK_LINE_COLOR = new Color(255,140,  0);
    private static final Color MARK_LINE_BG    = new Color(20,20,30,180);
    private static final Color MARK_LINE_FG    = new Color(255,160,40);
    private static final Color ROLL_BORDER     = new Color(60,120,160,180);
    private static final Color ROLL_CENTRE_COLOR = new Color(255,255,100,40);
    private static final Color TS_BEAT_LINE = new Color(255,220, 80,200);
    private static final Color TS_SUB_LINE  = new Color(120,130,160, 90);
    private static final Color TS_BEAT_LABEL = new Color(255,230,100);
    private static final Color TS_SUB_LABEL  = new Color(150,165,200);
    private static final Color TS_STRUM_DOWN = new Color(120,220,255);
    private static final Color TS_STRUM_UP   = new Color(200,140,255);

    // ══════════════════════════════════════════════════════════════
    // Constructors
    // ══════════════════════════════════════════════════════════════

    public void setRightClickListener(RightClickListener l) { this.rightClickListener = l; }

    public WaveformPanel() { this(Mode.FULL, 20.0); }

    /**
     * Rolling mode gets a taller default size than FULL so its layered waveform and label band
     * have room.
     */
    public WaveformPanel(Mode mode, double rollingWindowSec) {
        this.mode             = mode;
        this.rollingWindowSec = rollingWindowSec;
        setBackground(BG_TOP);
        if (mode == Mode.FULL) {
            setMinimumSize(new Dimension(200, 60));
            setPreferredSize(new Dimension(600, 80));
        } else {
            setMinimumSize(new Dimension(200, 140));
            setPreferredSize(new Dimension(600, 220));
        }
        // Right-click reports the clicked time to the listener
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // BUTTON3 is the right mouse button; duration is kept above zero by
                // setWaveformData, and the check also keeps the mapping's divisions meaningful.
                if (e.getButton() == MouseEvent.BUTTON3 &&
                    rightClickListener != null && duration > 0) {
                    int w = getWidth();
                    double t;
                    if (mode == Mode.FULL) {
                        // Linear over the whole song: with w = 600 and duration 240, a click at x
                        // = 150 gives 150 / 600 * 240 = 60 s.
                        t = (double) e.getX() / w * duration;
                    } else {
                        // Same window as paintRolling
                        double half     = rollingWindowSec / 2.0;
                        // Rebuilds the window paintRolling uses: with a 20 s window and position
                        // 5, winStart = max(0, -5) = 0 and winEnd = 20.
                        double winStart = Math.max(0, currentPosition - half);
                        double winEnd   = winStart + rollingWindowSec;
                        // Near the end the window is pinned to the song end: position 235 of 240
                        // gives 225..245, clipped to 220..240.
                        if (winEnd > duration) { winEnd = duration; winStart = Math.max(0, winEnd - rollingWindowSec); }
                        // If the clipped window is almost empty, a full window width is used so
                        // the click still maps across a non-zero span.
                        if (winEnd - winStart < 0.001) winEnd = winStart + rollingWindowSec;
                        t = winStart + (double) e.getX() / w * (winEnd - winStart);
                    }
                    // Clamps into [0, duration] so the listener never receives a time outside the
                    // song.
                    t = Math.max(0, Math.min(t, duration));
                    rightClickListener.onRightClick(t);
                }
            }
        });
    }

    // ══════════════════════════════════════════════════════════════
    // Public API
    // ══════════════════════════════════════════════════════════════

    /**
     * Receive raw signed float[] PCM samples covering the whole song.
     * A non-positive duration falls back to 1 second.
     */
    public void setWaveformData(float[] data, double dur) {
        this.waveformData = data;
        // The fallback keeps duration positive, because fullX and the sample indexing in
        // drawWaveform divide by it; duration must also match data, since sample index = t /
        // duration * length.
        this.duration    = dur > 0 ? dur : 1.0;
        repaint();
    }

    public void setCurrentPosition(double seconds) {
        // In FULL a position outside [0, duration] hides the cursor; in ROLLING the window still
        // follows it.
        this.currentPosition = seconds;
        repaint();
    }

    public void setBeatMarkers(List<Double> beats) {
        // The ArrayList copy constructor throws NullPointerException on a null list.
        this.beatTimes = new ArrayList<>(beats);
        repaint();
    }

    public void setTimeSigGrid(double[] times, String[] labels) {
        // Both arrays are kept by reference as given; the times and labels must line up index by
        // index.
        this.tsGridTimes  = times;
        this.tsGridLabels = labels;
        repaint();
    }

    public void setTimeSigGridEnabled(boolean enabled) {
        this.tsGridEnabled = enabled;
        repaint();
    }
    public void addSectionMarker(String name, double start, double end, Color color) {
        sectionMarkers.add(new SectionMarker(name, start, end, color));
        repaint();
    }
    public void clearSectionMarkers() { sectionMarkers.clear(); repaint(); }
    public void addMarkLine(double t) { markLines.add(t); repaint(); }
    public void clearMarkLines()      { markLines.clear(); repaint(); }

    @Override protected void paintComponent(Graphics g) {
        // Lets JPanel paint its background first; the painters then cover the whole area with a
        // gradient.
        super.paintComponent(g);
        if (mode == Mode.FULL) paintFull((Graphics2D) g);
        else                   paintRolling((Graphics2D) g);
    }

    // ══════════════════════════════════════════════════════════════
    // FULL paint
    // ══════════════════════════════════════════════════════════════

    private void paintFull(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight(), midY = h / 2;

        g2.setPaint(new GradientPaint(0, 0, BG_TOP, 0, h, BG_BOT_FULL));
        g2.fillRect(0, 0, w, h);

        // Time grid
        g2.setColor(GRID_COLOR);
        g2.setStroke(new BasicStroke(0.5f));
        // Example: duration 240 tries 240/1, 240/2 and 240/5, all above 30, then 240/10 = 24, so
        // grid lines fall every 10 s.
        double gi = pickGridInterval(duration);
        for (double t = 0; t < duration; t += gi) {
            int x = fullX(t, w);
            g2.drawLine(x, 0, x, h);
            // Time labels need at least 40 px of height, so shorter panels show bare lines.
            if (h >= 40) {
                g2.setFont(new Font("Monospaced", Font.PLAIN, 9));
                g2.setColor(new Color(100,100,130));
                g2.drawString(formatTime(t), x+2, h-3);
                // Restores the line colour after the label so the next grid line is not drawn in
                // the label colour.
                g2.setColor(GRID_COLOR);
            }
        }

        // Section markers
        for (SectionMarker sm : sectionMarkers) {
            // No range test here; markers past the song end map beyond the panel width and are cut
            // off by the graphics clip.
            int x1 = fullX(sm.start, w), x2 = fullX(sm.end, w);
            g2.setColor(new Color(sm.color.getRed(),sm.color.getGreen(),sm.color.getBlue(),40));
            g2.fillRect(x1, 0, x2-x1, h);
            g2.setColor(sm.color);
            g2.setStroke(new BasicStroke(1.2f));
            g2.drawRect(x1, 0, x2-x1, h-1);
            // The name goes at the top-left inside the marker, only when the panel is at least 20
            // px tall.
            if (h >= 20) { g2.setFont(new Font("Arial",Font.BOLD,9)); g2.drawString(sm.name, x1+2, 10); }
        }

        // Beat markers  (mid-line ticks)
        if (!beatTimes.isEmpty()) {
            g2.setColor(BEAT_COLOR);
            g2.setStroke(new BasicStroke(0.8f));
            for (double bt : beatTimes) {
                int x = fullX(bt, w);
                // Each beat tick covers the middle half of the height, from h/4 above midY to h/4
                // below.
                g2.drawLine(x, midY - h/4, x, midY + h/4);
            }
        }

        // Waveform
        drawWaveform(g2, w, h, midY, WAVE_COLOR, 0, duration, true);

        // Mark lines
        drawMarkLines(g2, w, h, 0, duration);
        // Cursor
        drawCursor(g2, w, h, currentPosition, 0, duration, true);

        // Thin outer border, drawn last so no layer covers it.
        g2.setColor(new Color(50,60,80));
        g2.setStroke(new BasicStroke(1f));
        g2.drawRect(0, 0, w-1, h-1);
    }

    // ══════════════════════════════════════════════════════════════
    // ROLLING paint
    // ══════════════════════════════════════════════════════════════

    private void paintRolling(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
            RenderingHints.VALUE_STROKE_PURE);
        int w = getWidth(), h = getHeight(), midY = h / 2;

        g2.setPaint(new GradientPaint(0, 0, BG_TOP, 0, h, BG_BOT_ROLLING));
        g2.fillRect(0, 0, w, h);

        // Same window arithmetic as the right-click handler, so a clicked x maps back to the time
        // drawn under it.
        double half     = rollingWindowSec / 2.0;
        double winStart = Math.max(0, currentPosition - half);
        double winEnd   = winStart + rollingWindowSec;
        if (winEnd > duration) { winEnd = duration; winStart = Math.max(0, winEnd - rollingWindowSec); }

        // Centre band
        int centreX = rollX(currentPosition, w, winStart, winEnd);
        g2.setColor(ROLL_CENTRE_COLOR);
        g2.fillRect(centreX - 1, 0, 3, h);

        // Grid
        g2.setColor(GRID_COLOR_ROLL);
        g2.setStroke(new BasicStroke(0.5f));
        // Grid spacing follows the window length: a 20 s window gives 2 s steps, and windows over
        // 60 s give 5 s steps.
        double gi     = rollingWindowSec <= 15 ? 1.0 : rollingWindowSec <= 60 ? 2.0 : 5.0;
        // Aligns the first line to a multiple of gi: winStart 13.4 with gi 2 starts at 12, which
        // maps left of the panel and is clipped away.
        double tStart = Math.floor(winStart / gi) * gi;
        for (double t = tStart; t <= winEnd; t += gi) {
            int x = rollX(t, w, winStart, winEnd);
            g2.drawLine(x, 0, x, h);
            g2.setFont(new Font("Monospaced", Font.PLAIN, 9));
            g2.setColor(new Color(100,110,140));
            g2.drawString(formatTime(t), x+2, h-4);
            g2.setColor(GRID_COLOR_ROLL);
        }

        // Section markers
        for (SectionMarker sm : sectionMarkers) {
            // Skips markers wholly outside the window; partly visible ones are cut to the window
            // edges below.
            if (sm.end < winStart || sm.start > winEnd) continue;
            int x1 = rollX(Math.max(sm.start,winStart), w, winStart, winEnd);
            int x2 = rollX(Math.min(sm.end,  winEnd),   w, winStart, winEnd);
            g2.setColor(new Color(sm.color.getRed(),sm.color.getGreen(),sm.color.getBlue(),50));
            g2.fillRect(x1, 0, x2-x1, h);
            g2.setColor(sm.color);
            g2.setStroke(new BasicStroke(1.5f));
            g2.drawRect(x1, 0, x2-x1, h-1);
            // The name is drawn only when the visible part is wider than 20 px, so thin slivers
            // stay unlabeled.
            if (x2-x1 > 20) { g2.setFont(new Font("Arial",Font.BOLD,11)); g2.drawString(sm.name, x1+4, 14); }
        }

        // Beat markers
        if (!beatTimes.isEmpty()) {
            g2.setColor(BEAT_COLOR);
            g2.setStroke(new BasicStroke(1.0f));
            for (double bt : beatTimes) {
                // Beats outside the window are skipped; the rest span the middle two-thirds of the
                // height.
                if (bt < winStart || bt > winEnd) continue;
                int x = rollX(bt, w, winStart, winEnd);
                g2.drawLine(x, midY - h/3, x, midY + h/3);
            }
        }

        // Time-signature grid
        if (tsGridEnabled && tsGridTimes != null && tsGridTimes.length > 0)
            drawTimeSigGrid(g2, w, h, winStart, winEnd);

        // Waveform
        drawWaveform(g2, w, h, midY, WAVE_COLOR_ROLL, winStart, winEnd, false);

        // Mark lines
        drawMarkLines(g2, w, h, winStart, winEnd);
        // Cursor
        drawCursor(g2, w, h, currentPosition, winStart, winEnd, false);

        // Window-size badge
        g2.setFont(new Font("Monospaced", Font.BOLD, 10));
        g2.setColor(new Color(80,160,200,200));
        // With the default 20 s this shows "[20s window]".
        g2.drawString(String.format("[%.0fs window]", rollingWindowSec), 4, 12);

        g2.setColor(ROLL_BORDER);
        g2.setStroke(new BasicStroke(1.5f));
        g2.drawRect(0, 0, w-1, h-1);
    }

    // ══════════════════════════════════════════════════════════════
    // Time-signature grid
    // ══════════════════════════════════════════════════════════════

    private void drawTimeSigGrid(Graphics2D g2, int w, int h,
                                  double winStart, double winEnd) {
        // Layout: an 18 px label band at the top, beat lines from that band to the bottom edge,
        // and sub lines from 22 px down to 55% of the height.
        final int LABEL_H    = 18;
        final int LINE_FULL  = h;
        final int SUB_TOP    = LABEL_H + 4;
        final int SUB_BOT    = (int)(h * 0.55);

        g2.setFont(new Font("Monospaced", Font.BOLD, 10));
        FontMetrics fm = g2.getFontMetrics();

        for (int i = 0; i < tsGridTimes.length; i++) {
            double t = tsGridTimes[i];
            // Small tolerance so lines right at the window edges are still drawn
            if (t < winStart - 0.01 || t > winEnd + 0.01) continue;
            int x = rollX(t, w, winStart, winEnd);
            String label = tsGridLabels[i];
            // Classifies each label: a leading digit, such as "1", marks a beat; any other
            // non-empty label, such as "&", is a subdivision; null or empty draws a short
            // unlabeled line.
            boolean isBeat   = (label != null && !label.isEmpty() && Character.isDigit(label.charAt(0)));
            boolean hasSub   = (label != null && !label.isEmpty());

            if (isBeat) {
                g2.setColor(TS_BEAT_LINE);
                g2.setStroke(new BasicStroke(1.2f));
                g2.drawLine(x, LABEL_H, x, LINE_FULL-1);
            } else {
                g2.setColor(TS_SUB_LINE);
                g2.setStroke(new BasicStroke(0.6f));
                g2.drawLine(x, SUB_TOP, x, SUB_BOT);
            }

            if (hasSub) {
                // The strum marks "v" and "^" get their own down and up colours, ahead of the beat
                // and subdivision colours.
                boolean isStrum = label.equals("v") || label.equals("^");
                Color   fg = isStrum ? (label.equals("v") ? TS_STRUM_DOWN : TS_STRUM_UP)
                           : isBeat  ? TS_BEAT_LABEL
                           :           TS_SUB_LABEL;
                g2.setColor(fg);
                int lw = fm.stringWidth(label);
                // Clamp label x so it never draws outside the panel
                int lx = x - lw / 2;
                if (lx < 1)          lx = 1;
                // Example: a 20 px label at x = 5 starts at -5 and is moved to 1; at x = w - 3 it
                // is pulled left so it ends at w - 1.
                if (lx + lw > w - 1) lx = w - 1 - lw;
                // Baseline at 15 px keeps the text inside the 18 px label band above the lines.
                g2.drawString(label, lx, LABEL_H - 3);
            }
        }
        // Resets the stroke so later layers do not inherit the thin or thick grid stroke.
        g2.setStroke(new BasicStroke(1f));
    }

    // ══════════════════════════════════════════════════════════════
    // Waveform drawing — shared by both modes
    //
    // waveformData is float[] raw signed PCM covering the whole song.
    //
    // Per-pixel min/max/RMS are computed on the fly and each pixel
    // column is drawn as a vertical line.
    // ══════════════════════════════════════════════════════════════

    private void drawWaveform(Graphics2D g2, int w, int h, int midY,
                               Color color, double winStart, double winEnd,
                               boolean fullRange) {
        // Without samples, FULL shows a hint text and ROLLING simply leaves the waveform area
        // empty.
        if (waveformData == null || waveformData.length == 0) {
            if (fullRange) {
                g2.setColor(new Color(80, 80, 100));
                g2.setFont(new Font("Arial", Font.ITALIC, 13));
                g2.drawString("Load an audio file to see waveform", 20, midY + 4);
            }
            return;
        }

        double visibleDur = winEnd - winStart;
        int    len        = waveformData.length;
        boolean isRolling = !fullRange;

        // ── Pre-compute per-pixel min / max / RMS in one pass ─────
        float[] pxMax = new float[w];
        float[] pxMin = new float[w];
        float[] pxRms = new float[w];

        for (int px = 0; px < w; px++) {
            // The time span of pixel column px; for example, with w = 600 over 240 s, each column
            // covers 0.4 s.
            double t0 = winStart + (double) px       / w * visibleDur;
            double t1 = winStart + (double) (px + 1) / w * visibleDur;

            int i0 = Math.max(0, Math.min(len - 1, (int)(t0 / duration * len)));
            // Seconds become sample indices by the song fraction, t / duration * len, clamped to
            // the valid index range.
            int i1 = Math.max(0, Math.min(len - 1, (int)(t1 / duration * len)));
            // When zoomed past sample resolution, several columns can share one index; this keeps
            // at least one sample per column.
            if (i1 <= i0) i1 = i0 + 1;
            // Needed when i0 is the last index, where i0 + 1 would run past the array.
            if (i1 > len)  i1 = len;

            // Starting max and min at 0 keeps the mid line inside each column's envelope even when
            // all its samples share one sign.
            float maxV = 0, minV = 0, rmsAcc = 0;
            int cnt = 0;
            for (int si = i0; si < i1; si++) {
                float v = waveformData[si];
                if (v > maxV) maxV = v;
                if (v < minV) minV = v;
                rmsAcc += v * v;
                cnt++;
            }
            pxMax[px] = maxV;
            pxMin[px] = Math.abs(minV);   // store as positive magnitude
            // Root mean square of the column's samples, sqrt(sum of v squared / count).
            pxRms[px] = cnt > 0 ? (float) Math.sqrt(rmsAcc / cnt) : 0f;
        }

        // A sample of magnitude 1.0 reaches 92% of half the height in ROLLING and 88% in FULL; for
        // h = 220 that is 101.2 px.
        double ampScale = isRolling ? (h / 2.0 * 0.92) : (h / 2.0 * 0.88);

        if (isRolling) {
            // ── Three-layer waveform ──────────────────────────────
            // 1. Semi-transparent peak envelope (background layer)
            Color fillColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), 55);
            g2.setColor(fillColor);
            for (int px = 0; px < w; px++) {
                int halfMax = (int)(pxMax[px] * ampScale);
                // The peak layer is asymmetric: it rises by the positive peak and drops by the
                // negative magnitude.
                int halfMin = (int)(pxMin[px] * ampScale);
                if (halfMax + halfMin > 0)
                    g2.drawLine(px, midY - halfMax, px, midY + halfMin);
            }
            // 2. RMS body
            Color midColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), 110);
            g2.setColor(midColor);
            for (int px = 0; px < w; px++) {
                // The body is 1.4 times the RMS and the core below is 0.7 times: RMS 0.5 at h =
                // 220 gives half-heights of 70 and 35 px.
                int halfRms = (int)(pxRms[px] * ampScale * 1.4f);
                if (halfRms > 0)
                    g2.drawLine(px, midY - halfRms, px, midY + halfRms);
            }
            // 3. Bright RMS core on top
            g2.setColor(color);
            g2.setStroke(new BasicStroke(1.2f));
            for (int px = 0; px < w; px++) {
                int hr = (int)(pxRms[px] * ampScale * 0.7f);
                if (hr > 0)
                    g2.drawLine(px, midY - hr, px, midY + hr);
            }
        } else {
            // ── Full-song: positive peak mirrored around the mid line ──
            g2.setColor(color);
            g2.setStroke(new BasicStroke(1.0f));
            for (int px = 0; px < w; px++) {
                // FULL uses only the positive peak, mirrored above and below the mid line;
                // negative samples do not shape it.
                int half = (int)(pxMax[px] * ampScale);
                if (half > 0)
                    g2.drawLine(px, midY - half, px, midY + half);
            }
        }

        // Resets the stroke for the overlays drawn after the waveform.
        g2.setStroke(new BasicStroke(1f));
    }

    // ══════════════════════════════════════════════════════════════
    // Shared overlays
    // ══════════════════════════════════════════════════════════════

    private void drawMarkLines(Graphics2D g2, int w, int h,
                                double winStart, double winEnd) {
        if (markLines.isEmpty()) return;
        // Dashed stroke: 6 px drawn, 4 px gap.
        g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10f, new float[]{6f, 4f}, 0f));
        for (int mi = 0; mi < markLines.size(); mi++) {
            double mt = markLines.get(mi);
            // In FULL the window is the whole song, so only lines outside [0, duration] are
            // skipped.
            if (mt < winStart || mt > winEnd) continue;
            int mx = (mode == Mode.FULL) ? fullX(mt, w) : rollX(mt, w, winStart, winEnd);
            g2.setColor(MARK_LINE_COLOR);
            g2.drawLine(mx, 0, mx, h);
            // Numbering comes from the list position, so after clearing and re-adding, the numbers
            // restart at M1.
            String lbl = "M" + (mi + 1);
            g2.setFont(new Font("Monospaced", Font.BOLD, 10));
            FontMetrics fm = g2.getFontMetrics();
            int lw = fm.stringWidth(lbl) + 4, lh = fm.getHeight() + 2;
            // The badge sits right of the line unless it would reach the right edge, in which case
            // it flips to the left.
            int lx = mx + lw + 3 < w ? mx + 2 : mx - lw - 2;
            // Badges sit at the bottom, away from the cursor label drawn at the top.
            int ly = h - lh - 4;
            g2.setColor(MARK_LINE_BG);
            g2.fillRoundRect(lx, ly, lw, lh, 3, 3);
            g2.setColor(MARK_LINE_FG);
            g2.drawString(lbl, lx + 2, ly + lh - 4);
        }
        g2.setStroke(new BasicStroke(1f));
    }

    private void drawCursor(Graphics2D g2, int w, int h,
                             double pos, double winStart, double winEnd,
                             boolean showLabel) {
        // The cursor is not drawn at all when the position lies outside the visible range.
        if (duration <= 0 || pos < winStart || pos > winEnd) return;
        int cx = (mode == Mode.FULL) ? fullX(pos, w) : rollX(pos, w, winStart, winEnd);
        g2.setColor(CURSOR_COLOR);
        g2.setStroke(new BasicStroke(2f));
        g2.drawLine(cx, 0, cx, h);

        // FULL passes showLabel true and ROLLING passes it as the mode test, so both current modes
        // draw the label.
        if (showLabel || mode == Mode.ROLLING) {
            // One decimal place, for example 83.27 s is shown as "83.3s".
            String timeLabel = String.format("%.1fs", pos);
            g2.setFont(new Font("Monospaced", Font.BOLD, 11));
            FontMetrics fm = g2.getFontMetrics();
            Rectangle2D tb = fm.getStringBounds(timeLabel, g2);
            int lw = (int) tb.getWidth() + 6, lh = (int) tb.getHeight() + 2;
            // The label goes right of the cursor unless it would cross the right edge, then it
            // flips left.
            int lx = cx + lw + 4 < w ? cx + 3 : cx - lw - 3;
            int ly = 4;
            g2.setColor(CURSOR_LABEL_BG);
            g2.fillRoundRect(lx, ly, lw, lh, 4, 4);
            g2.setColor(CURSOR_LABEL_FG);
            g2.drawString(timeLabel, lx + 3, ly + lh - 4);
        }

        // A downward triangle 8 px wide with its tip 2 px above the bottom edge.
        int[] tx = { cx-4, cx+4, cx }, ty = { h-10, h-10, h-2 };
        g2.setColor(CURSOR_COLOR);
        g2.fillPolygon(tx, ty, 3);
    }

    // ══════════════════════════════════════════════════════════════
    // Coordinate helpers
    // ══════════════════════════════════════════════════════════════

    private int fullX(double t, int width) {
        // Truncates toward zero: t = 60 with duration 240 and width 600 gives x = 150.
        return (int)(t / duration * width);
    }

    private int rollX(double t, int width, double winStart, double winEnd) {
        double vis = winEnd - winStart;
        // Guards against a zero or negative span, which would otherwise divide by zero.
        if (vis <= 0) return 0;
        // Times before winStart give negative x and times after winEnd give x beyond width;
        // callers skip or clip those.
        return (int)((t - winStart) / vis * width);
    }

    private double pickGridInterval(double dur) {
        double[] steps = {1, 2, 5, 10, 15, 30, 60, 120, 300};
        // Picks the smallest step that keeps the grid to at most 30 lines over the song.
        for (double s : steps) if (dur / s <= 30) return s;
        return 60;
    }

    private String formatTime(double t) {
        // Seconds are truncated, not rounded: 75.9 s gives "1:15", and 42.6 s gives "42s".
        int m = (int)(t / 60), s = (int)(t % 60);
        return m > 0 ? String.format("%d:%02d", m, s) : String.format("%ds", s);
    }
}
