/*
 * Wraps a message connection that its caller supplies and sends each string as a fresh text
 * message on it; any failure of the connection reaches the caller as an IOException.
 */
package unnamed;

import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends text messages over one message connection.
final class SmsChannel {
   private MessageConnection connection;

   SmsChannel(MessageConnection connection) {
      this.connection = connection;
   }

   final void send(String text) throws IOException {
      TextMessage message = (TextMessage)this.connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(text);
      this.connection.send(message);
   }
}
