/*
 * Synthesizes an endless stereo 16-bit PCM stream in one of four modes from a step sequencer, a
 * bank of decaying voices and a cross-fed stereo echo. Each render call works frame by frame: it
 * glides tempo, weather values and gain toward their targets, advances a fractional tick counter
 * that fires step() four times per tempo beat, and mixes mode-specific room noise, all voices and
 * the echo into interleaved shorts. step() splits the row counter into step, beat and bar and
 * calls the mode's pattern method, which retriggers voice slots through hit(). The seeded
 * arrangement generator drives motif variation and some chance-based hits, while a separate
 * xorshift state feeds per-frame noise.
 */
package ru.melredor.imperialschool.viewstv;

import java.util.SplittableRandom;

/**
 * Generative stereo music synthesizer with tracker-style step sequencing.
 */
final class EarthTracker {
    /**
     * Sample rate in frames per second; it converts seconds and hertz into frame counts and
     * per-frame increments throughout.
     */
    static final int RATE = 44_100;

    enum Mode { TEA, WORKSHOP, WEATHER, CITY }

    static final class Weather {
        /**
         * Code -1 gives rain 0 and clouds 0.48, and NaN wind fails the finiteness test, so wind
         * falls back to 0.15 + 0 * 0.4 = 0.15.
         */
        static final Weather UNKNOWN = new Weather(-1, Double.NaN);

        final float rain; // 0 dry sidewalk .. 1 steady rain
        final float clouds; // 0 clear .. 1 overcast
        final float wind; // 0 calm .. 1 gale

        Weather(int wmoCode, double windKmh) {
            rain = precipitation(wmoCode);
            // Codes 0, 1 and 2 map to 0, 0.25 and 0.5, code 3 maps to 0.78, and every code above 3
            // maps to 0.94.
            clouds = wmoCode < 0 ? 0.48f : wmoCode < 3 ? wmoCode * 0.25f : wmoCode == 3 ? 0.78f : 0.94f;
            // Wind scales linearly up to 65 km/h, so 32.5 km/h gives 0.5 and anything faster
            // clamps to 1; a missing or negative speed is estimated from rain instead.
            wind = Double.isFinite(windKmh) && windKmh >= 0 ? (float) Math.min(1, windKmh / 65.0) : 0.15f + rain * 0.4f;
        }

        /**
         * Checks code ranges from highest to lowest; codes outside the listed bands, including the
         * gaps between them, give 0.
         */
        private static float precipitation(int c) {
            if (c >= 95) return 1f;
            if (c >= 85) return c == 85 ? 0.38f : 0.7f;
            // Codes 80, 81 and 82 give 0.36, 0.64 and 0.92, and codes 83 and 84 are capped at the
            // 82 value by the min.
            if (c >= 80) return 0.36f + Math.min(2, c - 80) * 0.28f;
            // Each band rises linearly within its range: 73 gives 0.25 + 2 * 0.07 = 0.39, 63 gives
            // 0.56 and 55 gives 0.40.
            if (c >= 71 && c <= 77) return 0.25f + (c - 71) * 0.07f;
            if (c >= 61 && c <= 67) return 0.36f + (c - 61) * 0.10f;
            if (c >= 51 && c <= 57) return 0.20f + (c - 51) * 0.05f;
            return 0f;
        }
    }

    /**
     * The table length is a power of two so that sin() can wrap indices with a bit mask.
     */
    private static final float[] SINE = new float[2048];
    // Modal language: every phrase belongs to a root and scale rather
    // than a random sequence of pitches.
    private static final int[] DORIAN = {0, 2, 3, 5, 7, 9, 10};
    private static final int[] MAJOR = {0, 2, 4, 5, 7, 9, 11};
    /**
     * Indexed with & 7 by tea() and city(), so TEA_ROOTS and CITY_ROOTS need exactly eight
     * entries, and WEATHER_ROOTS, indexed with & 3, needs four.
     */
    private static final int[] TEA_ROOTS = {0, 0, 3, 3, 5, 5, 1, 1}; // scale degrees
    private static final int[] WEATHER_ROOTS = {0, 3, 5, 1};
    private static final int[] CITY_ROOTS = {0, 0, 5, 3, 0, 2, 5, 3};
    /**
     * Per-beat extra kick step for workshop(); an entry equal to 0 or 8 lands on an existing kick
     * and only lowers its velocity.
     */
    private static final int[] WORK_ACCENTS = {0, 3, 6, 8, 11, 14};

