package unnamed;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

// Stand-in for the carrier's SMS billing, which is not rebuilt: every message sent through it answers
// unpaid (send throws). Only a test's own call may set `paid`; no start, setting or class of the game does.
final class XConnection implements MessageConnection {
   static boolean paid;

   public final Message newMessage(String type) {
      return this.newMessage(type, null);
   }

   public final Message newMessage(String type, final String address) {
      return new TextMessage() {
         private String text;
         private String to = address;

         public String getPayloadText() {
            return this.text;
         }

         public void setPayloadText(String text) {
            this.text = text;
         }

         public String getAddress() {
            return this.to;
         }

         public void setAddress(String address) {
            this.to = address;
         }

         public Date getTimestamp() {
            return null;
         }
      };
   }

   public final void send(Message message) throws IOException {
      if(!paid) {
         throw new IOException("unpaid");
      }
   }

   public final Message receive() throws IOException {
      throw new IOException("no messages");
   }

   public final void setMessageListener(MessageListener listener) {
   }

   public final int numberOfSegments(Message message) {
      return 1;
   }

   public final void close() {
   }
}
