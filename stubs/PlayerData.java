/*
 * Stand-in for the operator's SMS billing service, which this project does not rebuild. It keeps
 * how many levels are unlocked in a record store of its own, and it sends no SMS: sendPay answers
 * unpaid unless a test sets paid.
 */
import javax.microedition.rms.RecordStore;

public class PlayerData {

   /**
    * Drawn on the "more" screen after a payment failed.
    */
   public static String message = "继续游戏需要付费，每支付1元可以开启后面的四关。本次没有发送短信，也没有扣除任何费用。";

   /**
    * Only a test sets this; no game code does.
    */
   static boolean paid;

   /**
    * The unlocked level count, or -1 while none was stored.
    */
   public int getPassedLevel() {
      try {
         RecordStore rs = RecordStore.openRecordStore("billing", true);
         int level = -1;
         if (rs.getNumRecords() > 0)
            level = Integer.parseInt(new String(rs.getRecord(1)));
         rs.closeRecordStore();
         return level;
      } catch (Exception e) {
         return -1;
      }
   }

   public void setPassedLevel(int level) {
      try {
         RecordStore rs = RecordStore.openRecordStore("billing", true);
         byte[] bytes = Integer.toString(level).getBytes();
         if (rs.getNumRecords() > 0)
            rs.setRecord(1, bytes, 0, bytes.length);
         else
            rs.addRecord(bytes, 0, bytes.length);
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public int getLevelLimit() {
      return getPassedLevel();
   }

   /**
    * 0 means sent and paid. Nothing is sent here, so the answer is unpaid (1).
    */
   public int sendPay(byte fee) {
      return paid ? 0 : 1;
   }
}
