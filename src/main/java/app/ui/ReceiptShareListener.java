/*
 * Handles three receipt screen buttons by action code: 0 closes the screen, 1 shares a PNG of the
 * receipt through a chooser, and any other code saves the PNG to the gallery. Both image paths
 * start from captureBitmap and do nothing when it returns null. Sharing writes into a cache folder
 * and exposes the file through a content Uri built from its name. Saving inserts a MediaStore
 * entry, writes the image into it, then clears the entry's pending flag.
 */
package app.ui;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import ly.lsat.subscriber.ReceiptActivity;

public final class ReceiptShareListener implements View.OnClickListener {
    public final ReceiptActivity activity;
    public final int action;

    public ReceiptShareListener(ReceiptActivity receiptActivity, int action) {
        this.action = action;
        this.activity = receiptActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Loop counter for deleting old cache files in action 1.
        int index = 0;
        ReceiptActivity receiptActivity = this.activity;
        switch (this.action) {
            case 0:
                receiptActivity.finish();
                return;
            case 1:
                receiptActivity.getClass();
                try {
                    Bitmap bitmap = receiptActivity.captureBitmap();
                    if (bitmap != null) {
                        File dir = new File(receiptActivity.getCacheDir(), "receipts");
                        // If the folder cannot be created, control jumps to the catch and the
                        // error toast is shown.
                        if (!dir.isDirectory() && !dir.mkdirs()) {
                            throw new IllegalStateException("dir");
                        }

                        // Clear receipts left over from earlier shares
                        File[] oldFiles = dir.listFiles();
                        if (oldFiles != null) {
                            int length = oldFiles.length;
                            while (index < length) {
                                oldFiles[index].delete();
                                index++;
                            }
                        }

                        File receiptFile = new File(dir, receiptActivity.buildFileName());
                        // Try-with-resources closes the stream even if compress throws. The
                        // quality value 100 has no effect for PNG, which is lossless.
                        try (FileOutputStream outStream = new FileOutputStream(receiptFile)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        }
                        String name = receiptFile.getName();

                        // The Uri path carries only the file name, not the folder.
                        Uri uri = new Uri.Builder().scheme("content").authority("ly.lsat.subscriber.receipts").appendPath(name).build();

                        // The caption checks activation first, then renewal, and otherwise uses a
                        // third text. FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the
                        // Uri.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, (receiptActivity.activation ? "إيصال تفعيل مشترك" : receiptActivity.renewal ? "إيصال تجديد اشتراك" : "إيصال شحن رصيد") + " — منظومة ساحل").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // ClipData holding the same Uri lets the read grant reach the app picked
                        // in the chooser.
                        shareIntent.setClipData(ClipData.newRawUri("receipt", uri));
                        receiptActivity.startActivity(Intent.createChooser(shareIntent, "مشاركة الإيصال"));
                    }
                    return;
                } catch (Exception e) {
                    receiptActivity.ui.showToast("تعذر تجهيز صورة الإيصال.");
                    return;
                }
            default:
                // Below API 29 the gallery save does nothing, because relative_path and is_pending
                // need the MediaStore columns added in that version.
                if (Build.VERSION.SDK_INT < 29) {
                    receiptActivity.getClass();
                    return;
                }
                Bitmap image = receiptActivity.captureBitmap();
                if (image == null) {
                    return;
                }
                ContentResolver contentResolver = receiptActivity.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", receiptActivity.buildFileName());
                contentValues.put("mime_type", "image/png");
                contentValues.put("relative_path", Environment.DIRECTORY_PICTURES + "/Sahel");
                // The entry is marked pending so other apps do not see a half-written image.
                contentValues.put("is_pending", (Integer) 1);
                // Declared outside the try so the catch can delete a row that was inserted before
                // a later step failed.
                Uri itemUri = null;
                try {
                    Uri inserted = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    itemUri = inserted;
                    if (inserted == null) {
                        throw new IllegalStateException("insert");
                    }
                    try (OutputStream openOutputStream = contentResolver.openOutputStream(itemUri)) {
                        if (openOutputStream == null) {
                            throw new IllegalStateException("stream");
                        }
                        image.compress(Bitmap.CompressFormat.PNG, 100, openOutputStream);
                    }
                    // Publish the entry once the image is fully written
                    ContentValues doneValues = new ContentValues();
                    doneValues.put("is_pending", (Integer) 0);
                    contentResolver.update(itemUri, doneValues, null, null);
                    receiptActivity.ui.showToast("تم حفظ الإيصال في المعرض (Pictures/Sahel)");
                    return;
                } catch (Exception e) {
                    if (itemUri != null) {
                        // Removes the partial entry, so no empty or broken image stays in the
                        // gallery.
                        contentResolver.delete(itemUri, null, null);
                    }
                    receiptActivity.ui.showToast("تعذر حفظ الإيصال.");
                    return;
                }
        }
    }
}
