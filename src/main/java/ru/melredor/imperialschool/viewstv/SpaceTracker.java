/*
 * Generates an endless stereo soundtrack at 44.1 kHz from a feature stream, body motion, street
 * audio or orbit data, depending on the chosen mode. Each call to render produces interleaved
 * 16-bit frames, smoothing tempo, movement, pan and effect per frame and calling step whenever a
 * quarter-beat row elapses. step reads features and runs the mode's pattern, which triggers
 * envelopes on six Voice oscillators. render mixes the voices with drums and noise, sends them
 * through two cross-fed delay lines, blends in bit-crushing, low-passes the result and, for
 * VOYAGER, adds a looping recording. All of this state carries over between render calls, so one
 * instance is one continuous stream.
 */
package ru.melredor.imperialschool.viewstv;

import java.util.Random;

final class SpaceTracker {
    /**
     * Output sample rate; it sets oscillator increments, envelope coefficients, row timing and
     * delay lengths in seconds.
     */
    static final int RATE = 44_100;

    /**
     * key is a MIDI base note and restTempo is the BPM used when no cadence is given. arrangement
     * sets the frame stride and motif spacing. A non-empty asset makes the constructor validate
     * the byte feature data.
     */
    enum Mode {
        VOYAGER("Вояджер", "Voyager 1 · плазменные волны", "voyager", 45, 68, 0),
        STARS("Звёзды", "Kepler · колебания яркости KIC 12268220", "stars", 50, 63, 1),
        SOLAR("Солнечная система", "Voyager · Юпитер / Cassini · Сатурн", "solar", 43, 74, 2),
        CITY("Москва", "Городской трекер · по мотивам Sonic City", "", 48, 72, 3),
        ORBITS("Орбиты", "Луна · солнечный ветер · вспышки", "", 41, 48, 4);

        final String title;
        final String source;
        final String asset;
        final int key;
        final int restTempo;
        final int arrangement;

        Mode(String title, String source, String asset, int key, int restTempo, int arrangement) {
            this.title = title;
            this.source = source;
            this.asset = asset;
            this.key = key;
            this.restTempo = restTempo;
            this.arrangement = arrangement;
        }
    }

    /**
     * A positive cadence sets a tempo target and a movement floor of 0.27; tilt drives stereo pan.
     * ORBITS ignores cadence.
     */
    record Motion(float cadence, float movement, float tilt) {
        static final Motion STILL = new Motion(0, 0, 0);
    }

    /**
     * level and brightness steer the CITY pattern, and sound is read at 16 kHz by cityTexture. The
     * two-argument form shares QUIET's empty array.
     */
    record Street(float level, float brightness, short[] sound) {
        static final Street QUIET = new Street(0, 0, new short[0]);
        Street(float level, float brightness) { this(level, brightness, QUIET.sound); }
    }

    /**
     * Semitone offsets of the seven natural-minor degrees, indexed by note().
     */
    private static final int[] MINOR = {0, 2, 3, 5, 7, 8, 10};
    private static final int[] ROOTS = {0, 5, 2, 6};
    private static final int ROWS_PER_BAR = 16;

    private final Mode mode;
    /**
     * Three bytes per frame; step reads channel 1 as energy and channel 2 as brightness, and the
     * patterns use channel 0 for pitch.
     */
    private final byte[] source;
    private final int stride;
    private final Random variation;
    private final int cityShift;
    private final PlasmaLayer plasma;

    private final Voice bass = new Voice();
    private final Voice lowPad = new Voice();
    private final Voice highPad = new Voice();
    private final Voice lead = new Voice();
    private final Voice response = new Voice();
    private final Voice spark = new Voice();
    /**
     * Unequal lengths, about 0.43 s and 0.55 s, keep the two echo sides from lining up.
     */
    private final float[] delayLeft = new float[18_947];
    private final float[] delayRight = new float[24_311];
    /**
     * Six scale-degree offsets, each clamped to [-2, 6] by updateMotif.
     */
    private final int[] motif = new int[6];

