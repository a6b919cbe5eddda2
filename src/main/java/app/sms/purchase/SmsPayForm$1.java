package app.sms.purchase;

import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Timer task for the send step. It writes sendState 3 when there is no address and 2 otherwise,
 * unless an exception occurs.
 */
class SmsPayForm$1 extends TimerTask {

    private final SmsPayForm this$0;

    SmsPayForm$1(SmsPayForm smspayform) {
        this.this$0 = smspayform;
    }
    
    public void run() {
        // A blank address counts as a failure, and no connection is opened.
        if (SmsPayForm.smsAddresses[SmsPayForm.selectedIndex].trim().equals("")) {
            SmsPayForm.sendState = 3;
            return;
        }
        try {
	    String addr = new StringBuffer().append("sms://").append(SmsPayForm.smsAddresses[SmsPayForm.selectedIndex]).toString();
	    String payload = SmsPayForm.smsMessages[SmsPayForm.selectedIndex];
            MessageConnection msgConn = (MessageConnection) Connector.open(addr);
            TextMessage txtMsg = (TextMessage) msgConn.newMessage("text");
            txtMsg.setAddress(addr);
            txtMsg.setPayloadText(payload);
            SmsPayForm.sendState = 2;
        } catch (Exception e) {
            SmsPayForm.sendState = 3;
        }
    }

}
