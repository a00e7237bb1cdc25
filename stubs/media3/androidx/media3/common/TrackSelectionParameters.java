// Stand-in for androidx.media3 (not served by the registries here): which track types are turned off.
package androidx.media3.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps only disabled track types; buildUpon copies them, the builder edits, build returns an
 * unmodifiable copy.
 */
public final class TrackSelectionParameters {
    public final Set<Integer> disabledTrackTypes;

    TrackSelectionParameters(Set<Integer> disabled) {
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(disabled));
    }

    public static TrackSelectionParameters getDefaults() {
        return new TrackSelectionParameters(Collections.emptySet());
    }

    public Builder buildUpon() { return new Builder(disabledTrackTypes); }

    public static final class Builder {
        private final Set<Integer> disabled;

        Builder(Set<Integer> disabled) { this.disabled = new HashSet<>(disabled); }

        public Builder setTrackTypeDisabled(int type, boolean value) {
            if (value) disabled.add(type); else disabled.remove(type);
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(disabled); }
    }
}
