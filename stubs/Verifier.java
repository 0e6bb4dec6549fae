// Stand-in for the phone's billing service, which is not rebuilt here: it tells whether a purchase
// message went through. It answers unpaid; only a test's own call sets it to answer paid.
public class Verifier {

   static boolean paid = false; // Set only by a test

   static int sent; // Messages handed in

   static String lastMessage; // The last of them

   static boolean verify(String message, String destination) {
      sent++;
      lastMessage = message;
      return paid;
   }
}
