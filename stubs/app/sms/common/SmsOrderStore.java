// Stand-in for the SMS payment SDK: keeps an order's progress in RMS so a half-sent purchase
// continues after a restart.
package app.sms.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * One store per purchase, holding one record. The store name is "sms" plus the hex hash of the
 * key (at most 11 characters, under the 32 character RMS limit); the full key is written first in
 * the record and checked on load, so two purchases whose hashes collide never share progress.
 */
public class SmsOrderStore {

    /** Returns the saved order, or null when nothing matching is saved or on any error. */
    public static SmsOrder load(String channel, String product, String fee, String sub, int totalFee) {
        String key = key(channel, product, fee, sub, totalFee);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(key), false);
            if (rs.getNumRecords() < 1) {
                return null;
            }
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            byte[] data = rs.getRecord(en.nextRecordId());
            en.destroy();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (!key.equals(in.readUTF())) {
                return null;
            }
            int sentCount = in.readInt();
            int paidFee = in.readInt();
            long lastSendTime = in.readLong();
            boolean paidPhase = in.readBoolean();
            int totalCount = in.readInt();
            int unitPrice = in.readInt();
            String freeCode = in.readUTF();
            String targetNumber = in.readUTF();
            String shortCode = in.readUTF();
            String content = in.readUTF();
            String footer = in.readUTF();
            SmsOrder order = new SmsOrder(paidPhase, totalCount, unitPrice, freeCode, targetNumber,
                    shortCode, content, footer);
            order.setSentCount(sentCount);
            order.setPaidFee(paidFee);
            order.setLastSendTime(lastSendTime);
            return order;
        } catch (Exception e) {
            // no store yet, or unreadable: start over
            return null;
        } finally {
            close(rs);
        }
    }

    /** Writes all the order's fields; errors are ignored. */
    public static void save(SmsOrder order, String channel, String product, String fee, String sub,
            int totalFee) {
        if (order == null) {
            return;
        }
        String key = key(channel, product, fee, sub, totalFee);
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeInt(order.getSentCount());
            out.writeInt(order.getPaidFee());
            out.writeLong(order.getLastSendTime());
            out.writeBoolean(order.isPaidPhase());
            out.writeInt(order.getTotalCount());
            out.writeInt(order.getUnitPrice());
            out.writeUTF(text(order.getFreeCode()));
            out.writeUTF(text(order.getTargetNumber()));
            out.writeUTF(text(order.getShortCode()));
            out.writeUTF(text(order.getContent()));
            out.writeUTF(text(order.getFooter()));
            out.flush();
            byte[] data = bytes.toByteArray();

            rs = RecordStore.openRecordStore(storeName(key), true);
            if (rs.getNumRecords() < 1) {
                rs.addRecord(data, 0, data.length);
            } else {
                RecordEnumeration en = rs.enumerateRecords(null, null, false);
                int id = en.nextRecordId();
                en.destroy();
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            // progress is simply not kept
        } finally {
            close(rs);
        }
    }

    private static String key(String channel, String product, String fee, String sub, int totalFee) {
        StringBuffer b = new StringBuffer();
        b.append(text(channel)).append('|').append(text(product)).append('|');
        b.append(text(fee)).append('|').append(text(sub)).append('|').append(totalFee);
        return b.toString();
    }

    private static String storeName(String key) {
        return "sms" + Integer.toHexString(key.hashCode());
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
