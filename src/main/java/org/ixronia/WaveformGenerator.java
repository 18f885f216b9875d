package org.ixronia;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Utility class for generating normalized waveform data from an audio file.
 */
public class WaveformGenerator {

    /**
     * Generate a normalized waveform from raw PCM data.
     * @param pcmBytes Raw PCM data (16-bit signed). Can be mono or interleaved stereo.
     * @param channels Number of channels in the PCM data.
     * @return Downsampled waveform [0..1].
     */
    public static float[] generateWaveformFromPCM(byte[] pcmBytes, int channels) {
        if (channels < 1) channels = 1;

        final int bytesPerSample = 2; // 16-bit
        final int bytesPerFrame  = bytesPerSample * channels;
        final int numFrames      = pcmBytes.length / bytesPerFrame;

        if (numFrames == 0) return new float[0];

        float[] frames = new float[numFrames];
        for (int i = 0; i < numFrames; i++) {
            float sum = 0f;
            for (int ch = 0; ch < channels; ch++) {
                int offset = i * bytesPerFrame + ch * bytesPerSample;
                short sample = (short)((pcmBytes[offset + 1] << 8) | (pcmBytes[offset] & 0xFF));
                sum += Math.abs(sample / 32768f);
            }
            frames[i] = sum / channels; // average across channels
        }
        return downsample(frames, 5000);
    }

    /**
     * Generate a waveform from an audio file.
     * @param filePath Path to the input audio file (.wav/.mp3).
     * @return Downsampled waveform [0..1].
     * @throws Exception if file cannot be decoded.
     */
    public static float[] generateWaveform(String filePath) throws Exception {
        File audioFile = new File(filePath);

        // Both streams are closed even when the conversion or a read fails
        try (AudioInputStream audioStream = AudioSystem.getAudioInputStream(audioFile)) {
            AudioFormat baseFormat = audioStream.getFormat();

            AudioFormat decodedFormat = new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                baseFormat.getSampleRate(),
                16,
                baseFormat.getChannels(),
                baseFormat.getChannels() * 2,
                baseFormat.getSampleRate(),
                false
            );

            try (AudioInputStream decodedStream =
                     AudioSystem.getAudioInputStream(decodedFormat, audioStream)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;

                while ((bytesRead = decodedStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }

                byte[] audioBytes = baos.toByteArray();
                return generateWaveformFromPCM(audioBytes, decodedFormat.getChannels());
            }
        }
    }

    /**
     * Downsamples and normalizes a waveform array to a target size.
     * @param input Original waveform samples.
     * @param targetSize Number of points desired.
     * @return Downsampled [0..1] waveform.
     */
    private static float[] downsample(float[] input, int targetSize) {
        if (input.length <= targetSize) {
            return input; // no need to downsample
        }

        float[] output = new float[targetSize];

        // Block i covers [i * n / targetSize, (i + 1) * n / targetSize), so every frame is examined
        for (int i = 0; i < targetSize; i++) {
            float peak = 0f;
            int start = (int) ((long) i * input.length / targetSize);
            int end = (int) ((long) (i + 1) * input.length / targetSize);

            for (int j = start; j < end; j++) {
                float v = Math.abs(input[j]);
                if (v > peak) peak = v;
            }

            output[i] = peak;
        }

        // --- Normalize so the peak sits at 0.8 ---
        float peak = 0f;
        for (float v : output) {
            if (v > peak) peak = v;
        }
        if (peak > 0f) {
            float targetPeak = 0.8f; // keep a little headroom
            float scale = targetPeak / peak;
            for (int i = 0; i < output.length; i++) {
                output[i] *= scale;
            }
        }

        return output;
    }
}
