/*
 * Tests the provider that serves shared receipts: files written under the cache's receipts folder
 * are reachable by content URIs on the receipts authority. A served PNG gives its type, its name
 * and size through a query, and its bytes through a stream. Write modes, non-PNG names, encoded
 * paths climbing out of the folder and missing files are all refused.
 */
package ly.lsat.subscriber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFileProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Eleven bytes, so the SIZE column can be checked against a known length.
     */
    private final byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

    /** A receipt image where the share button writes it, and the content URI it hands out. */
    private Uri receipt(String name) throws Exception {
        // The folder the provider serves from; mkdirs is needed on the first call, and later calls
        // reuse the folder.
        File dir = new File(app.getCacheDir(), "receipts");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), png);
        return new Uri.Builder().scheme("content").authority("ly.lsat.subscriber.receipts").appendPath(name).build();
    }

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void servesASharedReceiptToAnotherApp() throws Exception {
        Uri uri = receipt("receipt-123456-20260101.png");
        assertEquals("image/png", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("receipt-123456-20260101.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(png.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    public void refusesOtherNamesWriteModesAndMissingFiles() throws Exception {
        Uri image = receipt("receipt.png");
        // Opening for writing throws SecurityException, unlike the refused names below, which
        // report FileNotFoundException.
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(image, "w"));
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(image, "rw"));
        // notes.txt exists on disk, so its refusal depends on the name rather than on a missing
        // file.
        receipt("notes.txt");
        // The encoded "../" points back into the same folder by another path, and it is still
        // refused.
        Uri outside = Uri.parse("content://ly.lsat.subscriber.receipts/..%2Freceipts%2Freceipt.png");
        Uri missing = Uri.parse("content://ly.lsat.subscriber.receipts/gone.png");
        for (Uri refused : new Uri[]{Uri.parse("content://ly.lsat.subscriber.receipts/notes.txt"), outside, missing}) {
            // Each refused URI gives a null cursor and throws FileNotFoundException on open.
            assertNull(resolver.query(refused, null, null, null, null));
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(refused, "r"));
        }
    }
}
