package unnamed;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * Keeps a toast on screen for millisInFuture by showing it again on every tick.
 */
public class ToastCountdownTimer extends CountDownTimer {
    public final Toast toast;

    public ToastCountdownTimer(Activity activity, long millisInFuture, long countDownInterval, Toast toast) {
        super(millisInFuture, countDownInterval);
        this.toast = toast;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        toast.show();
    }

    @Override
    public void onFinish() {
        toast.cancel();
    }
}