    private final Mode mode;
    private final SplittableRandom arrangement;
    /**
     * Fixed voice slots; each pattern method addresses slots by index, and retriggering a slot
     * replaces the note it was playing.
     */
    private final Voice[] voices = new Voice[13];
    /**
     * The two delay lines have different lengths, about 0.400 s and 0.529 s at 44.1 kHz, so the
     * echoes in the two channels do not line up.
     */
    private final float[] echoL = new float[17_627];
    private final float[] echoR = new float[23_319];
    /**
     * Five scale-degree offsets used as the melodic cell; pattern methods pick entries with a
     * modulo of motif.length.
     */
    private final int[] motif = new int[5];

    /**
     * xorshift state for noise(); it starts from the same constant in every instance, so the noise
     * sequence does not depend on the constructor seed.
     */
    private int seed = 499857575;
    /**
     * Steps since construction: the low four bits are the step, the next three the beat, and row /
     * 128 the bar.
     */
    private long row;
    /**
     * Starting at 1 makes the first rendered frame fire a step at once.
     */
    private double ticks = 1;
    private int root;
    private int leftIndex;
    private int rightIndex;
    private float tempo;
    private float cityActivity;
    private float wet;
    private float cloud;
    private float wind;
    /**
     * Starts at 0 and rises toward 1 in render, so output fades in instead of starting abruptly.
     */
    private float gain;
    private float air;
    private float airLow;

    EarthTracker(Mode mode, long seed) {
        this.mode = mode;
        arrangement = new SplittableRandom(seed);
        for (int i = 0; i < voices.length; i++) voices[i] = new Voice();
        // Starts at the inactive, dry tempo so the first glide has a defined starting point.
        tempo = tempo(0, 0);
        // Fills the motif before the first step, because step() only varies it from bar 1 onward.
        varyMotif();
    }


    /** Renders interleaved stereo 16-bit frames. */
    void render(short[] output, int frames, int localMinute, Weather weather) {
        // Activity and target tempo are computed once per call, so a change of minute or weather
        // only takes effect at the next render call.
        float activity = commute(localMinute);
        float targetTempo = tempo(activity, weather.rain);
        for (int f = 0; f < frames; f++) {
            // Smooth parameters toward their targets so changes never click.
            tempo += (targetTempo - tempo) * 0.000027f;
            wet += (weather.rain - wet) * 0.000047f;
            cloud += (weather.clouds - cloud) * 0.000047f;
            wind += (weather.wind - wind) * 0.000032f;
            gain += (1 - gain) * 0.00022f;

            if (ticks >= 1) {
                // Subtracting 1 instead of resetting keeps the fractional remainder, so step
                // timing does not drift; at most one step fires per frame.
                ticks -= 1;
                step(localMinute, activity);
            }
            // Four sequencer steps per beat.
            ticks += tempo / (15f * RATE);

            float hiss = noise();
            // air is a fast one-pole low-pass of the white noise and airLow a much slower one, so
            // air - airLow is a band of mid-range noise.
            air += (hiss - air) * 0.085f;
            airLow += (air - airLow) * 0.009f;

            float dryL, dryR;
            // Room noise is part of the signal, not a transparent dither.
            dryL = switch (mode) {
                case TEA -> (air - airLow) * 0.033f;
                case WORKSHOP -> airLow * 0.038f;
                case WEATHER -> air * (0.035f + wet * 0.11f) + airLow * (0.05f + wind * 0.18f);
                case CITY -> airLow * (0.07f + cityActivity * 0.20f);
            };
            dryR = dryL;

            for (Voice voice : voices) {
                float sample = voice.sample(hiss);
                dryL += sample * voice.left;
                dryR += sample * voice.right;
            }

            // Read each delayed sample before its slot is overwritten; the slot then stores this
            // channel's dry signal plus the other channel's delayed output, so echoes bounce
            // between channels.
            float wetLeft = echoL[leftIndex];
            float wetRight = echoR[rightIndex];
            float feedback = mode == Mode.WORKSHOP ? 0.15f
                    : mode == Mode.CITY ? 0.18f : 0.29f;
            echoL[leftIndex] = dryL * feedback + 0.29f * wetRight;
            echoR[rightIndex] = dryR * feedback + 0.32f * wetLeft;
            if (++leftIndex == echoL.length) leftIndex = 0;
            if (++rightIndex == echoR.length) rightIndex = 0;

            // Frame f occupies shorts 2f and 2f + 1, so output must hold at least 2 * frames
            // values.
            int offset = f << 1;
            output[offset] = pcm(dryL + wetLeft);
            output[offset + 1] = pcm(dryR + wetRight);
        }
    }

