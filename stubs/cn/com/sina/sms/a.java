// Stand-in for the SMS billing helper of the phone's billing service, which is not rebuilt here:
// just the members the game calls, returning plain values.
package cn.com.sina.sms;

import javax.microedition.midlet.MIDlet;

public class a {

   public a(MIDlet midlet) {
   }

   public String[] a(int product) { // [0] the product's code, [1] the destination
      return new String[] { "P" + product, "10000" };
   }

   public String a() {
      return "0";
   }

   public String b() {
      return "0";
   }

   public String c() {
      return "0";
   }

   public String d() {
      return "0";
   }
}
