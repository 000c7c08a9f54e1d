package unnamed;

// The service number the orders are sent to: the MIDlet property SMS-Address, else the default.
final class SmsConfig {
   static String getAddress() {
      String address = GameScreen.instance.getMidlet().getAppProperty("SMS-Address");
      return address != null ? address : "10660000";
   }
}