    private short pcm(float value) {
        value = value * gain * 1.55f;
        // Compresses large values instead of hard limiting: an input of 1 becomes 32760 / 1.6 =
        // 20475.
        value = 32760f * value / (1f + Math.abs(value) * 0.6f); // soft clip
        return (short) value;
    }

    /**
     * Returns beats per minute: WEATHER spans 62 to 78 with rain, CITY 63 to 112 with activity.
     */
    private float tempo(float activity, float rainValue) {
        return switch (mode) {
            case TEA -> 54;
            case WORKSHOP -> 104;
            case WEATHER -> 62 + rainValue * 16;
            case CITY -> 63 + activity * 49;
        };
    }

    /**
     * Daytime minutes 420 to 1319 add 0.22, and two triangular peaks 150 minutes wide centred on
     * 480 and 1080 add up to 0.65: minute 480 caps at 1, noon gives 0.35, and minute 555 gives
     * 0.675.
     */
    private static float commute(int minute) {
        if (minute < 0 || minute >= 1_440) return 0.4f; // out-of-range minute: moderate activity
        return Math.min(1f, 0.13f + (minute >= 420 && minute < 1_320 ? 0.22f : 0)
                + Math.max(Math.max(0, 1 - Math.abs(minute - 480) / 150f),
                Math.max(0, 1 - Math.abs(minute - 1_080) / 150f)) * 0.65f);
    }

    private void step(int minute, float activity) {
        int step = (int) (row & 15);
        int beat = (int) ((row / 16) % 8);
        long bar = row / 128;
        // Redraws the motif at the start of every bar after the first, so phrases keep shape
        // within a bar.
        if (step == 0 && beat == 0 && bar > 0) varyMotif();

        switch (mode) {
            case TEA -> tea(step, beat, minute, bar);
            case WORKSHOP -> workshop(step, beat, bar);
            case WEATHER -> weather(step, beat, bar);
            case CITY -> city(step, beat, activity, bar);
        }
        // Incremented after dispatch so the pattern methods see the current row's position.
        row++;
    }

    /** Keeps the phrase start while changing the exact melodic shape. */
    private void varyMotif() {
        motif[0] = 0;
        // Slot 0 stays on the root while the rest vary: 2 or 3, 4 or 5, 1 or 6, and -1 or 2.
        motif[1] = 2 + arrangement.nextInt(2);
        motif[2] = 4 + arrangement.nextInt(2);
        motif[3] = arrangement.nextBoolean() ? 1 : 6;
        motif[4] = arrangement.nextBoolean() ? -1 : 2;
    }

    /** Mindful rather than folksy: two tea gestures share one harmonic frame. */
    private void tea(int step, int beat, int minute, long bar) {
        // Minutes 360 to 1139 count as day and raise the tonic by two semitones.
        boolean day = minute >= 360 && minute < 1_140;
        int tonic = day ? 55 : 53;
        if (step == 0 && (beat & 1) == 0) {
            // Example: bar 1, beat 2 gives (2 + 2) & 7 = 4, so root 5.
            root = TEA_ROOTS[(beat + (int) (bar & 3) * 2) & 7];
            // Chords on beats 0 and 4 use slots 0 to 2 and chords on beats 2 and 6 use slots 3 to
            // 5, so each new chord leaves the previous one ringing.
            int anchor = (beat & 2) == 0 ? 0 : 3;
            hit(anchor, Tone.TRIANGLE, note(tonic - 12, root, MAJOR), 0.23f, 0.72f, 5.4f, -0.18f);
            hit(anchor + 1, Tone.SINE, note(tonic, root + 2, MAJOR), 0.125f, 1.1f, 5.9f, 0.31f);
            hit(anchor + 2, Tone.TRIANGLE, note(tonic, root + 6, MAJOR), 0.075f, 1.4f, 5.5f, -0.39f);
        }
        // Plucked motif on offbeats, with a different pattern on odd beats.
        if ((beat & 1) == 0 && (step == 3 || step == 11) || (beat & 1) == 1 && step == 7) {
            // Example: beat 2, step 11 gives (2 + 3) % 5 = 0, the motif's root; the slot
            // alternates between 6 and 7 with the parity of beat + step.
            int degree = motif[(beat + step / 3) % motif.length];
            hit(6 + ((beat + step) & 1), Tone.PLUCK, note(tonic + 12, root + degree, MAJOR),
                    0.17f, 0.016f, 1.45f, step < 8 ? 0.30f : -0.31f);
        }
        if (step == 8 && (beat & 1) == 1) hit(8, Tone.STEAM, 71, 0.095f, 0.38f, 1.6f, -0.22f);
        // This draw happens on every step-14 row, so the glass sounds about two times in three and
        // the draw also shifts later motif choices.
        if (step == 14 && arrangement.nextInt(3) != 0)
            hit(9, Tone.GLASS, note(tonic + 24, root + 4, MAJOR), 0.060f, 0.004f, 0.27f, 0.53f);
    }

