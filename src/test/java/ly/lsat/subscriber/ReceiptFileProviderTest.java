package ly.lsat.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFileProviderTest {
    static Uri uri(String name) {
        return new Uri.Builder().scheme("content").authority("ly.lsat.subscriber.receipts").appendPath(name).build();
    }

    @Test
    public void servesOnlyPngFilesOfTheReceiptsFolderAndOnlyForReading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        File receipts = new File(context.getCacheDir(), "receipts");
        receipts.mkdirs();
        Files.write(new File(receipts, "norin-receipt-1.png").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(receipts, "note.txt").toPath(), new byte[]{1});
        Files.write(new File(context.getCacheDir(), "other.png").toPath(), new byte[]{1});
        new File(receipts, "dir.png").mkdirs();

        ParcelFileDescriptor file = resolver.openFileDescriptor(uri("norin-receipt-1.png"), "r");
        try (FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertEquals(3, in.readAllBytes().length);
        }
        try (Cursor row = resolver.query(uri("norin-receipt-1.png"), null, null, null, null)) {
            row.moveToFirst();
            assertEquals("norin-receipt-1.png", row.getString(0));
            assertEquals(3, row.getLong(1));
        }
        for (String mode : new String[]{"w", "rw", "wt"}) {
            assertThrows(mode, SecurityException.class, () -> resolver.openFileDescriptor(uri("norin-receipt-1.png"), mode));
        }
        for (String name : new String[]{"../other.png", "note.txt", "missing.png", "dir.png", "a b.png", ".png"}) {
            assertThrows(name, FileNotFoundException.class, () -> resolver.openFileDescriptor(uri(name), "r"));
            assertNull(name, resolver.query(uri(name), null, null, null, null));
        }
    }
}
