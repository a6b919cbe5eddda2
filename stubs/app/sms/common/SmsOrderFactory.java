// Stand-in for the SMS payment SDK: builds a new order by plain concatenation of its arguments.
package app.sms.common;

/**
 * Every charged message costs 1, so the order has totalFee messages and totalCount * unitPrice
 * equals totalFee exactly. No free message and no footer text.
 */
public class SmsOrderFactory {

    public static SmsOrder create(String channel, String product, String fee, String sub, int totalFee)
            throws Exception {
        if (totalFee <= 0) {
            throw new Exception("bad total fee: " + totalFee);
        }
        // Charged messages go to channel + product and say fee + sub.
        String shortCode = text(channel) + text(product);
        String content = text(fee) + text(sub);
        return new SmsOrder(false, totalFee, 1, "", "", shortCode, content, "");
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