    private long row;
    private long phrase;
    /**
     * Starting at 1 makes the first rendered frame run step for row 0 immediately.
     */
    private double rowPhase = 1;
    private float bpm;
    private int frameIndex;
    private int motifOrigin;
    private float energy;
    private float brightness;
    private float movement;
    private float pan;
    private float effect;
    private float percussion;
    private float drumPhase;
    private float dust;
    private float leftFilter;
    private float rightFilter;
    private float noiseBed;
    private int leftIndex;
    private int rightIndex;
    /**
     * The xorshift state must be non-zero, because zero would map to zero forever.
     */
    private int noiseState = 0x52b6d1;
    private int root;
    private float streetBrightness;
    private float streetLevel;
    private double streetFrame;
    private Street streetPacket = Street.QUIET;
    private float citySample;
    private float cityAir;
    private float cityGate;
    private OrbitSnapshot.Signal orbit = OrbitSnapshot.Signal.EMPTY;
    private float orbitPan;
    private float orbitBend = 1;
    /**
     * Last flare counter already sounded, so each new flare plays once.
     */
    private long playedFlare;
    /**
     * Starts at 0, so the first ORBITS step triggers the wind bass.
     */
    private int windRows;

    /**
     * Byte data is only checked when the mode names an asset; it must hold at least 8 frames of 3
     * bytes. The 64-bit FNV-1a hash of the data, XORed with seed, seeds variation, so the same
     * data and seed give the same music. Only VOYAGER reads plasmaSamples, which must then hold at
     * least 16000 samples.
     */
    SpaceTracker(Mode mode, byte[] source, long seed, short[] plasmaSamples) {
        if (!mode.asset.isEmpty() && (source.length < 24 || source.length % 3 != 0)) {
            throw new IllegalArgumentException("Invalid plasma feature data");
        }
        this.mode = mode;
        this.source = source;
        this.plasma = mode == Mode.VOYAGER ? new PlasmaLayer(plasmaSamples) : null;
        long fingerprint = 0xcbf29ce484222325L;
        for (byte v : source) {
            fingerprint = (fingerprint ^ (v & 0xffL)) * 0x100000001b3L;
        }
        variation = new Random(fingerprint ^ seed);
        stride = mode.arrangement + 1;
        cityShift = (int) Math.floorMod(seed, 12);
        motifOrigin = (int) Math.floorMod(fingerprint, frameCount());
        bpm = mode.restTempo;
        updateMotif();
    }

    /**
     * Never below 1, so floorMod stays defined for the empty data of CITY and ORBITS.
     */
    private int frameCount() { return Math.max(1, source.length / 3); }

    /**
     * Returns a feature for a channel. Byte modes wrap the index over the frames and scale bytes
     * to 0..1. ORBITS ignores the index. CITY builds values from street state: with
     * streetBrightness 0.5 and index+cityShift+phrase%4 = 6, channel 0 gives 0.12 + 0.14 + 0.15 *
     * 2 = 0.56.
     */
    private float feature(int index, int channel) {
        if (mode == Mode.ORBITS) {
            return channel == 1 ? orbit.density() : orbit.xray();
        }
        if (mode == Mode.CITY) {
            return switch (channel) {
                case 0 -> 0.12f + 0.28f * streetBrightness
                        + 0.15f * Math.floorMod(index + cityShift + (int) (phrase % 4), 4);
                case 1 -> 0.36f + 0.52f * streetLevel;
                default -> 0.35f + 0.64f * streetBrightness;
            };
        }
        int frame = Math.floorMod(index, frameCount());
        return (source[frame * 3 + channel] & 0xff) / 255f;
    }

    /**
     * Builds the motif relative to a center feature, adding an upward bias of i/2 after the first
     * note. For example, center feature 0.4 gives 2; a feature of 0.8 at i = 3 gives round(5.6) -
     * 2 + 1 = 5.
     */
    private void updateMotif() {
        int center = Math.round(feature(motifOrigin, 0) * 5f);
        for (int i = 0; i < motif.length; i++) {
            int delta = Math.round(feature(motifOrigin + i * (mode.arrangement + 2), 0) * 7f) - center;
            motif[i] = Math.max(-2, Math.min(6, delta + (i == 0 ? 0 : i / 2)));
        }
    }

    /**
     * Degrees outside 0..6 carry into octaves: base 45 with degree 9 gives 45 + 12 + 3 = 60, and
     * degree -1 gives 45 - 12 + 10 = 43.
     */
    private int note(int base, int degree) {
        return base + 12 * Math.floorDiv(degree, 7) + MINOR[Math.floorMod(degree, 7)];
    }

