package unnamed;

// Sends an order's messages and reports the order's status: 1 when all were sent, 0 when one failed.
final class SendThread extends Thread {
   private SmsOrder order;

   SendThread(SmsOrder order) {
      this.order = order;
      order.setStatus((byte)-1);
   }

   public final void run() {
      byte status = 0;

      try {
         SmsChannel channel = (SmsChannel)ItemTemplate.reopenSmsConnection(null);

         for(int i = 0; i < this.order.amount / this.order.perSms; ++i) {
            channel.send(Integer.toString(this.order.type));
         }

         status = 1;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.order.setStatus(status);
   }
}
