// Stand-in for Media3's HttpDataSource (androidx.media3 cannot run here): an HTTP DataSource and the
// error it throws when the server answers with a status other than 2xx.
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {

    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String responseMessage) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