    /**
     * One tracker row: 16 rows make a bar and 8 bars (128 rows) a phrase. At each phrase start
     * after the first, the motif origin jumps 5 to 19 frames ahead and the motif is rebuilt.
     */
    private void step() {
        int s = (int) (row % ROWS_PER_BAR);
        int bar = (int) ((row / ROWS_PER_BAR) % 8);
        if (s == 0 && bar == 0 && row != 0) {
            phrase++;
            motifOrigin = Math.floorMod(motifOrigin + 5 + variation.nextInt(15), frameCount());
            updateMotif();
        }
        int featureIndex = motifOrigin + frameIndex;
        energy = feature(featureIndex, 1);
        brightness = feature(featureIndex, 2);
        switch (mode) {
            case VOYAGER -> telemetry(featureIndex);
            case STARS -> starfield(featureIndex);
            case SOLAR -> planets(s, bar);
            case CITY -> city(s, bar);
            case ORBITS -> orbits();
        }
        // Advancing by stride rather than 1 makes modes with a larger arrangement skim the data
        // faster.
        frameIndex = (frameIndex + stride) % frameCount();
        row++;
    }

    /**
     * Each part repeats on its own prime period (53, 37, 31, 43 rows), so their alignment keeps
     * shifting. The lead lands 28 to 39 semitones above the key, depending on channel 0.
     */
    private void telemetry(int featureIndex) {
        if (row % 53 == 0) {
            bass.trigger(mode.key - 17, 0.31f, 2.3f, 19f);
            lowPad.trigger(mode.key - 5, 0.093f, 3.4f, 22f);
        }
        if (row % 37 == 9) highPad.trigger(mode.key + 2, 0.059f, 2.7f, 16f);
        int mark = (int) (row % 31);
        if (mark == 4 || mark == 5 || (mark == 8 && movement > 0.17f)) {
            int note = mode.key + 28 + Math.round(feature(featureIndex, 0) * 11f);
            lead.trigger(note, mark == 5 ? 0.087f : 0.15f, 0.008f, 0.18f);
            lead.slide(mark == 5 ? -4 : 3);
            if (mark == 4) dust = 0.24f;
        }
        if (row % 43 == 18) {
            response.trigger(mode.key + 19 + Math.round(brightness * 7f), 0.094f, 0.04f, 0.51f);
            response.slide(-5);
        }
    }

    /**
     * Sparse layers on prime periods. The response note moves up to four scale degrees with
     * channel 0, and it plays only when energy exceeds 0.18.
     */
    private void starfield(int featureIndex) {
        if (row % 79 == 0) bass.trigger(mode.key - 14, 0.17f, 4.5f, 27f);
        if (row % 61 == 0) lowPad.trigger(mode.key - 2, 0.21f, 3.9f, 24f);
        if (row % 47 == 12) highPad.trigger(mode.key + 5, 0.14f, 3.5f, 19f);
        if (row % 23 == 3 && energy > 0.18f) {
            int offset = Math.round(feature(featureIndex, 0) * 4f);
            response.trigger(note(mode.key + 19, offset), 0.1f + 0.035f * energy, 0.35f, 2.8f);
        }
        if (row % 37 == 14) spark.trigger(mode.key + 31, 0.052f, 0.13f, 2.9f);
    }

