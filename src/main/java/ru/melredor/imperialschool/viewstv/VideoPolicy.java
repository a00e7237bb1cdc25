package ru.melredor.imperialschool.viewstv;

import java.util.concurrent.ThreadLocalRandom;

/** Centralized 10–20 minute published-video polling and retry policy. */
public final class VideoPolicy {
  public static long nextDelay() {
    // The upper bound is exclusive, so the +1 makes 20 minutes reachable. Randomness spreads polls
    // between devices.
    return ThreadLocalRandom.current().nextLong(10L * 60_000L, 20L * 60_000L + 1L);
  }

  /** Bounded one/two/four/five minute retry ladder. */
  public static long retryDelay(int consecutiveFailures) {
    // Failures 1, 2, 3, 4+ give steps 0–3, so 1, 2, 4 and 8 minutes, capped at 5. Zero or negative
    // counts behave like 1.
    int step = Math.min(3, Math.max(0, consecutiveFailures - 1));
    return Math.min(5L * 60_000L, (1L << step) * 60_000L);
  }
}
