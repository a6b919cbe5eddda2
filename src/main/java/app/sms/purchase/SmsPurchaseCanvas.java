/*
 * Shows an SMS purchase screen on a full-screen MIDP canvas and sends the text messages the user
 * confirms one at a time. The constructor loads a saved SmsOrder through SmsOrderStore, or makes a
 * new one with SmsOrderFactory, then shows a fee prompt. The left soft key starts run on a new
 * thread, which sends one message through the Wireless Messaging API, updates the order's
 * counters, saves it and replaces the status text. The leftLabel and rightLabel strings also act
 * as the screen's state, because the key and pointer handlers decide what to do by comparing them.
 * Leaving through the right key tells the optional SmsPayListener whether the full fee was paid
 * and shows the parent screen again.
 */
package app.sms.purchase;

import app.sms.common.SmsOrder;
import app.sms.common.SmsOrderFactory;
import app.sms.common.SmsOrderStore;
import app.sms.common.TextLayout;
import sms.pay.sdk.ui.form.SmsPayListener;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsPurchaseCanvas extends Canvas implements Runnable {
   private static final int STATE_IDLE = 0;
   private static final int STATE_SENDING = 1;
   private static final int STATE_DONE = 2;
   /**
    * Static, so every instance shares the latest measured size; the constructor and sizeChanged
    * overwrite these defaults.
    */
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   /**
    * Four hit rectangles, each stored as {left, top, right, bottom}: 0 is the left label, 1 is the
    * right label, 2 is the up-arrow zone and 3 is the down-arrow zone. layoutButtons rebuilds them
    * whenever the size changes.
    */
   private int[][] buttonBounds = new int[4][4];
   private static final String[] platformNames = new String[]{"Nokia", "Motorokr", "Motorola", "SonyEricsson", "Samsung", "j2me", "SunMicrosystems_wtk", "MX6", "MotoA668"};
   /**
    * Holds the lowercased platformNames entry picked by detectPlatform, or null when no platform
    * string could be read; remapKey compares it.
    */
   private String platform = null;
   private static final int KEY_SOFT_LEFT = -6;
   private static final int KEY_SOFT_RIGHT = -7;
   private static final int KEY_SOFT_LEFT_ALT = -21;
   private static final int KEY_SOFT_RIGHT_ALT = -22;
   private static final int KEY_FIRE_ALT = 21;
   private static final int KEY_FIRE = 22;
   private static final int KEY_BACK_ALT = -202;
   private static final int KEY_BACK = -203;
   /**
    * Its sentCount, paidFee and lastSendTime fields drive which branch run takes and which text
    * showStatus builds.
    */
   private SmsOrder smsOrder;
   private String statusText = null;
   private MIDlet midlet = null;
   private Displayable returnScreen;
   /**
    * Scroll offset passed to TextLayout.drawWrappedText; setStatus resets it to 0 so each new text
    * starts at the top.
    */
   private int selection = 0;
   /**
    * Set in paint from the second element returned by drawWrappedText; moveDown only advances
    * while it is above zero.
    */
   private int scrollMax = 0;
   /**
    * An empty label makes executeLeft or executeRight do nothing, so clearing both labels disables
    * the keys while a send is running.
    */
   private String leftLabel = "点播";
   private String rightLabel = "返回";
   private String channelCode = null;
   private String productCode = null;
   private String feeCode = null;
   private String subCode = null;
   private int totalFee = 0;
   private String productName = null;
   private String headerText = null;
   private String serviceNumber = null;
   private String titleText = "订购";
   private SmsPayListener callback = null;
   /**
    * Set by each paint: -1 means no arrows, 0 both arrows, 1 up only and 2 down only.
    * pointerPressed uses it so taps act only on arrows that were drawn.
    */
   private int pointerZone = -1;

   public SmsPurchaseCanvas(MIDlet midlet, Displayable parent, String channelCode, String productCode, String feeCode, String subCode, int fee, String productName, String headerText, String serviceNumber) {
      this.setFullScreenMode(true);

      try {
         this.midlet = midlet;
         this.returnScreen = parent;
         this.channelCode = channelCode;
         this.productCode = productCode;
         // Empty or null fee and sub codes get fixed defaults; both are part of the key passed to
         // SmsOrderStore and SmsOrderFactory, so a save and a later load must use the same values.
         if (feeCode == null || feeCode.length() == 0) {
            feeCode = "00";
         }

         if (subCode == null || subCode.length() == 0) {
            subCode = "000";
         }

         this.feeCode = feeCode;
         this.subCode = subCode;
         this.totalFee = fee;
         this.productName = productName;
         this.headerText = headerText;
         this.serviceNumber = serviceNumber;
         this.detectPlatform(midlet);
         screenWidth = this.getWidth();
         screenHeight = this.getHeight();
         this.layoutButtons();
         this.initSms();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * screenWidth and screenHeight are static, so a resize here also changes the size that every
    * other instance paints with.
    */
   protected void sizeChanged(int w, int h) {
      super.sizeChanged(w, h);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      this.layoutButtons();
   }

   /**
    * Each label button is as tall as the bold font plus 4 and as wide as the text "点播" plus 4. The
    * arrow zones are twice that width on either side of the centre. For example, with a width of
    * 240 and a button width of 36, zone 2 covers x 48 to 120 and zone 3 covers x 120 to 192.
    */
   private void layoutButtons() {
      Font font = Font.getFont(0, 1, 0);
      int btnHeight = font.getHeight() + 4;
      int btnWidth = TextLayout.measureText("点播", font) + 4;
      this.buttonBounds[0][0] = 2;
      this.buttonBounds[0][1] = screenHeight - btnHeight;
      this.buttonBounds[0][2] = btnWidth;
      this.buttonBounds[0][3] = screenHeight;
      this.buttonBounds[1][0] = screenWidth - btnWidth;
      this.buttonBounds[1][1] = screenHeight - btnHeight;
      this.buttonBounds[1][2] = screenWidth;
      this.buttonBounds[1][3] = screenHeight;
      this.buttonBounds[2][0] = screenWidth / 2 - btnWidth * 2;
      this.buttonBounds[2][1] = screenHeight - btnHeight;
      this.buttonBounds[2][2] = screenWidth / 2;
      this.buttonBounds[2][3] = screenHeight;
      this.buttonBounds[3][0] = screenWidth / 2;
      this.buttonBounds[3][1] = screenHeight - btnHeight;
      this.buttonBounds[3][2] = screenWidth / 2 + btnWidth * 2;
      this.buttonBounds[3][3] = screenHeight;
   }

   /**
    * Reads the JAD "Platform" property and falls back to the system property
    * microedition.platform. Any exception leaves the value null, and then platform is not set.
    */
   private void detectPlatform(MIDlet app) {
      int i = 0;
      String p = null;

      try {
         p = app.getAppProperty("Platform");
         if (p == null) {
            p = System.getProperty("microedition.platform");
         }
      } catch (Exception e) {
         // platform stays unknown
      }

      String platformLower;
      String platformStub;
      if (p != null) {
         platformLower = p.toLowerCase();

         // Matches the lowercased platform string by prefix against each lowercased entry. The
         // loop stops at the first match; with no match, platformStub keeps the last entry it
         // checked.
         for(platformStub = null; i < platformNames.length; ++i) {
            platformStub = platformNames[i].toLowerCase();
            if (platformLower.length() >= platformStub.length() && platformLower.startsWith(platformStub)) {
               break;
            }
         }

         this.platform = platformStub;
      }

   }

   private void initSms() throws Exception {
      this.leftLabel = "点播";
      this.rightLabel = "返回";
      this.loadSmsState();
   }

   /**
    * A saved order in the paid phase whose last send was before today's midnight gets its
    * lastSendTime cleared. If its sentCount is odd, a half-finished two-step send is also rolled
    * back; for example, a count of 3 becomes 2.
    */
   private void loadSmsState() {
      this.smsOrder = SmsOrderStore.load(this.channelCode, this.productCode, this.feeCode, this.subCode, this.totalFee);
      Calendar rightnow;
      if (this.smsOrder != null && this.smsOrder.isPaidPhase()) {
         // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so today0 is
         // the start of the current day.
         rightnow = Calendar.getInstance();
         rightnow.set(11, 0);
         rightnow.set(12, 0);
         rightnow.set(13, 0);
         rightnow.set(14, 0);
         Date today0 = rightnow.getTime();
         if (today0.getTime() > this.smsOrder.getLastSendTime()) {
            this.smsOrder.setLastSendTime(0L);
            if (this.smsOrder != null && this.smsOrder.getSentCount() % 2 != 0) {
               this.smsOrder.setSentCount(this.smsOrder.getSentCount() - 1);
            }
         }
      }

      try {
         // A missing order is replaced by a fresh one. So is an order whose paidFee already
         // reaches totalFee, which means a finished purchase starts again from zero.
         if (this.smsOrder == null || this.smsOrder != null && this.smsOrder.getPaidFee() >= this.totalFee) {
            this.smsOrder = SmsOrderFactory.create(this.channelCode, this.productCode, this.feeCode, this.subCode, this.totalFee);
         }
      } catch (Exception e) {
         e.printStackTrace();
         // If no order can be made, the left label is cleared so nothing can be sent, and the
         // exception text is shown instead of the prompt.
         this.leftLabel = "";
         this.setStatus(e.toString());
         return;
      }

      this.showPrompt();
   }

   /**
    * The full fee prompt appears only before the first send; after that, progress text is shown
    * without the 3-second delay.
    */
   private void showPrompt() {
      if (this.smsOrder.getSentCount() == 0) {
         this.buildPromptText();
      } else {
         this.showStatus(false);
      }

   }

   private void buildPromptText() {
      if (this.smsOrder != null) {
         StringBuffer b = new StringBuffer("");
         b.append(this.headerText);
         b.append("\n您需发送");
         // The extra free message is mentioned only outside the paid phase and only when the order
         // has a non-empty free code, which matches when run sends one.
         if (!this.smsOrder.isPaidPhase() && this.smsOrder.getFreeCode() != null && this.smsOrder.getFreeCode().length() != 0) {
            b.append("1条免费短信和");
         }

         b.append(this.smsOrder.getTotalCount()).append("条收费短信(");
         b.append(this.smsOrder.getUnitPrice()).append("元/条)，合计").append(this.totalFee).append("元");
         b.append("，不含通信费。");
         b.append("客服电话：").append(this.serviceNumber).append("\n  ");
         b.append(this.smsOrder.getFooter());
         this.setStatus(b.toString());
      }
   }

   /**
    * In the paid phase each charged message takes two sends, so sentCount is halved for display.
    * For example, with totalCount 2 the total is 4 sends; at sentCount 2 the text says 1 sent and
    * 1 left. An odd count means the first step is done and the next tap confirms the charge.
    */
   private void showStatus(boolean delayed) {
      if (this.smsOrder.isPaidPhase()) {
         if (delayed) {
            try {
               // Runs on the sending thread when delayed is true, so the "sending" text stays on
               // screen 3 seconds longer before this text replaces it.
               Thread.sleep(3000L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         String shortCode = this.smsOrder.getShortCode();
         // Only the displayed number is shortened to this prefix; run still sends to the full
         // short code.
         if (shortCode.startsWith("10658008")) {
            shortCode = "10658008";
         }

         if (this.smsOrder.getSentCount() % 2 == 0) {
            int total = this.smsOrder.getTotalCount() * 2;
            StringBuffer info = new StringBuffer();
            info.append((new StringBuffer("尊敬的用户，您已经发送了")).append(this.smsOrder.getSentCount() / 2).append("条收费短信，还需发送").append((total - this.smsOrder.getSentCount()) / 2).append("条收费短信").toString());
            info.append("。\n").append(this.smsOrder.getFooter());
            this.setStatus(info.toString());
         } else {
            StringBuffer buffer = new StringBuffer();
            buffer.append((new StringBuffer("尊敬的用户，再次点播即同意向")).append(shortCode).append("发送短信以确认购买").append(this.productName).append(",此条短信为：").append(this.smsOrder.getUnitPrice()).append("元，不含通信费，请在页面完成购买，返回则不扣费。").append("客服电话:").append(this.serviceNumber).toString());
            this.setStatus(buffer.toString());
         }
      } else {
         // Outside the paid phase the free message is counted as one extra send. For example, with
         // totalCount 3 and a free code the total is 4, so a sentCount of 1 leaves 3.
         int total = this.smsOrder.getTotalCount();
         if (this.smsOrder.getFreeCode() != null && this.smsOrder.getFreeCode().length() != 0) {
            ++total;
         }

         StringBuffer info = new StringBuffer();
         info.append((new StringBuffer("尊敬的用户，您已经发送了")).append(this.smsOrder.getSentCount()).append("条短信，还需发送").append(total - this.smsOrder.getSentCount()).append("条短信").toString());
         if (this.smsOrder.getFreeCode() != null && this.smsOrder.getFreeCode().length() != 0) {
            info.append(",第一条免费短信是用于接收免费游戏信息的");
         }

         info.append("。\n").append(this.smsOrder.getFooter());
         this.setStatus(info.toString());
      }

   }

   /**
    * Sending runs on its own thread so the blocking Connector calls in sendSms do not hold the UI
    * event thread.
    */
   private void startSending() {
      Thread t = new Thread(this);
      t.start();
   }

   public void run() {
      String status;
      // The free-code branch sends to the target number once before any send has been recorded
      // (lastSendTime 0). In the paid phase it is sent again before each charged message, whenever
      // sentCount is even. Otherwise, while the fee is still unpaid, the else branch sends the
      // charged content to the short code.
      if (this.smsOrder.getTargetNumber() != null && this.smsOrder.getTargetNumber().length() != 0 && this.smsOrder.getFreeCode() != null && this.smsOrder.getFreeCode().length() != 0 && (this.smsOrder.getLastSendTime() == 0L || this.smsOrder.isPaidPhase() && this.smsOrder.getSentCount() % 2 == 0)) {
         status = (new StringBuffer("正在发送第")).append(this.smsOrder.getSentCount() + 1).append("条短信，请稍候... ...").toString();
         this.setStatus(status);
         boolean success = this.sendSms(this.smsOrder.getTargetNumber(), this.smsOrder.getFreeCode());
         if (success) {
            // Setting lastSendTime is what stops this branch from running again outside the paid
            // phase. The order is saved right away so the count survives a restart.
            this.smsOrder.setLastSendTime(System.currentTimeMillis());
            SmsOrder order = this.smsOrder;
            order.setSentCount(order.getSentCount() + 1);
            SmsOrderStore.save(this.smsOrder, this.channelCode, this.productCode, this.feeCode, this.subCode, this.totalFee);
            this.showStatus(true);
            this.leftLabel = "点播";
            this.rightLabel = "返回";
         } else {
            // On failure the counters stay the same, so "确定" brings back the prompt and the same
            // message is tried again.
            this.leftLabel = "确定";
            this.rightLabel = "返回";
            this.setStatus((new StringBuffer("发送第")).append(this.smsOrder.getSentCount() + 1).append("条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。").toString());
         }

         this.repaint();
      } else if (this.smsOrder.getPaidFee() < this.totalFee) {
         status = (new StringBuffer("正在发送第")).append(this.smsOrder.getSentCount() + 1).append("条短信，请稍候... ...").toString();
         this.setStatus(status);
         if (this.sendSms(this.smsOrder.getShortCode(), this.smsOrder.getContent())) {
            // Each successful charged send adds one unit price. The success text appears only when
            // paidFee exactly equals totalFee.
            this.smsOrder.setPaidFee(this.smsOrder.getPaidFee() + this.smsOrder.getUnitPrice());
            SmsOrder order = this.smsOrder;
            order.setSentCount(order.getSentCount() + 1);
            SmsOrderStore.save(this.smsOrder, this.channelCode, this.productCode, this.feeCode, this.subCode, this.totalFee);
            this.rightLabel = "返回";
            if (this.smsOrder.getPaidFee() == this.totalFee) {
               this.leftLabel = "";
               this.setStatus((new StringBuffer("感谢您购买")).append(this.productName).append("，费用为").append(this.totalFee).append("元,客服电话:").append(this.serviceNumber).toString());
            } else {
               this.leftLabel = "点播";
               this.showStatus(false);
            }
         } else {
            this.leftLabel = "确定";
            this.rightLabel = "返回";
            this.setStatus((new StringBuffer("发送第")).append(this.smsOrder.getSentCount() + 1).append("条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。").toString());
         }
      }

   }

   /**
    * Returns true only when send completes without an exception. A SecurityException from a
    * refused messaging permission is reported as failure without printing anything.
    */
   private boolean sendSms(String targetNumber, String textMessage) {
      MessageConnection smsconn = null;
      boolean result = false;

      try {
         System.out.println((new StringBuffer("正在发送短信内容：")).append(textMessage).append(";  到：").append(targetNumber).toString());
         String addr = (new StringBuffer("sms://")).append(targetNumber).toString();
         // When getSmsCenterType returns 1 or 2, a "+" is put in front of the number and control
         // falls through to the shared send code; 0 and any other value use the address without
         // it.
         switch(this.getSmsCenterType()) {
         case 1:
         case 2:
            addr = (new StringBuffer("sms://+")).append(targetNumber).toString();
         case 0:
         default:
            smsconn = (MessageConnection)Connector.open(addr);
            TextMessage mess = (TextMessage)smsconn.newMessage("text");
            mess.setPayloadText(textMessage);
            smsconn.send(mess);
            smsconn.close();
            result = true;
      
         }
      } catch (SecurityException e) {
         // permission denied: reported as failure
      } catch (Exception e) {
         e.printStackTrace();
      }finally{
    	if(smsconn != null){
    		try {
				smsconn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
      }

      return result;
   }

   // 1 when the SMS center number indicates an address that needs a leading "+"
   private int getSmsCenterType() {
      // With no smsc property, or a value matching neither prefix group, the result is 0. Prefixes
      // in the first group always give 0.
      int service = 0;
      String sz = System.getProperty("wireless.messaging.sms.smsc");
      if (sz != null) {
         if (!sz.startsWith("138") && !sz.startsWith("+138") && !sz.startsWith("+86138")) {
            if (sz.startsWith("+86130") || sz.startsWith("0086130") || sz.startsWith("130") || sz.startsWith("+130")) {
               service = 1;
            }
         } else {
            service = 0;
         }
      }

      return service;
   }

   /**
    * Every status change scrolls back to the top and asks for a repaint, so it is called from both
    * the UI thread and the sending thread.
    */
   private void setStatus(String s) {
      this.selection = 0;
      this.statusText = s;
      this.repaint();
   }

   /**
    * Reports true only when an order exists and its paid fee reaches totalFee; with no listener
    * set, nothing is called.
    */
   private void notifyCallback() {
      if (this.callback != null) {
         this.callback.onResult(this.smsOrder != null && this.smsOrder.getPaidFee() >= this.totalFee);
      }

   }

   // Motorola devices report their soft keys with different codes
   private int remapKey(int keyCode) {
      if ("Motorola".equals(this.platform)) {
         switch(keyCode) {
         case -22:
         case 22:
            return -7;
         case -21:
         case 21:
            return -6;
         case -6:
            return 56;
         default:
            return keyCode;
         }
      } else {
         return keyCode;
      }
   }

   /**
    * Raw codes are handled first; then the same code is checked again as a game action (1 is UP, 6
    * is DOWN), so scrolling also works from the navigation keys.
    */
   protected void keyPressed(int p) {
      p = this.remapKey(p);
      switch(p) {
      case -203:
      case -22:
      case KEY_SOFT_RIGHT:
      case 22:
         this.executeRight();
         break;
      case -202:
      case -21:
      case KEY_SOFT_LEFT:
      case 21:
         this.executeLeft();
         break;
      case 50:
         this.moveUp();
         break;
      case 56:
         this.moveDown();
         break;
      default:
         System.out.println(p);
      }

      switch(this.getGameAction(p)) {
      case 1:
         this.moveUp();
         break;
      case 6:
         this.moveDown();
      }

   }

   /**
    * Uses strict bounds, so a tap exactly on a rectangle's edge misses it.
    */
   private boolean inButton(int ex, int ey, int idx) {
      return ex > this.buttonBounds[idx][0] && ex < this.buttonBounds[idx][2] && ey > this.buttonBounds[idx][1] && ey < this.buttonBounds[idx][3];
   }

   /**
    * Label buttons are checked before the arrow zones; arrow taps act only when paint drew that
    * arrow.
    */
   protected void pointerPressed(int ex, int ey) {
      if (this.inButton(ex, ey, 0)) {
         this.executeLeft();
      } else if (this.inButton(ex, ey, 1)) {
         this.executeRight();
      } else if (this.inButton(ex, ey, 2)) {
         if (this.pointerZone == 0 || this.pointerZone == 1) {
            this.moveUp();
         }
      } else if (this.inButton(ex, ey, 3) && (this.pointerZone == 0 || this.pointerZone == 2)) {
         this.moveDown();
      }

   }

   /**
    * A held key repeats its action through keyPressed.
    */
   protected void keyRepeated(int p) {
      super.keyRepeated(p);
      this.keyPressed(p);
   }

   public void moveUp() {
      --this.selection;
      if (this.selection <= 0) {
         this.selection = 0;
      }

      this.repaint();
   }

   /**
    * There is no upper bound here; moving down depends on the scrollMax that paint last returned.
    */
   public void moveDown() {
      if (this.scrollMax > 0) {
         ++this.selection;
      }

      this.repaint();
   }

   /**
    * "点播" starts a send only when the order has messages to send. "确定" after a failed send or a
    * payment warning goes back to the prompt without sending.
    */
   public void executeLeft() {
      if ("点播".equals(this.leftLabel) && this.smsOrder.getTotalCount() > 0) {
         this.leftLabel = "";
         this.rightLabel = "";
         this.startSending();
      } else if ("确定".equals(this.leftLabel)) {
         this.leftLabel = "点播";
         this.rightLabel = "返回";
         this.showPrompt();
      }

   }

   /**
    * The first "返回" while the fee is unpaid only shows a warning and changes the right label to
    * "退出"; pressing it a second time leaves. An empty label, as during a send, does nothing.
    */
   public void executeRight() {
      if ("返回".equals(this.rightLabel)) {
         if (this.smsOrder != null && this.smsOrder.getPaidFee() < this.totalFee) {
            this.leftLabel = "确定";
            this.rightLabel = "退出";
            this.setStatus("您还未完成付费，建议您继续付费。");
         } else {
            this.notifyCallback();
            Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
         }
      } else if ("退出".equals(this.rightLabel)) {
         this.notifyCallback();
         Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
      }

   }

   /**
    * Layout: a 30-pixel title bar, a wrapped and scrollable text area starting 5 pixels below it,
    * and a footer as tall as the bold font plus 8 that holds the labels and scroll arrows.
    */
   public void paint(Graphics g) {
      Font dfont = Font.getDefaultFont();
      Font font = Font.getFont(0, 1, 0);
      g.setColor(4423868);
      g.fillRect(0, 0, screenWidth, screenHeight);
      int header = 30;
      g.setColor(16737792);
      g.fillRect(0, 0, screenWidth, header);
      g.setColor(16777215);
      // Vertical offset that centres the title text inside the 30-pixel bar.
      int btnHeight = (header - font.getHeight()) / 2;
      g.drawString(this.titleText, 2, btnHeight, 0);
      g.setFont(font);
      int footer = font.getHeight() + 8;
      int scrollContentHeight = screenHeight - footer - 10;
      int contentWidth = screenWidth - 10;
      int[] scrollSize = TextLayout.drawWrappedText(g, this.statusText, font, contentWidth, scrollContentHeight, this.selection, 5, header + 5, 5);
      this.scrollMax = scrollSize[1];
      g.setColor(16737792);
      g.fillRect(0, screenHeight - footer, screenWidth, footer);
      g.setColor(16777215);
      // Centres the label text vertically within the footer.
      int lblY = screenHeight - (footer + font.getHeight()) / 2;
      g.drawString(this.leftLabel, 2, lblY, 0);
      int rx = screenWidth - TextLayout.measureText(this.rightLabel, font) - 2 - 2;
      g.drawString(this.rightLabel, rx, lblY, 0);
      int arrowY = screenHeight - footer / 2;
      // The up arrow is drawn 10 pixels left of centre and the down arrow 10 pixels right of
      // centre, matching arrow zones 2 and 3; pointerZone records which arrows are showing for
      // pointerPressed.
      this.pointerZone = -1;
      if (this.selection > 0 && this.scrollMax > 0) {
         this.pointerZone = 0;
         g.fillTriangle(screenWidth / 2 - 10 - 3, arrowY + 5, screenWidth / 2 - 10 + 3, arrowY + 5, screenWidth / 2 - 10, arrowY + 5 - 11);
         g.fillTriangle(screenWidth / 2 + 10 - 3, arrowY - 5, screenWidth / 2 + 10 + 3, arrowY - 5, screenWidth / 2 + 10, arrowY - 5 + 11);
      } else if (this.selection > 0) {
         this.pointerZone = 1;
         g.fillTriangle(screenWidth / 2 - 10 - 3, arrowY + 5, screenWidth / 2 - 10 + 3, arrowY + 5, screenWidth / 2 - 10, arrowY + 5 - 11);
      } else if (this.scrollMax > 0) {
         this.pointerZone = 2;
         g.fillTriangle(screenWidth / 2 + 10 - 3, arrowY - 5, screenWidth / 2 + 10 + 3, arrowY - 5, screenWidth / 2 + 10, arrowY - 5 + 11);
      }

   }

   public SmsPayListener getCallback() {
      return this.callback;
   }

   public void setCallback(SmsPayListener callback) {
      this.callback = callback;
   }
}