    /**
     * The root changes every two bars and rotates with the phrase: bar 3 in phrase 1 gives index
     * (1 + 1) % 4 = 2, so root 2. Lead steps pick motif entries and add a 3/5 or 5/7 semitone
     * arpeggio on alternate bars.
     */
    private void planets(int s, int bar) {
        if (s == 0) {
            root = ROOTS[(bar / 2 + (int) (phrase % 4)) % ROOTS.length];
            lowPad.trigger(note(mode.key, root + 7), 0.084f, 0.17f, 2.4f);
        }
        if (s == 0 || s == 6 || s == 8 || s == 13) {
            bass.trigger(note(mode.key - 8, root + (s == 13 ? 7 : 0)), 0.28f, 0.006f, 0.49f);
            percussion = s == 6 ? 0.24f : 0.52f;
        }
        if (s == 4 || s == 12) dust = 0.63f;
        else if ((s % 2) == 1 && (movement > 0.17f || brightness > 0.5f)) dust = 0.17f;
        if (s == 2 || s == 7 || s == 10 || s == 14) {
            int degree = root + motif[(s / 3 + bar / 2) % motif.length];
            lead.trigger(note(mode.key + 11, degree), 0.16f + 0.075f * energy, 0.005f, 0.35f);
            lead.arpeggio((bar & 1) == 0 ? 3 : 5, 7);
        }
        if (s == 15 && (bar & 1) == 1) {
            response.trigger(note(mode.key + 12, root + 4), 0.1f, 0.01f, 0.35f);
            response.slide(-7);
        }
    }

    /**
     * pulse mixes body movement with street loudness. Higher pulse adds off-beat bass hits on rows
     * 8, 5 and 11 and lead accents, and it lowers the pad level.
     */
    private void city(int s, int bar) {
        float pulse = Math.min(1f, movement * 1.65f + streetLevel * 0.45f);
        if (s == 0) {
            updateMotif();
            // A loud street (level above 0.4) pushes the root one step further through ROOTS.
            root = ROOTS[(bar / 2 + cityShift / 3 + (int) (phrase % 4) + (streetLevel > 0.4f ? 1 : 0)) % ROOTS.length];
            lowPad.trigger(note(mode.key - 5, root), 0.16f - 0.05f * pulse, 0.7f, 5.2f);
        }
        boolean downbeat = s == 0 || (s == 8 && pulse > 0.17f) || ((s == 5 || s == 11) && pulse > 0.38f);
        if (downbeat) {
            bass.trigger(note(mode.key - 13, root + (s == 5 ? 7 : 0)), 0.16f + 0.16f * pulse, 0.009f, 0.48f);
            percussion = (0.45f + 0.28f * streetLevel) * pulse;
        }
        if ((s == 4 || s == 12) && pulse > 0.12f) dust = (0.5f * pulse + 0.24f * streetBrightness);
        boolean accent = (s == 3 && (pulse > 0.17f || (bar & 1) == 0)) || (s == 10 && streetBrightness > 0.45f)
                || (s == 14 && pulse > 0.42f);
        if (accent) {
            lead.trigger(note(mode.key + 6, root + motif[s % motif.length]), 0.13f, 0.009f, 0.28f);
            if (s == 14) lead.slide(-3);
        }
        if (s == 9 && streetLevel > 0.3f) {
            spark.trigger(mode.key + 17 + Math.round(streetBrightness * 5f), 0.095f, 0.004f, 0.14f);
        }
    }

    /**
     * Replaces the orbit signal read by feature, orbits and render's pad bending; only ORBITS uses
     * it.
     */
    void setOrbit(OrbitSnapshot.Signal next) { orbit = next; }

    /**
     * Slow drones on fixed periods. The wind bass recurs every 7 to 26 rows, faster as speed
     * rises, and its level and the dust depend on density. The spark fires when the flare counter
     * increases.
     */
    private void orbits() {
        if (row % 28 == 0) lowPad.trigger(mode.key - 8, 0.19f, 2.4f, 24f);
        if (row % 41 == 7) highPad.trigger(mode.key + 4, 0.11f, 2.1f, 17f);
        if (--windRows <= 0) {
            windRows = 7 + Math.round((1f - orbit.speed()) * 19f);
            bass.trigger(mode.key - 17, 0.1f + orbit.density() * 0.11f, 0.14f, 2f);
            dust = 0.08f + orbit.density() * 0.36f;
        }
        if (row % 19 == 6) {
            response.trigger(mode.key + 12 + Math.round(orbit.xray() * 7f), 0.035f + orbit.xray() * 0.085f, 0.19f, 2.9f);
        }
        if (orbit.flare() > playedFlare) {
            playedFlare = orbit.flare();
            spark.trigger(mode.key + 27, 0.12f + orbit.flareLevel() * 0.12f, 0.014f, 1.4f);
            spark.slide(7);
        }
    }

