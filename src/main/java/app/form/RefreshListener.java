/*
 * Maps pull-to-refresh and card-scan callbacks to work chosen by id. For ids 12 to 15 the owner is
 * the activity to reload and the payload is the SwipeRefreshLayout. For any other refresh id, the
 * owner is the layout and the payload is a Runnable. For scanning, id 11 launches the scanner, and
 * any other id treats its result as recognised text whose card numbers go to the DealerActivity.
 */
package app.form;

import android.content.IntentSender;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.DealerResponseHandler;
import app.ui.ScanFailureListener;
import app.ui.SelectionListener;
import ly.lsat.subscriber.ChannelsActivity;
import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.DirectoryActivity;
import ly.lsat.subscriber.FootballActivity;
import ly.lsat.subscriber.MainActivity;

/**
 * Pull-to-refresh by id (12 channels, 13 directory, 14 matches, 15 home, 17 the payload
 * Runnable), and the dealer's card scan: 11 starts the scanner, 10 reads the recognised text.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener, OnSuccessListener<Object> {
    /**
     * Matches six digits with no digit right before or after them. In "1234567" nothing matches;
     * in "ref 123456." the match is "123456".
     */
    private static final Pattern CARD_NUMBER = Pattern.compile("(?<![0-9])[0-9]{6}(?![0-9])");

    public final Object owner;
    public final int id;
    public final Object payload;

    public RefreshListener(Object owner, int id, Object payload) {
        this.owner = owner;
        this.id = id;
        this.payload = payload;
    }

    @Override
    public void onRefresh() {
        switch (id) {
            case 12:
                ((ChannelsActivity) owner).loadChannels();
                break;
            case 13:
                DirectoryActivity directory = (DirectoryActivity) owner;
                // The flag stops a second pull from starting a second loader while one is already
                // set off.
                if (!directory.loadStarted) {
                    directory.loadStarted = true;
                    directory.executor.execute(new app.ui.DirectoryLoader(directory, 1));
                }
                break;
            case 14:
                ((FootballActivity) owner).fetchFixtures();
                break;
            case 15:
                ((MainActivity) owner).bootstrap();
                break;
            default:
                ((Runnable) payload).run();
                ((SwipeRefreshLayout) owner).setRefreshing(false);
                return;
        }
        ((SwipeRefreshLayout) payload).setRefreshing(false);
    }

    /**
     * 11: the scanner's start intent, launched for a result. 10: the recognised text: one six-digit
     * number fills the card field, several are offered in a list.
     */
    @Override
    public void onSuccess(Object result) {
        if (id == 11) {
            try {
                ((DealerActivity) owner).startIntentSenderForResult((IntentSender) result, DealerActivity.SCAN_REQUEST_CODE, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // A failed launch is reported the same way as a scan failure, through the handler
                // kept in payload.
                new ScanFailureListener((DealerResponseHandler) payload, 1).onFailure(e);
            }
            return;
        }
        DealerActivity dealer = ((DealerResponseHandler) payload).activity;
        // Digits are normalised before matching, so the pattern sees only 0 to 9.
        Matcher matcher = CARD_NUMBER.matcher(DealerActivity.normalizeDigits(((Text) result).getText()));
        // The set drops repeated numbers and keeps the order they were first seen in. So "123456
        // 123456 654321" yields two choices.
        LinkedHashSet<String> found = new LinkedHashSet<>();
        while (matcher.find()) found.add(matcher.group());
        String[] numbers = found.toArray(new String[0]);
        if (numbers.length == 1) {
            dealer.applyScannedNumber(numbers[0]);
        } else if (numbers.length > 1) {
            // -1 leaves no row marked in the dialog.
            dealer.ui.showOptionsDialog("اختر رقم الكرت", numbers, -1, new SelectionListener(dealer, numbers, 0));
        } else {
            ((DealerResponseHandler) owner).showMessage("ما لقيناش رقم كرت في الصورة. اكتب الرقم باليد.");
        }
    }
}