    private void workshop(int step, int beat, long bar) {
        // The key cycles 40, 41, 42 from bar to bar.
        int key = 40 + (int) (bar % 3);
        int backbeat = WORK_ACCENTS[(beat + (int) (bar & 3)) % WORK_ACCENTS.length];
        if (step == 0 || step == 8 || step == backbeat) {
            hit(0, Tone.KICK, step == 8 ? 36 : 33,
                    step == backbeat ? 0.34f : 0.47f, 0.004f, 0.27f, 0);
        }
        if (step == 3 || step == 6 || step == 11 || step == 14)
            hit(1, Tone.TAP, 70 + (step & 3) * 3, step == 6 || step == 14 ? 0.23f : 0.14f,
                    0.003f, 0.11f, step < 8 ? -0.53f : 0.57f);
        if (step == 2 || step == 7 || step == 10 || step == 13 || (step == 15 && (beat & 1) == 1))
            hit(2, Tone.BRUSH, 88, 0.115f, 0.003f, 0.09f, step < 8 ? 0.28f : -0.30f);
        if (step == 0 || step == 5 || step == 12)
            hit(3, Tone.PULSE, note(key, step == 5 ? 3 : step == 12 ? 4 : 0, DORIAN),
                    0.20f, 0.009f, 0.31f, -0.09f);
        if ((step == 10 && (beat & 1) == 0) || (step == 15 && beat % 4 == 3))
            hit(4, Tone.GLASS, note(key + 24, motif[beat % motif.length], DORIAN),
                    0.11f, 0.007f, 0.48f, 0.40f);
        // The drone sounds on beats 0 and 4 only.
        if (step == 0 && beat % 4 == 0) hit(5, Tone.ORGAN, key - 12, 0.095f, 0.62f, 5.5f, 0);
    }

    private void weather(int step, int beat, long bar) {
        // Uses the smoothed cloud value, so the scale switches only after the glide crosses 0.56.
        int[] scale = cloud > 0.56f ? DORIAN : MAJOR;
        if (step == 0) {
            root = WEATHER_ROOTS[(beat + (int) (bar & 3)) & 3];
            int anchor = (beat & 1) * 3;
            hit(anchor, Tone.TRIANGLE, note(38, root, scale), 0.23f, 0.64f, 4.3f, -0.20f);
            // Above 0.8 cloud the middle chord tone moves one degree lower, from root + 2 to root
            // + 1.
            hit(anchor + 1, Tone.SINE, note(50, root + (cloud > 0.8f ? 1 : 2), scale),
                    0.12f, 0.95f, 3.8f, 0.40f);
            hit(anchor + 2, Tone.TRIANGLE, note(50, root + 4, scale), 0.105f, 1.4f, 3.2f, -0.33f);
        }
        if (step == 5 || (step == 12 && cloud < 0.62f))
            hit(6, Tone.GLASS, note(69, root + motif[beat % motif.length], scale),
                    0.13f - wet * 0.04f, 0.028f, 1.75f, -0.4f + wind * 0.8f);
        // The && skips the random draw when dry; at wet 0.5 each step fires with probability 0.09
        // + 0.345 = 0.435, and a second draw picks a pan within ±0.8.
        if (wet > 0.18f && (float) arrangement.nextDouble() < 0.09f + wet * 0.69f)
            hit(7 + (step & 1), Tone.TAP, note(78, motif[step % motif.length], scale),
                    0.055f + wet * 0.12f, 0.003f, 0.16f,
                    ((float) arrangement.nextDouble() - 0.5f) * 1.6f);
        if (step == 0 && wind > 0.27f)
            hit(9, Tone.STEAM, 64, 0.075f + wind * 0.16f, 0.58f, 2f,
                    (beat & 1) == 0 ? -0.43f : 0.43f);
    }

