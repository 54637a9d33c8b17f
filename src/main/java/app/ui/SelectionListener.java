package app.ui;

import android.app.Activity;

import java.util.function.IntConsumer;

import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.MainActivity;

/**
 * Kind 0 fills the dealer card field from the String[] payload at the chosen index. Any other kind
 * stores the chosen queue entry, then runs the ActionRunnable payload.
 */
public final class SelectionListener implements IntConsumer {
  public final int kind;
  public final Activity activity;
  public final Object payload;

  public SelectionListener(Activity activity, Object payload, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.payload = payload;
  }

  public final void accept(final int i) {
    final Object p = payload;
    final Activity activity = this.activity;

    switch (kind) {
      case 0:
        final DealerActivity d = (DealerActivity) activity;
        final String value = ((String[]) p)[i];

        d.applyScannedNumber(value);
        break;

      default:
        final MainActivity main = (MainActivity) activity;

        // Index 0 clears lastPayload. Index i maps to pendingQueue entry i - 1, and optJSONObject
        // gives null when that entry is out of range.
        main.lastPayload =
            (i == 0) ? null : main.pendingQueue.optJSONObject(i - 1);

        ((ActionRunnable) p).run();
    }
  }
}