    /**
     * out must hold 2 * frames shorts as left/right pairs. Targets are fixed for the whole call
     * while smoothed values glide per frame. Tempo follows 0.62 times cadence, clamped to 56..106:
     * cadence 120 gives 74.4 BPM, and cadence 200 gives 106.
     */
    void render(short[] out, int frames, Motion motion, Street packet, boolean noiseOn, boolean plasmaOn) {
        boolean space = mode == Mode.ORBITS;
        boolean city = mode == Mode.CITY;
        float target = !space && motion.cadence() > 0
                ? Math.max(56, Math.min(106, motion.cadence() * 0.62f))
                : mode.restTempo;
        float effectTarget = noiseOn ? 1f : 0f;
        // Compared by reference, so only a new packet object restarts playback of its sound from
        // the beginning.
        if (city && streetPacket != packet) {
            streetPacket = packet;
            streetFrame = 0;
        }

        for (int i = 0; i < frames; i++) {
            streetLevel += (packet.level() - streetLevel) * 0.00004f;
            streetBrightness += (packet.brightness() - streetBrightness) * 0.00004f;
            bpm += (target - bpm) * 0.000022f;
            float wantedMovement = Math.max(motion.movement(), motion.cadence() > 0 ? 0.27f : 0f);
            movement += (wantedMovement - movement) * 0.00018f;
            pan += (motion.tilt() - pan) * 0.00021f;
            effect += (effectTarget - effect) * 0.0003f;
            // At most one step per frame. At 60 BPM the phase gains 60/661500 per frame, so a row
            // falls every 11025 frames, a quarter second.
            if (rowPhase >= 1) {
                rowPhase -= 1;
                step();
            }
            // four rows per beat: 661500 = 15 * RATE
            rowPhase += bpm / 661500.0;

            float whiteNoise = noise();
            // Pitch wobble from tilt and filtered noise, scaled by effect; it is exactly 1 when
            // effect is zero.
            float warp = 1.0f + effect * (pan * 0.003f + noiseBed * 0.019f);
            float bassSignal = bass.wave(0, 0.5f, 1f);
            if (space) {
                orbitPan += (orbit.pan() - orbitPan) * 0.000035f;
                float bendTarget = 0.981f + orbit.distance() * 0.036f + orbit.elevation() * 0.11f;
                orbitBend += (bendTarget - orbitBend) * 0.000035f;
            }
            // orbitBend only changes outside 1 in ORBITS. The high pad is detuned a further 0.15%
            // for beating.
            float padSignal = lowPad.wave(0, 0.5f, orbitBend) + highPad.wave(0, 0.5f, orbitBend * 1.0015f);
            float leadSignal = lead.wave(1, 0.26f + 0.13f * brightness + pan * 0.09f, warp);
            float replies = response.wave(0, 0.5f, warp) + spark.wave(1, 0.25f, 1f);
            drumPhase += 0.0014f + percussion * 0.0022f;
            // Keeps drumPhase in [0, 1) so the next line forms a triangle wave that percussion
            // decays away.
            drumPhase -= (int) drumPhase;
            percussion *= 0.99944f;
            dust *= 0.9988f;
            float drumBody = (1f - Math.abs(drumPhase - 0.5f) * 4f) * percussion;
            float drums = drumBody * 0.19f + dust * whiteNoise * 0.13f;

            // Replies lean right (0.48 vs 0.86), tilt pans the lead, and orbit pan shifts the
            // pads.
            float left = bassSignal + drums + (0.96f - orbitPan * 0.37f) * padSignal
                    + (0.91f - pan * 0.25f) * leadSignal + 0.48f * replies;
            float right = bassSignal + drums + (1.04f + orbitPan * 0.37f) * padSignal
                    + (0.91f + pan * 0.25f) * leadSignal + 0.86f * replies;
            if (city) {
                float texture = cityTexture(packet);
                left += texture * (0.8f - pan * 0.22f);
                right += texture * (0.8f + pan * 0.22f);
                leadSignal += 0.7f * texture;
            }

            // Read before write, so each value returned is one full line length old. Each line
            // feeds the other (ping-pong), with a round-trip gain of 0.58 * 0.62 ≈ 0.36 in
            // VOYAGER.
            float delayedLeft = delayLeft[leftIndex];
            float delayedRight = delayRight[rightIndex];
            delayLeft[leftIndex] = 0.11f * padSignal + 0.52f * leadSignal
                    + (mode == Mode.VOYAGER ? 0.58f : 0.40f) * delayedRight;
            delayRight[rightIndex] = 0.57f * replies + 0.31f * leadSignal
                    + (mode == Mode.VOYAGER ? 0.62f : 0.42f) * delayedLeft;
            if (++leftIndex == delayLeft.length) leftIndex = 0;
            if (++rightIndex == delayRight.length) rightIndex = 0;

            noiseBed += (whiteNoise - noiseBed) * 0.028f;
            float spaceNoise = effect * (whiteNoise * 0.008f * brightness
                    + noiseBed * (0.055f + 0.073f * energy));
            left += delayedLeft * 0.72f + spaceNoise;
            right += delayedRight * 0.72f - spaceNoise * 0.57f;
            // Rounds to steps of 1/45 and mixes up to 70% of that in as effect reaches 1.
            float crush = Math.round(left * 45f) / 45f;
            left += effect * (crush - left) * 0.70f;
            crush = Math.round(right * 45f) / 45f;
            right += effect * (crush - right) * 0.70f;

            // One-pole low-pass that smooths the crushed steps.
            leftFilter += (left - leftFilter) * 0.28f;
            rightFilter += (right - rightFilter) * 0.28f;
            // The recording bypasses the delay, crush and filter, and it is slightly quieter on
            // the left.
            float backgroundVoice = plasma == null ? 0 : plasma.next(plasmaOn);
            out[i * 2] = toPcm(leftFilter + 0.88f * backgroundVoice);
            out[i * 2 + 1] = toPcm(rightFilter + backgroundVoice);
        }
    }

