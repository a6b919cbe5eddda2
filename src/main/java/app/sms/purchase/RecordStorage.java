/*
 * Persists game state in one MIDP record store. Record 1 holds the profile: coins, scores and the
 * counters kept by GameScreen and StatTracker. Other ids hold a saved board, and id recordCount +
 * 1 holds the remaining-message counts from SmsPayForm.smsLeft. initStore must run first, because
 * every other method uses the store it opens. Each save writes its fields through a
 * DataOutputStream, and the matching load reads them back in the same order, so both sides must
 * change together. Errors are caught inside each method: the send-count methods ignore them, while
 * saveRecord and loadRecord print the trace and return false.
 */
package app.sms.purchase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {

    static String storeName;
    /**
     * Number of placeholder records seeded by initStore; the send counts sit just after them, at
     * recordCount + 1.
     */
    static byte recordCount;
    /**
     * Open store shared by all methods; it is null after a failed open or close.
     */
    static RecordStore store;

    /**
     * Creates the store if it does not exist. On failure store is left null, and later calls on it
     * throw inside their own try blocks.
     */
    private static void openStore() {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            return;
        } catch (Exception exception) {
            store = null;
            return;
        }
    }

    /**
     * Close errors, including a null store, are swallowed and leave store null.
     */
    private static void closeStore() {
        try {
            store.closeRecordStore();
            return;
        } catch (Exception exception) {
            store = null;
            return;
        }
    }

    public static void initStore() {
        openStore();
        try {
            // Seeding runs only on an empty store. MIDP numbers a new store's records from 1 in
            // order, so the loop fills ids 1..recordCount with four zero bytes, and the counts
            // land at recordCount + 1, the id the count methods use.
            if (store.getNumRecords() < 1) {
                byte[] bytearray = {(byte) 0, (byte) 0, (byte) 0, (byte) 0};
                for (int i = 0; i < recordCount; i++) {
                    store.addRecord(bytearray, 0, bytearray.length);
                }

                // The initial counts are whatever smsLeft holds now, normally each item's full
                // message count.
                store.addRecord(SmsPayForm.smsLeft, 0, SmsPayForm.smsLeft.length);
            }
            return;
        } catch (Exception exception) {
            closeStore();
            return;
        }
    }

    /**
     * Copies record recordCount + 1 into the existing smsLeft array in place, so its size is fixed
     * by the pay-point table. A missing record or a null store leaves the current counts
     * untouched.
     */
    static void loadSendCounts() {
        try {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(store.getRecord(recordCount + 1));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            datainputstream.read(SmsPayForm.smsLeft);
            datainputstream.close();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Overwrites record recordCount + 1 with the raw bytes of smsLeft. SmsPayForm calls this after
     * decrementing a count, so a restart keeps partial progress. Errors are dropped without
     * notice.
     */
    public static void saveSendCounts() {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            dataoutputstream.write(SmsPayForm.smsLeft);
            byte[] bytearray = bytearrayoutputstream.toByteArray();
            store.setRecord(recordCount + 1, bytearray, 0, bytearray.length);
            bytearrayoutputstream.close();
            dataoutputstream.close();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Builds the whole record in memory before touching the store, so an error while writing
     * fields leaves the stored record as it was. Id 1 gets the profile layout; any other id gets a
     * board layout headed by a boolean, which loadRecord returns.
     */
    static boolean saveRecord(int recordId) {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            if (recordId == 1) {
                // A non-zero timestamp marks the profile as present; loadRecord skips the
                // remaining fields when it reads 0.
                dataoutputstream.writeLong(System.currentTimeMillis());
                dataoutputstream.writeInt(GameScreen.coins);
                dataoutputstream.writeShort(GameScreen.steps);
                dataoutputstream.writeByte(GameScreen.bonusTurns);
                dataoutputstream.writeByte(GameScreen.slotCount);
                // Array lengths are not stored. The reader relies on the current lengths of the
                // same arrays, so resizing any of them breaks saves made earlier.
                dataoutputstream.write(GameScreen.achievements);
                dataoutputstream.writeInt(GameScreen.topScore);
                for (int i = 0; i < GameScreen.bestScores.length; i++) {
                    dataoutputstream.writeInt(GameScreen.bestScores[i]);
                }

                for (int j = 0; j < StatTracker.buildCounts.length; j++) {
                    dataoutputstream.writeInt(StatTracker.buildCounts[j]);
                }

                for (int k = 0; k < StatTracker.totalCounts.length; k++) {
                    dataoutputstream.writeInt(StatTracker.totalCounts[k]);
                }

                for (int l = 0; l < StatTracker.sellCounts.length; l++) {
                    dataoutputstream.writeInt(StatTracker.sellCounts[l]);
                }

                dataoutputstream.writeInt(StatTracker.zombiesCaught);
                dataoutputstream.writeInt(StatTracker.flyersCaught);
                dataoutputstream.writeBoolean(GameScreen.active);
            } else if (GameScreen.emptyCells != 0 || MainCanvas.rewardFlag) {
                dataoutputstream.writeBoolean(true);
                dataoutputstream.writeInt(GameScreen.score);
                dataoutputstream.writeInt(GameScreen.moveCount);
                dataoutputstream.writeBoolean(GameScreen.tasksComplete);
                dataoutputstream.write(GameScreen.taskTypes);
                dataoutputstream.write(GameScreen.taskDone);
                dataoutputstream.writeInt(GameScreen.progress);
                // Nine zero bytes of padding, which loadRecord skips.
                dataoutputstream.write(new byte[9]);
                // Tiles use a variable-length code: -1 for an empty cell, otherwise type then
                // level, and board cells add subtype for three bytes in all. A real tile type must
                // not be -1, because that byte marks an empty cell.
                if (GameScreen.heldTile == null) {
                    dataoutputstream.writeByte(-1);
                } else {
                    dataoutputstream.writeByte(GameScreen.heldTile.type);
                    dataoutputstream.writeByte(GameScreen.heldTile.level);
                }
                for (int slot = 0; slot < GameScreen.slots.length; slot++) {
                    if (GameScreen.slots[slot] == null) {
                        dataoutputstream.writeByte(-1);
                    } else {
                        dataoutputstream.writeByte(GameScreen.slots[slot].type);
                        dataoutputstream.writeByte(GameScreen.slots[slot].level);
                    }
                }

                // Row by row, then each column in turn; the reader walks the same order.
                for (int row = 0; row < GameScreen.board.length; row++) {
                    for (int col = 0; col < GameScreen.board[row].length; col++) {
                        if (GameScreen.board[row][col] == null) {
                            dataoutputstream.writeByte(-1);
                        } else {
                            dataoutputstream.writeByte(GameScreen.board[row][col].type);
                            dataoutputstream.writeByte(GameScreen.board[row][col].level);
                            dataoutputstream.writeByte(GameScreen.board[row][col].subtype);
                        }
                    }

                }

            } else {
                dataoutputstream.writeBoolean(false);
            }
            byte[] bytearray = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            dataoutputstream.close();
            try {
                // setRecord throws when the id does not exist yet; addRecord then appends the data
                // under the store's next free id.
                store.setRecord(recordId, bytearray, 0, bytearray.length);
            } catch (Exception missingRecord) {
                store.addRecord(bytearray, 0, bytearray.length);
            }
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Reads back exactly the layout that saveRecord wrote for the same id. It returns true only
     * for a board record whose leading flag is set. Id 1 returns false even when the profile
     * loads, so the result cannot show whether a profile exists.
     */
    static boolean loadRecord(int recordId) {
        boolean tempHasState = false;
        try {
            ByteArrayInputStream lastRecordBuffer = new ByteArrayInputStream(store.getRecord(recordId));
            DataInputStream lastRecordStream = new DataInputStream(lastRecordBuffer);
            if (recordId == 1) {
                GameScreen.lastStepTime = lastRecordStream.readLong();
                // Zero means no profile has been saved yet, and the GameScreen and StatTracker
                // values keep their current contents.
                if (GameScreen.lastStepTime != 0L) {
                    GameScreen.coins = lastRecordStream.readInt();
                    GameScreen.steps = lastRecordStream.readShort();
                    GameScreen.bonusTurns = lastRecordStream.readByte();
                    GameScreen.slotCount = lastRecordStream.readByte();
                    // read fills achievements up to its current length, matching the bytes that
                    // write stored.
                    lastRecordStream.read(GameScreen.achievements);
                    GameScreen.topScore = lastRecordStream.readInt();
                    for (int i = 0; i < GameScreen.bestScores.length; i++) {
                        GameScreen.bestScores[i] = lastRecordStream.readInt();
                    }
                    for (int j = 0; j < StatTracker.buildCounts.length; j++) {
                        StatTracker.buildCounts[j] = lastRecordStream.readInt();
                    }
                    for (int j = 0; j < StatTracker.totalCounts.length; j++) {
                        StatTracker.totalCounts[j] = lastRecordStream.readInt();
                    }
                    for (int j = 0; j < StatTracker.sellCounts.length; j++) {
                        StatTracker.sellCounts[j] = lastRecordStream.readInt();
                    }
                    StatTracker.zombiesCaught = lastRecordStream.readInt();
                    StatTracker.flyersCaught = lastRecordStream.readInt();
                    GameScreen.active = lastRecordStream.readBoolean();
                }
            } else {
                tempHasState = lastRecordStream.readBoolean();
                // A false flag means no board was saved; the board, slots and held tile are left
                // unchanged.
                if (tempHasState) {
                    GameScreen.score = lastRecordStream.readInt();
                    GameScreen.moveCount = lastRecordStream.readInt();
                    GameScreen.tasksComplete = lastRecordStream.readBoolean();
                    lastRecordStream.read(GameScreen.taskTypes);
                    lastRecordStream.read(GameScreen.taskDone);
                    GameScreen.progress = lastRecordStream.readInt();
                    // Skips the nine padding bytes that saveRecord writes after progress.
                    lastRecordStream.skip(9L);
                    // The first byte decides whether a level byte follows. -1 consumes just that
                    // one byte, which keeps the stream aligned with the writer.
                    byte tempHeldTileType = lastRecordStream.readByte();
                    if (tempHeldTileType != -1) {
                        byte tempHeldTileLevel = lastRecordStream.readByte();
                        GameScreen.heldTile = new StatTracker(tempHeldTileType, tempHeldTileLevel);
                    } else {
                        GameScreen.heldTile = null;
                    }
                    for (int i = 0; i < GameScreen.slots.length; i++) {
                        byte tempSlotType = lastRecordStream.readByte();
                        if (tempSlotType != -1) {
                            byte tempSlotLevel = lastRecordStream.readByte();
                            GameScreen.slots[i] = new StatTracker(tempSlotType, tempSlotLevel);
                        } else {
                            GameScreen.slots[i] = null;
                        }
                    }
                    for (int i = 0; i < GameScreen.board.length; i++) {
                        for (int j = 0; j < GameScreen.board[i].length; j++) {
                            byte tempTileType = lastRecordStream.readByte();
                            if (tempTileType != -1) {
                                byte tempTileLevel = lastRecordStream.readByte();
                                byte tempTileSubtype = lastRecordStream.readByte();
                                // Tiles are rebuilt as new StatTracker objects. The subtype is not
                                // a constructor argument, so it is set afterwards.
                                GameScreen.board[i][j] = new StatTracker(tempTileType, tempTileLevel);
                                GameScreen.board[i][j].subtype = tempTileSubtype;
                            } else {
                                GameScreen.board[i][j] = null;
                            }
                        }
                    }
                }
            }
            lastRecordBuffer.close();
            lastRecordStream.close();
            return tempHasState;
        } catch (Exception exception) {
           exception.printStackTrace();
           return false;
        }
    }

    static {
        // With recordCount 7, the send counts are kept in record 8.
        storeName = "ty_qht";
        recordCount = (byte) 7;
    }
}