    /** Sparse, legible rhythm: transport accents plus three timbral registers. */
    private void city(int step, int beat, float activity, long bar) {
        // Stored for render, which scales the city room noise by it.
        cityActivity = activity;
        int key = activity > 0.65f ? 46 : 43;
        if (step == 0) {
            root = CITY_ROOTS[(beat + (int) (bar & 3) * 2) & 7];
            int anchor = (beat & 1) * 2;
            hit(anchor, Tone.ORGAN, note(key, root + 7, DORIAN), 0.11f, 0.17f, 2f, -0.42f);
            hit(anchor + 1, Tone.TRIANGLE, note(key + 12, root + 2, DORIAN),
                    0.11f, 0.27f, 2.5f, 0.45f);
        }
        // Kicks sound on steps 0 and 10, on step 8 above 0.48 activity, and on step 6 above 0.72.
        if (step == 0 || step == 10 || (step == 8 && activity > 0.48f) || (step == 6 && activity > 0.72f)) {
            hit(4, Tone.KICK, 35, 0.22f + 0.23f * activity, 0.004f, 0.31f, 0);
            hit(5, Tone.TRIANGLE, note(key - 8, root + (step == 10 ? 4 : 0), DORIAN),
                    0.22f, 0.022f, 0.55f, -0.08f);
        }
        if (step == 4 || step == 12)
            hit(6, Tone.BRUSH, 69, 0.17f + 0.09f * activity, 0.006f, 0.15f, 0.13f);
        // Above 0.65 activity every odd step is added to the three fixed hat steps.
        if (step == 2 || step == 9 || step == 14 || (activity > 0.65f && step % 2 == 1))
            hit(7, Tone.BRUSH, 89, 0.075f + 0.045f * activity, 0.003f, 0.095f,
                    (step & 2) == 0 ? 0.51f : -0.39f);
        if (step == 3 || (step == 11 && (beat & 1) == 0) || (step == 15 && activity > 0.45f))
            hit(8, Tone.PULSE, note(key + 19, root + motif[(beat + step / 3) % motif.length], DORIAN),
                    0.11f + 0.08f * activity, 0.012f, 0.47f, -0.28f);
        // The glass sounds only on beats 2 and 6.
        if (step == 7 && beat % 4 == 2)
            hit(9, Tone.GLASS, note(key + 24, root + 4, DORIAN), 0.095f, 0.020f, 0.61f, 0.50f);
    }

    private void hit(int voice,
                     Tone tone,
                     int midi,
                     float velocity,
                     float attack,
                     float duration,
                     float pan) {
        // The voice index must be inside the voices array; triggering cuts the slot's current note
        // with a short crossfade.
        voices[voice].trigger(tone, midi, velocity, attack, duration, pan);
    }

    private static int note(int root, int degree, int[] scale) {
        // floorDiv and floorMod let degrees run outside 0 to 6: note(55, -1, MAJOR) gives 55 - 12
        // + 11 = 54, and note(53, 8, MAJOR) gives 53 + 12 + 2 = 67.
        return root + Math.floorDiv(degree, 7) * 12 + scale[Math.floorMod(degree, 7)];
    }

    private float noise() {
        // 32-bit xorshift with shifts 13, 17 and 5; the signed shift by 8 keeps a 24-bit value,
        // and scaling by 2 / 2^24 maps it into [-1, 1).
        seed ^= seed << 13;
        seed ^= seed >>> 17;
        seed ^= seed << 5;
        return (seed >> 8) * (2f / (1 << 24));
    }

    private static float sin(double turns) {
        // Keeps the fraction of a cycle and scales it to a table position, then interpolates
        // linearly between neighbours: 0.25 turns gives position 512, which reads sin(pi / 2) = 1.
        double exact = (turns - (long) turns) * SINE.length;
        int i = (int) exact;
        float a = SINE[i & (SINE.length - 1)];
        // Masking wraps index 2048 back to 0, so the last table entry interpolates toward the
        // first.
        float b = SINE[(i + 1) & (SINE.length - 1)];
        return a + (b - a) * (float) (exact - i);
    }

