// Stand-in for androidx.media3 (not served by the registries here): the data source the player reads from.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultDataSource;

public final class DefaultMediaSourceFactory {
    public final DefaultDataSource.Factory dataSource;

    public DefaultMediaSourceFactory(DefaultDataSource.Factory dataSource) { this.dataSource = dataSource; }
}