    /**
     * Reports the smoothed BPM, which lags the target set by render.
     */
    int tempo() { return Math.round(bpm); }

    /**
     * Steps through the street sound at 16000/44100 ≈ 0.363 samples per output frame and returns
     * silence after its end. It subtracts a slow average as a high-pass whose cutoff rises with
     * brightness and movement, then clamps to ±0.18. A gate opens on walking rows, every fourth
     * row or every odd row when movement exceeds 0.37.
     */
    private float cityTexture(Street packet) {
        int index = (int) streetFrame;
        float incoming = index < packet.sound.length ? packet.sound[index] / 32768f : 0;
        streetFrame += PlasmaLayer.SOURCE_RATE / (double) RATE;
        citySample += (incoming - citySample) * 0.11f;
        float cutoff = 0.009f + 0.043f * streetBrightness + 0.039f * movement;
        cityAir += (citySample - cityAir) * cutoff;
        float airSignal = citySample - cityAir * 0.91f;
        boolean walking = row % 4 == 1 || (movement > 0.37f && row % 2 == 1);
        float target = walking ? Math.min(1f, 0.18f + movement + streetLevel) : 0f;
        cityGate += (target - cityGate) * 0.0009f;
        return Math.max(-0.18f, Math.min(0.18f, airSignal * 1.9f)) * cityGate;
    }

    /**
     * 32-bit xorshift with shifts 13, 17 and 5. The top 24 bits are mapped to [-1, 1).
     */
    private float noise() {
        noiseState ^= noiseState << 13;
        noiseState ^= noiseState >>> 17;
        noiseState ^= noiseState << 5;
        return (noiseState >>> 8) * 0x1.0p-24f * 2f - 1f;
    }

    /**
     * Clamps to [-1, 1] and scales to ±30400, leaving headroom below the short limit.
     */
    private static short toPcm(float value) {
        return (short) Math.round(Math.max(-1f, Math.min(1f, value)) * 30400f);
    }

    /**
     * Loops a 16 kHz recording, resampled by linear interpolation. Negative frames are silence:
     * 132300 frames (3 s) before the first pass and 573300 (13 s) between passes. Each pass fades
     * in and out over 11025 frames (0.25 s).
     */
    private static final class PlasmaLayer {
        private static final int SOURCE_RATE = 16_000;
        private static final int FADE_FRAMES = 11_025;
        private static final int SILENCE_FRAMES = 573_300;

        private final short[] samples;
        private final int clipFrames;
        private int frame = -132_300;
        private float gain;

