package app.ui;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Failure of the camera number reading. Kind 0: the text could not be read from the image. Kind 1:
 * the document scanner could not start. Both leave the dealer to type the number.
 */
public final class ScanFailureListener implements OnFailureListener {
    public final DealerResponseHandler callback;
    public final int kind;

    public ScanFailureListener(DealerResponseHandler callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void onFailure(Exception e) {
        switch (kind) {
            case 0:
                callback.showMessage("تعذر قراءة الرقم من الصورة. اكتب الرقم باليد.");
                return;
            default:
                callback.showMessage("الماسح غير متاح على هذا الجهاز. اكتب الرقم باليد.");
                return;
        }
    }
}
