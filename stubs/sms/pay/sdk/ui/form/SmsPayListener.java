// Stand-in for the SMS payment SDK: only the purchase result callback the game uses.
package sms.pay.sdk.ui.form;

/**
 * Told once when the purchase screen is left; success is true only when the full fee was paid.
 */
public interface SmsPayListener {

    void onResult(boolean success);
}