        PlasmaLayer(short[] samples) {
            if (samples.length < SOURCE_RATE) {
                throw new IllegalArgumentException("Invalid Voyager plasma recording");
            }
            this.samples = samples;
            // Using length - 1 keeps index + 1 in range during interpolation: 16000 samples give
            // 15999 * 44100 / 16000 = 44097 frames.
            clipFrames = (int) ((samples.length - 1L) * RATE / SOURCE_RATE);
        }

        /**
         * The clock advances whether or not playback is wanted; the flag only glides gain toward
         * 0.34 or 0.
         */
        float next(boolean soloPlayback) {
            gain += ((soloPlayback ? 0.34f : 0f) - gain) * 0.0004f;
            int current = frame;
            if (++frame == clipFrames) frame = -SILENCE_FRAMES;
            if (current < 0) return 0;

            double position = current * (SOURCE_RATE / (double) RATE);
            int index = (int) position;
            float value = samples[index] + (float) (samples[index + 1] - samples[index]) * (float) (position - index);
            float fade = Math.min(1f, Math.min(current, clipFrames - 1 - current) / (float) FADE_FRAMES);
            return value * (gain / 32768f) * fade;
        }
    }

    /**
     * A single oscillator with an attack/decay envelope, a pitch glide toward slideRatio and a
     * three-step arpeggio.
     */
    private static final class Voice {
        private float increment;
        private float phase;
        private float volume;
        private float peak;
        private float attack;
        private float decay;
        private boolean rising;
        private float filtered;
        private float slideRatio = 1f;
        private float bendOffset;
        private float arpFirst = 1f;
        private float arpSecond = 1f;
        private int arpFrame;

        /**
         * Must follow trigger, which resets the ratio; wave then glides toward it.
         */
        void slide(int semitones) { slideRatio = (float) Math.pow(2, semitones / 12.0); }

        void arpeggio(int first, int second) {
            arpFirst = (float) Math.pow(2, first / 12.0);
            arpSecond = (float) Math.pow(2, second / 12.0);
        }

        /**
         * MIDI 69 gives 440/44100 ≈ 0.00998 cycles per frame. The attack covers about 98% of the
         * gap to peak in attackSeconds, and the decay falls to e^-3.2 ≈ 4% in decaySeconds. volume
         * is not reset, so a retrigger rises from the current level.
         */
        void trigger(int midi, float level, float attackSeconds, float decaySeconds) {
            increment = (float) (440.0 * Math.pow(2, (midi - 69) / 12.0) / RATE);
            slideRatio = 1f;
            bendOffset = 1f;
            arpFirst = arpSecond = 1f;
            arpFrame = 0;
            peak = level;
            attack = 1f - (float) Math.exp(-4.0f / (attackSeconds * RATE));
            decay = (float) Math.exp(-3.2 / (decaySeconds * RATE));
            rising = true;
        }

        /**
         * Shape 0 is a triangle; any other shape is a pulse whose duty is pulse. A per-shape
         * one-pole filter softens it. Once decayed below 0.00005, the voice returns 0 without
         * advancing its phase.
         */
        float wave(int shape, float pulse, float detune) {
            if (rising) {
                volume += (peak - volume) * attack;
                if (Math.abs(peak - volume) < 0.002f) rising = false;
            } else {
                volume *= decay;
                if (volume < 0.00005f) return 0;
            }
            bendOffset += (slideRatio - bendOffset) * 0.00021f;
            // three arpeggio slots of 735 frames each
            int slot = arpFrame++ / 735;
            // The three slots cycle every 2205 frames, 50 ms at 44.1 kHz.
            if (arpFrame == 2205) arpFrame = 0;
            float arpeggio = slot == 1 ? arpFirst : slot == 2 ? arpSecond : 1f;
            phase += increment * detune * bendOffset * arpeggio;
            // A single subtraction keeps phase in range only while the combined increment stays
            // below 1.
            if (phase >= 1) phase -= 1;
            float raw = shape == 0
                    ? 1f - Math.abs(phase - 0.5f) * 4f
                    : (phase < pulse ? 1f - pulse : -pulse) * 1.45f;
            filtered += (raw - filtered) * (shape == 0 ? 0.34f : 0.22f);
            return filtered * volume;
        }
    }
}
