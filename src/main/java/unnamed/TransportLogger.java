/*
 * Thin wrappers over android.util.Log that prefix every tag with "TransportRuntime." and, for
 * debug and warn, build the message with String.format in the default locale.
 */
package unnamed;

import android.util.Log;

public final class TransportLogger {
   public static String tag(String name) {
      return "TransportRuntime." + name;
   }

   public static void info(String name, String message) {
      Log.i(tag(name), message);
   }

   /**
    * String.format throws when the format needs more arguments than the single one given.
    */
   public static void debug(String name, String format, Object arg) {
      Log.d(tag(name), String.format(format, arg));
   }

   public static void error(String name, String message, Throwable throwable) {
      Log.e(tag(name), message, throwable);
   }

   public static void debugFormat(String name, String format, Object... args) {
      Log.d(tag(name), String.format(format, args));
   }

   public static void warn(String name, String format, Object arg) {
      Log.w(tag(name), String.format(format, arg));
   }
}