    static {
        // Fills one full cycle, with entry i at angle 2 * pi * i / 2048.
        for (int i = 0; i < SINE.length; i++) SINE[i] = (float) Math.sin(i * 2 * Math.PI / SINE.length);
    }

    private enum Tone { SINE, TRIANGLE, PLUCK, ORGAN, PULSE, GLASS, KICK, TAP, BRUSH, STEAM }

    private static final class Voice {
        private Tone tone;
        private double phase;
        private double rate;
        private float amp;
        private float left;
        private float right;
        private float low;
        private float last;
        private float old;
        private int tail;
        private int age;
        private int frames;
        private int rise;

        void trigger(Tone tone,
                     int midi,
                     float velocity,
                     float attack,
                     float duration,
                     float pan) {
            // Carry the previous output and fade it out over 300 frames so
            // re-triggering does not click.
            old = last;
            // 300 frames is about 6.8 ms at 44.1 kHz.
            tail = 300;
            this.tone = tone;
            // Cycles per frame: MIDI 69 gives 440 / 44100, about 0.00998.
            rate = 440 * Math.pow(2, (midi - 69) / 12.0) / RATE;
            phase = 0;
            amp = velocity;
            age = 0;
            frames = (int) (duration * RATE);
            // At least one frame, so the attack ratio in sample() never divides by zero.
            rise = Math.max(1, (int) (attack * RATE));
            // Pan is scaled by 0.48 around a 0.707 centre: pan 0.5 gives left 0.467 and right
            // 0.947.
            pan *= 0.48f;
            left = 0.707f - pan;
            right = 0.707f + pan;
        }

        float sample(float noise) {
            // An untriggered voice has frames 0 and returns here, so its null tone is never
            // switched on.
            if (age >= frames) return 0;
            float t = age / (float) frames;
            float attack = Math.min(1, age / (float) rise);
            // Linear attack times a quadratic decay: halfway through, after the attack, the
            // envelope is 0.25.
            float envelope = attack * (1 - t) * (1 - t);
            float value = EarthTracker.sin(phase);
            // Per-voice low-pass of the shared noise; hiss is the high-passed remainder.
            low += (noise - low) * 0.075f;
            float hiss = noise - low;
            value = switch (tone) {
                case SINE -> value;
                case TRIANGLE -> value - EarthTracker.sin(phase * 3) * 0.10f + EarthTracker.sin(phase * 5) * 0.034f;
                case PLUCK -> value * 0.80f + (EarthTracker.sin(phase * 2) * 0.28f + EarthTracker.sin(phase * 3) * 0.10f) * (1 - t);
                case ORGAN -> value * 0.56f + EarthTracker.sin(phase * 2) * 0.20f + EarthTracker.sin(phase * 4.005) * 0.10f;
                case PULSE -> value * 0.66f + EarthTracker.sin(phase * 2) * 0.24f + EarthTracker.sin(phase * 3) * 0.16f + EarthTracker.sin(phase * 5) * 0.07f;
                case GLASS -> value * 0.72f + EarthTracker.sin(phase * 2.76) * (0.28f - t * 0.20f) + EarthTracker.sin(phase * 5.13) * 0.11f;
                case KICK -> value * 0.92f + (age < 180 ? 0.15f * noise : 0);
                case TAP -> 0.53f * noise + EarthTracker.sin(phase * 1.7) * 0.26f + EarthTracker.sin(phase * 2.38) * 0.19f;
                case BRUSH -> hiss * 0.73f + low * 0.12f + value * 0.09f;
                case STEAM -> low * 0.72f + hiss * 0.13f + value * 0.026f;
            };
            // The kick starts 3.8 times faster and glides down, for example about 1.875 times at
            // age 1000, giving a falling pitch.
            phase += rate * (tone == Tone.KICK ? 1 + 2.8 / (1 + age * 0.0022) : 1);
            age++;
            // The post-decrement scales the old output from 300/300 down to 1/300 across the tail.
            last = value * amp * envelope + (tail > 0 ? old * (tail-- / 300f) : 0);
            return last;
        }
    }
}
