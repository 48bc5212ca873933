/*
 * Runs one fingerprint check. authenticate shows a dialog that cannot be cancelled and starts the
 * sensor. Whichever comes first, a button click or a sensor callback, calls end(), which dismisses
 * the dialog, cancels the sensor and lets only that outcome reach the listener. The ended flag and
 * the CancellationSignal belong to the instance, and a signal once cancelled stays cancelled, so
 * each check needs a new object from getInstance.
 */
package auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.bambooclod.epassbase.R;

/**
 * Shows the fingerprint prompt over Android's FingerprintManager: an AlertDialog is shown while
 * the sensor listens. Each outcome ends the prompt and reaches the listener once.
 */
public class FingerprintAuthenticator {

    public interface AuthStateListener {
        void onUsePassword();

        void onSucceeded();

        void onFailed();

        void onError(int errorCode, String msg);

        void onCancel();
    }

    private final Activity activity;
    private final FingerprintManager manager;
    private final CancellationSignal signal = new CancellationSignal();
    private AlertDialog dialog;
    private boolean ended;

    private FingerprintAuthenticator(Activity activity) {
        this.activity = activity;
        // The manager is null on devices without fingerprint support, and isHardwareDetected
        // checks for that.
        this.manager = activity.getSystemService(FingerprintManager.class);
    }

    /**
     * A new prompt for each check.
     */
    public static FingerprintAuthenticator getInstance(Activity activity) {
        return new FingerprintAuthenticator(activity);
    }

    public boolean isHardwareDetected() {
        return manager != null && manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return manager.hasEnrolledFingerprints();
    }

    public void authenticate(final AuthStateListener listener) {
        // setCancelable(false) stops back-press and outside touches from closing the dialog
        // without end(), so every exit goes through a button or a sensor callback.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.fingerprint_dialog_title)
                .setMessage(R.string.fingerprint_dialog_hint)
                .setCancelable(false)
                .setPositiveButton(R.string.fingerprint_dialog_use_password, (d, which) -> {
                    if (end()) {
                        listener.onUsePassword();
                    }
                })
                .setNegativeButton(R.string.fingerprint_dialog_cancel, (d, which) -> {
                    if (end()) {
                        listener.onCancel();
                    }
                })
                .show();
        // Without a CryptoObject the check only confirms that an enrolled finger matched; no key
        // is tied to it.
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (end()) {
                    listener.onSucceeded();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A single non-matching finger ends the whole prompt here instead of letting the
                // user try again.
                if (end()) {
                    listener.onFailed();
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // After end() cancels the sensor, its own cancel error is not passed on.
                if (end()) {
                    listener.onError(errorCode, String.valueOf(errString));
                }
            }
        }, null);
    }

    /**
     * Closes the dialog and stops the sensor; true only the first time.
     */
    private boolean end() {
        // A button click and a sensor callback, or two sensor callbacks, can both arrive; the flag
        // lets only the first one reach the listener.
        if (ended) {
            return false;
        }
        ended = true;
        // dialog is assigned before the sensor starts, so it is set whenever a callback reaches
        // this line.
        dialog.dismiss();
        signal.cancel();
        return true;
    }
}
