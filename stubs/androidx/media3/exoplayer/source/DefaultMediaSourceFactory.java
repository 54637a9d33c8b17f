// Stand-in for Media3's DefaultMediaSourceFactory (androidx.media3 cannot run here): its sources
// open the media item's URI with a DataSource from the given factory. Nothing is extracted.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.extractor.ExtractorsFactory;

import java.io.IOException;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        if (dataSourceFactory == null) throw new NullPointerException("dataSourceFactory");
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        DataSource dataSource = dataSourceFactory.createDataSource();
        return new MediaSource() {
            @Override
            public void prepareSource() throws IOException {
                dataSource.open(mediaItem.localConfiguration.uri);
            }

            @Override
            public void releaseSource() {
                dataSource.close();
            }
        };
    }
}
