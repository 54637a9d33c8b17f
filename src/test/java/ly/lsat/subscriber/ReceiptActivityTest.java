/*
 * Runs a dealer activation through the real screens and checks the receipt it opens. Saving
 * inserts a MediaStore image entry, writes the PNG to the stream registered for it and then clears
 * is_pending. Sharing starts a chooser wrapping a send intent whose content URI, with a read
 * grant, can be opened through the receipts provider.
 */
package ly.lsat.subscriber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest {
    /**
     * The four leading bytes every written receipt must begin with; only this prefix is compared.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    @Before
    public void setUp() {
        Host.start();
    }

    /** A dealer adds and activates a subscriber; returns the receipt screen the result opens. */
    static ReceiptActivity activationReceipt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.click(main, "دخول الموزع");
        DealerActivity dealer = Robolectric.buildActivity(DealerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.type(dealer, "username", "dealer1");
        Host.type(dealer, "••••••••", "pass1234");
        Host.click(dealer, "دخول الموزع");
        Host.click(dealer, "إضافة مشترك جديد");
        Host.waitForText(dealer, "معاينة التفعيل");
        Host.type(dealer, "الاسم الكامل", "خالد سالم");
        Host.type(dealer, "000000", "778899");
        Host.type(dealer, "أعد كتابة رقم الكرت", "778899");
        Host.type(dealer, "09xxxxxxxx", "0919998877");
        Host.click(dealer, "اختر البرج");
        Host.click(dealer, "برج طرابلس");
        Host.click(dealer, "اختر باقة التفعيل");
        Host.click(dealer, "الباقة الشهرية — 30 يوم — 21.00 د.ل");
        Host.click(dealer, "معاينة التفعيل");
        Host.click(dealer, "تأكيد الخصم والتفعيل");
        Host.click(dealer, "تفعيل الآن");
        // The activation finishes asynchronously, so the test waits until the dealer screen has
        // started the receipt.
        assertTrue(Host.waitFor(() -> shadowOf(dealer).peekNextStartedActivity() != null));
        return Robolectric.buildActivity(ReceiptActivity.class, shadowOf(dealer).getNextStartedActivity()).setup().get();
    }

    @Test
    public void anActivationReceiptIsSavedToTheGalleryAndShared() throws Exception {
        ReceiptActivity receipt = activationReceipt();
        assertNotNull(Host.find(receipt, "إيصال تفعيل مشترك"));
        assertNotNull(Host.find(receipt, "778899"));

        // The gallery: the device's MediaStore takes the image under the entry it made.
        ShadowContentResolver media = shadowOf(receipt.getContentResolver());
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The shadow resolver hands this stream to whoever opens the first inserted image row, so
        // the bytes written for the gallery can be read back.
        media.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
        Host.click(receipt, "حفظ بالمعرض");
        assertNotNull(Host.find(receipt, "تم حفظ الإيصال في المعرض (Pictures/Sahel)"));
        ContentValues entry = media.getInsertStatements().get(0).getContentValues();
        // The file name carries the card number and a run of digits, so it differs on each save.
        assertTrue(entry.getAsString("_display_name"), entry.getAsString("_display_name").matches("norin-receipt-778899-[0-9]+\\.png"));
        assertEquals("Pictures/Sahel", entry.getAsString("relative_path"));
        assertArrayEquals(PNG, Arrays.copyOf(gallery.toByteArray(), 4));
        // The entry is created pending and updated to is_pending 0 once the image has been
        // written.
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));

        Host.click(receipt, "مشاركة");
        // The started intent is a chooser; the send intent is inside it under EXTRA_INTENT.
        Intent share = shadowOf(receipt).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().matches("content://ly\\.lsat\\.subscriber\\.receipts/norin-receipt-778899-[0-9]+\\.png"));
        // The read grant lets the receiving app open the URI without any permission of its own.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The receiving app reads the image through the provider.
        ParcelFileDescriptor file = receipt.getContentResolver().openFileDescriptor(uri, "r");
        try (FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertArrayEquals(PNG, in.readNBytes(4));
        }
    }
}
