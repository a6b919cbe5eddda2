// Stand-in for the SMS payment SDK: one order's messages and its sending progress, as plain fields.
package app.sms.common;

/**
 * The fixed parts (numbers, texts, count and unit price) are set once by the constructor; the
 * progress (sent count, paid fee, last send time) changes as messages go out.
 */
public class SmsOrder {

    private int sentCount;
    private int paidFee;
    private long lastSendTime;
    private boolean paidPhase;
    private int totalCount;
    private int unitPrice;
    private String freeCode;
    private String targetNumber;
    private String shortCode;
    private String content;
    private String footer;

    SmsOrder(boolean paidPhase, int totalCount, int unitPrice, String freeCode, String targetNumber,
            String shortCode, String content, String footer) {
        this.paidPhase = paidPhase;
        this.totalCount = totalCount;
        this.unitPrice = unitPrice;
        this.freeCode = freeCode;
        this.targetNumber = targetNumber;
        this.shortCode = shortCode;
        this.content = content;
        this.footer = footer;
    }

    public int getSentCount() {
        return sentCount;
    }

    public void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }

    public int getPaidFee() {
        return paidFee;
    }

    public void setPaidFee(int paidFee) {
        this.paidFee = paidFee;
    }

    public long getLastSendTime() {
        return lastSendTime;
    }

    public void setLastSendTime(long lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    public boolean isPaidPhase() {
        return paidPhase;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getUnitPrice() {
        return unitPrice;
    }

    /** Text of the free message; empty means no free message is sent. */
    public String getFreeCode() {
        return freeCode;
    }

    /** Number the free message goes to. */
    public String getTargetNumber() {
        return targetNumber;
    }

    /** Number each charged message goes to. */
    public String getShortCode() {
        return shortCode;
    }

    /** Text of each charged message. */
    public String getContent() {
        return content;
    }

    /** Line shown under the purchase text. */
    public String getFooter() {
        return footer;
    }
}
