/*
 * Collects static helpers used across the app: date formatting and parsing on shared
 * SimpleDateFormat instances, relative time labels for a loca's expiry or age, ordering of loca
 * lists into active and expired groups, posting and cancelling notifications, a repeating alarm,
 * bitmap cropping, saving and Base64 encoding, and small device checks. Every expiry calculation
 * goes through parseDateTime and adds the time to live in hours to the start, so
 * getTimeUntilLocaExpires, isLocaExpired and sortLocas agree on when a loca has expired. setAlarm,
 * disableAlarm and isAlarmSet all build the same broadcast PendingIntent (request code 10 for
 * AlarmReceiver), which is how each one finds the alarm the others made. The parse helpers catch
 * their exceptions and fall back to the current time instead of throwing.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;

import pl.dravonix.android.model.Loca;
import pl.dravonix.android.receivers.AlarmReceiver;
import pl.dravonix.android.ui.main.MainActivity;

public class AppUtils {
   /**
    * These formatters use the default locale and time zone and are shared static instances, reused
    * by every format and parse helper below.
    */
   @SuppressLint({"SimpleDateFormat"})
   public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   @SuppressLint({"SimpleDateFormat"})
   public static final SimpleDateFormat dateTimeShortFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
   @SuppressLint({"SimpleDateFormat"})
   public static final SimpleDateFormat dateTimeMillisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
   /**
    * MMMM prints the full month name in the default locale.
    */
   @SuppressLint({"SimpleDateFormat"})
   public static final SimpleDateFormat longDateFormat = new SimpleDateFormat("dd MMMM yyyy");
   @SuppressLint({"SimpleDateFormat"})
   public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
   @SuppressLint({"SimpleDateFormat"})
   public static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy");
   /**
    * Allows at most two fraction digits and drops trailing zeros, so 2.50 prints as 2.5. The
    * decimal separator follows the default locale, which is why roundToTwoDecimals swaps commas
    * back to dots.
    */
   public static final DecimalFormat decimalFormat = new DecimalFormat("#.##");

   /**
    * Returns the latitude unchanged unless it equals exactly 90.0, which becomes 200.0. The
    * comparison is exact, so 89.9999 passes through untouched.
    */
   public static double getValidLatitude(LatLng location) {
      double latitude = location.latitude;
      return latitude == 90.0D?200.0D:latitude;
   }

   /**
    * Rounds by formatting and parsing back. For example 3.14159 formats as "3.14", or as "3,14" in
    * a comma locale; the replace turns that into "3.14" before Float.valueOf reads it.
    */
   public static float roundToTwoDecimals(float value) {
      try {
         String formatted = decimalFormat.format(value);
         return Float.valueOf(formatted.replace(',', '.'));
      } catch (Exception e) {
         // Any failure in formatting or parsing yields 0 rather than an exception.
         return 0.0F;
      }
   }

   /**
    * Returns the matching time to live's index times ten, for example index 2 gives 20. Unknown
    * values map to 0, just like the first one.
    */
   public static int getProgressForTimeToLive(int timeToLive) {
      for(int index = 0; index < LocaIcons.TIMES_TO_LIVE.length; ++index) {
         if(timeToLive == LocaIcons.TIMES_TO_LIVE[index]) {
            // The loop returns at the first match, so a value listed twice maps to its earlier
            // index.
            return index * 10;
         }
      }

      return 0;
   }

   /**
    * Counts only whole years between the birthday and today's date in the default time zone, so
    * the day before a birthday still gives the previous age.
    */
   public static int getAge(Date birthday) {
      LocalDate birthDate = new LocalDate(birthday.getTime());
      LocalDate today = new LocalDate();
      Period period = new Period(birthDate, today, PeriodType.yearMonthDay());
      StringBuilder message = new StringBuilder();
      message.append("getAgeFromBirthday birthDay: ");
      message.append(birthDate);
      message.append(" ; Age: ");
      message.append(period.getYears());
      AppLog.info("Utils->", message.toString());
      return period.getYears();
   }

   /**
    * Crops the source to a square whose side is its shorter dimension and masks that square to a
    * circle. For a 200x100 source the output is 100x100, with a circle of radius 50 centred at
    * (50, 50).
    */
   public static Bitmap toCircleBitmap(Bitmap source) {
      int width;
      int height;
      if(source.getWidth() > source.getHeight()) {
         width = source.getHeight();
         height = source.getHeight();
      } else {
         width = source.getWidth();
         height = source.getWidth();
      }

      Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(output);
      Paint paint = new Paint();
      // The same full-size rect serves as source and destination, so the source is drawn unscaled
      // from the top-left corner. Whatever lies past the square output is clipped, which keeps the
      // left or top part of the image.
      Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
      int sourceWidth = source.getWidth();
      int radius;
      if(sourceWidth > source.getHeight()) {
         radius = source.getHeight();
      } else {
         radius = source.getWidth();
      }

      radius /= 2;
      paint.setAntiAlias(true);
      // Clears the canvas to fully transparent, so pixels outside the circle stay see-through.
      canvas.drawARGB(0, 0, 0, 0);
      paint.setColor(-12434878);
      float center = (float)radius;
      // The circle acts as the mask. Only where it was painted can the later draw leave pixels.
      canvas.drawCircle(center, center, center, paint);
      // With SRC_IN the bitmap drawn next keeps its own colours but only where the circle already
      // covers the canvas.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      canvas.drawBitmap(source, rect, rect, paint);
      return output;
   }

   /**
    * Builds a yyyy-MM-dd string from a zero-based month index, as Calendar uses. The year is
    * written as given, without padding.
    */
   public static String formatDateParts(int year, int monthIndex, int day) {
      StringBuilder monthBuilder = new StringBuilder();
      monthBuilder.append("");
      int month = monthIndex + 1;
      monthBuilder.append(month);
      String monthText = monthBuilder.toString();
      StringBuilder dayBuilder = new StringBuilder();
      dayBuilder.append("");
      dayBuilder.append(day);
      String dayText = dayBuilder.toString();
      StringBuilder result = new StringBuilder();
      result.append(year);
      result.append("-");
      String monthPart;
      // Pads single digits to two. A monthIndex of 0 with day 5 gives the parts "01" and "05";
      // monthIndex 11 with day 25 gives "12" and "25".
      if(month < 10) {
         StringBuilder padded = new StringBuilder();
         padded.append("0");
         padded.append(monthText);
         monthPart = padded.toString();
      } else {
         monthPart = monthText;
      }

      result.append(monthPart);
      result.append("-");
      String dayPart;
      if(day < 10) {
         StringBuilder padded = new StringBuilder();
         padded.append("0");
         padded.append(dayText);
         dayPart = padded.toString();
      } else {
         dayPart = dayText;
      }

      result.append(dayPart);
      return result.toString();
   }

   public static String getSexAgeLabel(int sex, int age, Context context) {
      StringBuilder text = new StringBuilder();
      int labelId;
      // Only sex 0 picks the first label. Every other value, including unknown ones, gets the
      // second.
      if(sex == 0) {
         labelId = 2131689729;
      } else {
         labelId = 2131689731;
      }

      text.append(context.getString(labelId));
      text.append(", ");
      text.append(age);
      // The age is appended straight before the plural word, so any space between them must come
      // from the string resource.
      text.append(context.getResources().getQuantityString(2131623936, age));
      return text.toString();
   }

   /**
    * The single S prints milliseconds without zero padding, so 5 ms shows as ".5" and 50 ms as
    * ".50".
    */
   public static String formatTimestamp(long timestamp) {
      return dateTimeMillisFormat.format(new Date(timestamp));
   }

   /**
    * The expiry is the start plus durationHours. An unparseable start falls back to now.
    */
   public static String getTimeUntilLocaExpires(String startDate, int durationHours, Context context) {
      AppLog.info("Utils->", "getWhenLocaExpire");
      Date start = parseDateTime(startDate);
      Calendar expiry = Calendar.getInstance();
      expiry.setTime(start);
      expiry.add(Calendar.HOUR_OF_DAY, durationHours);
      Date now = new Date();
      StringBuilder message = new StringBuilder();
      message.append("getWhenLocaExpire caloca: ");
      message.append(expiry.getTime().toLocaleString());
      message.append(" now: ");
      message.append(now.toLocaleString());
      AppLog.info("Utils->", message.toString());
      // This is a positive number of milliseconds while the loca is still live. Zero or less takes
      // the expired label at the end of the method.
      long remaining = expiry.getTimeInMillis() - now.getTime();
      if(remaining > 0L) {
         // For more than one day the result is whole days, plus leftover whole hours when there
         // are any. For example, 26.5 hours remaining gives days 1 and hours 2, so both parts are
         // shown.
         if(remaining > 86400000L) {
            long days = remaining / 86400000L;
            long hours = remaining % 86400000L / 3600000L;
            if(hours == 0L) {
               StringBuilder text = new StringBuilder();
               text.append(String.valueOf(days));
               text.append(context.getString(2131689741));
               return text.toString();
            } else {
               StringBuilder text = new StringBuilder();
               text.append(String.valueOf(days));
               text.append(context.getString(2131689741));
               text.append(" ");
               text.append(String.valueOf(hours));
               text.append(context.getString(2131689742));
               return text.toString();
            }
         } else if(remaining > 3600000L) {
            long hours = remaining / 3600000L;
            long minutes = remaining % 3600000L / 60000L;
            if(minutes == 0L) {
               StringBuilder text = new StringBuilder();
               text.append(String.valueOf(hours));
               text.append(context.getString(2131689742));
               return text.toString();
            } else {
               StringBuilder text = new StringBuilder();
               text.append(String.valueOf(hours));
               text.append(context.getString(2131689742));
               text.append(" ");
               text.append(String.valueOf(minutes));
               text.append(context.getString(2131689743));
               return text.toString();
            }
         } else if(remaining <= 3600000L) {
            StringBuilder text = new StringBuilder();
            text.append(String.valueOf(remaining / 60000L));
            text.append(context.getString(2131689743));
            return text.toString();
         } else {
            return "";
         }
      } else {
         // Reached when remaining is zero or negative, which matches isLocaExpired returning true.
         return context.getString(2131689664);
      }
   }

   /**
    * Uses the same day, hour and minute layout as getTimeUntilLocaExpires, but counts the time
    * since dateTime. An unparseable value becomes now, so the result is 0 minutes.
    */
   public static String getTimeSince(String dateTime, Context context) {
      Date date = parseDateTime(dateTime);
      long elapsed = (new Date()).getTime();
      elapsed -= date.getTime();
      StringBuilder text;
      // For example, 50 hours elapsed gives 2 days and 2 hours.
      if(elapsed > 86400000L) {
         long hours = elapsed % 86400000L / 3600000L;
         if(hours == 0L) {
            text = new StringBuilder();
            text.append(String.valueOf(elapsed / 86400000L));
            text.append(context.getString(2131689741));
            return text.toString();
         } else {
            StringBuilder fullText = new StringBuilder();
            fullText.append(String.valueOf(elapsed / 86400000L));
            fullText.append(context.getString(2131689741));
            fullText.append(" ");
            fullText.append(String.valueOf(hours));
            fullText.append(context.getString(2131689742));
            return fullText.toString();
         }
      } else if(elapsed > 3600000L) {
         String hours = String.valueOf(elapsed / 3600000L);
         long minutes = elapsed % 3600000L / 60000L;
         if(minutes == 0L) {
            text = new StringBuilder();
            text.append(hours);
            text.append(context.getString(2131689742));
            return text.toString();
         } else {
            StringBuilder fullText = new StringBuilder();
            fullText.append(hours);
            fullText.append(context.getString(2131689742));
            fullText.append(" ");
            fullText.append(String.valueOf(minutes));
            fullText.append(context.getString(2131689743));
            return fullText.toString();
         }
      } else if(elapsed <= 3600000L) {
         StringBuilder minutesText = new StringBuilder();
         minutesText.append(String.valueOf(elapsed / 60000L));
         minutesText.append(context.getString(2131689743));
         return minutesText.toString();
      } else {
         return "";
      }
   }

   /**
    * Expects yyyy-MM-dd HH:mm:ss. Any parse failure, including a null value, returns the current
    * time, which makes a bad start date look like one just created.
    */
   public static Date parseDateTime(String value) {
      Date now = new Date();
      try {
         return dateTimeFormat.parse(value);
      } catch (Exception e) {
         return now;
      }
   }

   /**
    * Splits the list into four groups by type and expiry, sorts each group with
    * DistanceComparator, then writes them back into the caller's own list, so that list must be
    * mutable. The returned result wraps that same list along with the start indexes of the active
    * and expired sections.
    */
   public static SortedLocaResult sortLocas(List<Loca> locas) {
      ArrayList<Loca> activeOthers = new ArrayList<>();
      ArrayList<Loca> expiredOthers = new ArrayList<>();
      ArrayList<Loca> activeOwn = new ArrayList<>();
      ArrayList<Loca> expiredOwn = new ArrayList<>();
      Iterator<Loca> iterator = locas.iterator();

      while(iterator.hasNext()) {
         Loca loca = iterator.next();
         // Type value 0 goes into the "own" groups; every other value goes into the "others"
         // groups.
         if(loca.getType().getValue() == 0) {
            if(isLocaExpired(loca.getCreateTime(), loca.getTimeToLive())) {
               expiredOwn.add(loca);
            } else {
               activeOwn.add(loca);
            }
         } else if(isLocaExpired(loca.getCreateTime(), loca.getTimeToLive())) {
            expiredOthers.add(loca);
         } else {
            activeOthers.add(loca);
         }
      }

      // Each group is sorted on its own, so the comparator never moves an item across the
      // active/expired boundary or the own/others boundary.
      Collections.sort(activeOthers, new DistanceComparator());
      Collections.sort(expiredOthers, new DistanceComparator());
      Collections.sort(activeOwn, new DistanceComparator());
      Collections.sort(expiredOwn, new DistanceComparator());
      // The active section always starts at index 0 when anything is active, and -1 marks that
      // there are no active items.
      int activeStart;
      if(!activeOthers.isEmpty()) {
         activeStart = 0;
      } else if(!activeOwn.isEmpty()) {
         activeStart = 0;
      } else {
         activeStart = -1;
      }

      // The expired section begins right after every active item. For example, 3 active others and
      // 2 active own put it at index 5; with no expired items it is -1.
      int expiredStart;
      if(!expiredOthers.isEmpty()) {
         expiredStart = activeOthers.size();
         expiredStart = activeOwn.size() + expiredStart;
      } else {
         if(expiredOwn.isEmpty()) {
            expiredStart = -1;
            // This early return rebuilds the list the same way as the end of the method. Only
            // expiredStart differs, being -1 here.
            locas.clear();
            locas.addAll(activeOthers);
            locas.addAll(activeOwn);
            locas.addAll(expiredOthers);
            locas.addAll(expiredOwn);
            return new SortedLocaResult(locas, activeStart, expiredStart);
         }

         expiredStart = activeOthers.size();
         expiredStart = activeOwn.size() + expiredStart;
      }

      // Final order: active others, active own, expired others, expired own.
      locas.clear();
      locas.addAll(activeOthers);
      locas.addAll(activeOwn);
      locas.addAll(expiredOthers);
      locas.addAll(expiredOwn);
      return new SortedLocaResult(locas, activeStart, expiredStart);
   }

   /**
    * Removes every notification this app has posted, including the chat notifications keyed by
    * thread id.
    */
   public static void cancelAllNotifications(Context context) {
      ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
   }

   public static void cancelNotification(Context context, int notificationId) {
      NotificationManagerCompat.from(context).cancel(notificationId);
   }

   /**
    * Always posts under id 10, so a new call replaces the notification from the previous one
    * instead of adding a second.
    */
   public static void showNotification(Context context, String title, String text) {
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      long when = System.currentTimeMillis();
      Intent intent = new Intent(context, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The extra n_type is 1 here and 0 in showChatNotification, which is how MainActivity can
      // tell the two kinds apart.
      intent.putExtra("n_type", 1);
      // Request code 10 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its
      // extras on each call.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1");
      builder.setSmallIcon(2131230965);
      builder.setContentTitle(title);
      builder.setContentText(text);
      builder.setWhen(when);
      builder.setContentIntent(pendingIntent);
      Notification notification = builder.build();
      int flags = notification.flags;
      // A tap dismisses the notification.
      notification.flags = flags | Notification.FLAG_AUTO_CANCEL;
      // Every default: sound, vibration and lights.
      notification.defaults |= Notification.DEFAULT_ALL;
      // The LED blinks green, on for 1 second and off for 14 seconds.
      notification.ledARGB = Color.GREEN;
      notification.ledOnMS = 1000;
      notification.ledOffMS = 14000;
      // Recomputed from the original flags, so auto-cancel stays set and show-lights is added.
      notification.flags = flags | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

      // A failure in notify is logged as a warning and swallowed, so callers never see it.
      try {
         notificationManager.notify(10, notification);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("makeNotification error: ");
         message.append(e.toString());
         AppLog.warn("Utils->", message.toString());
      }

   }

   /**
    * Uses threadId as both the notification id and the PendingIntent request code. This gives each
    * chat thread one notification that replaces itself, and its own PendingIntent whose extras are
    * refreshed on each call.
    */
   public static void showChatNotification(Context context, String title, String text, boolean cancel, int userType, int threadId, int locaId, int notificationIdToCancel, int myLocaNumber, int watchingNumber) {
      Intent intent = new Intent(context, MainActivity.class);
      intent.putExtra("n_type", 0);
      intent.putExtra("u_type", userType);
      intent.putExtra("thread_id", threadId);
      intent.putExtra("loca_id", locaId);
      intent.putExtra("u_my_loca_number", myLocaNumber);
      intent.putExtra("u_watching_number", watchingNumber);
      // The parent stack from MainActivity's manifest entry is placed under the intent, so Back
      // from the opened screen follows that hierarchy.
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
      stackBuilder.addParentStack(MainActivity.class);
      stackBuilder.addNextIntent(intent);
      PendingIntent pendingIntent = stackBuilder.getPendingIntent(threadId, PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1");
      builder.setSmallIcon(2131230966);
      builder.setContentTitle(title);
      builder.setContentText(text);
      builder.setAutoCancel(true);
      builder.setDefaults(NotificationCompat.DEFAULT_ALL);
      builder.setContentIntent(pendingIntent);
      Notification notification = builder.build();
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      // With cancel set, nothing new is posted. The thread's notification and the one with id 0
      // are removed.
      if(cancel) {
         notificationManager.cancel(threadId);
         cancelNotification(context, 0);
      } else {
         // Updating the same thread does not sound again.
         notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
         notificationManager.notify(threadId, notification);
         // This runs after notify, so passing threadId as notificationIdToCancel would remove the
         // notification just posted.
         cancelNotification(context, notificationIdToCancel);
      }

   }

   /**
    * Writes the bitmap as JPEG at quality 100 into private app storage, overwriting any old
    * file. A failure to close also reports false.
    */
   public static boolean saveBitmapToFile(Bitmap bitmap, String fileName, Context context) {
      FileOutputStream stream = null;
      boolean saved = false;
      try {
         stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
         bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
         saved = true;
      } catch (Exception e) {
         AppLog.info("Utils->", "error writing to file: " + fileName);
      } finally {
         // Runs whether or not opening or compressing threw, so an opened stream is always flushed
         // and closed. When openFileOutput itself fails, stream stays null and there is nothing to
         // close.
         if(stream != null) {
            try {
               stream.flush();
               stream.close();
            } catch (Exception e) {
               AppLog.info("Utils->", "error closing file: " + fileName);
               saved = false;
            }
         }
      }

      return saved;
   }

   /**
    * Computes the expiry the same way as getTimeUntilLocaExpires. An unparseable start counts as
    * now, so it is expired only when durationHours is 0 or less.
    */
   public static boolean isLocaExpired(String startDate, int durationHours) {
      Date start = parseDateTime(startDate);
      Calendar expiry = Calendar.getInstance();
      expiry.setTime(start);
      expiry.add(Calendar.HOUR_OF_DAY, durationHours);
      Date now = new Date();
      // An expiry exactly at the current millisecond already counts as expired.
      return expiry.getTimeInMillis() - now.getTime() <= 0L;
   }

   /**
    * Mirrors getValidLatitude: exactly -160.0 becomes 200.0, and every other longitude passes
    * through unchanged.
    */
   public static double getValidLongitude(LatLng location) {
      double longitude = location.longitude;
      return longitude == -160.0D?200.0D:longitude;
   }

   public static String imageToString(Bitmap bitmap) {
      AppLog.info("Utils->", "imageToString");
      // A null bitmap gives an empty string rather than an exception.
      if(bitmap == null) {
         AppLog.info("Utils->", "imageToString bitmap null");
         return "";
      }

      // PNG encoding at quality 100 is lossless. DEFAULT inserts line breaks into the Base64 output.
      Bitmap copy = Bitmap.createBitmap(bitmap);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      copy.compress(Bitmap.CompressFormat.PNG, 100, stream);
      String encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
      AppLog.info("Utils->", "imageToString: " + encoded);
      return encoded;
   }

   /**
    * This helper and formatDateTime, formatLongDate and formatDateTimeShort all format the current
    * time when passed null.
    */
   public static String formatDate(Date date) {
      Date value = date == null ? new Date() : date;
      return dateFormat.format(value);
   }

   public static Date parseDate(String value) {
      // Stays the current time when neither pattern parses the value.
      Date date = new Date();
      try {
         date = dateFormat.parse(value);
      } catch (Exception e) {
         // Falls back to the dd/MM/yyyy form
         try {
            date = displayDateFormat.parse(value);
         } catch (Exception ignored) {
         }
      }

      return date;
   }

   /**
    * Builds the same PendingIntent as setAlarm and isAlarmSet (request code 10, AlarmReceiver);
    * the matching is what lets cancel find the scheduled alarm.
    */
   public static void disableAlarm(Context context) {
      AppLog.info("Utils->", "disableAlarm");
      ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE))
            .cancel(PendingIntent.getBroadcast(context, 10, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
      // The pending intent itself is cancelled too, or isAlarmSet keeps finding it and the alarm is never set again.
      PendingIntent.getBroadcast(context, 10, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT).cancel();
   }

   /**
    * Names a subfolder of the shared public Pictures directory after a string resource. It only
    * builds the path and does not create the folder.
    */
   public static File getPicturesDirectory(Context context) {
      File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      return new File(picturesDirectory, context.getResources().getString(2131689524));
   }

   public static String formatDateTime(Date date) {
      Date value = date == null ? new Date() : date;
      return dateTimeFormat.format(value);
   }

   /**
    * True only when both coordinates exactly equal 90.0 and -160.0, the same two values the
    * getValid helpers replace.
    */
   public static boolean isUnsetLocation(LatLng location) {
      return location.latitude == 90.0D && location.longitude == -160.0D;
   }

   /**
    * Returns false only for null or a zero-length string. A string holding only whitespace counts
    * as not empty.
    */
   public static boolean isNotEmpty(String value) {
      if(value == null) {
         return false;
      }

      return value.length() > 0;
   }

   public static String formatLongDate(Date date) {
      Date value = date == null ? new Date() : date;
      return longDateFormat.format(value);
   }

   /**
    * FEATURE_CAMERA reports a camera facing away from the screen, so a device with only a front
    * camera returns false.
    */
   public static boolean hasCamera(Context context) {
      return context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
   }

   public static String formatDateTimeShort(Date date) {
      Date value = date == null ? new Date() : date;
      return dateTimeShortFormat.format(value);
   }

   /**
    * Relies on disableAlarm cancelling the PendingIntent itself, since cancelling only the alarm
    * would leave this returning true.
    */
   public static boolean isAlarmSet(Context context) {
      AppLog.info("Utils->", "isAlarmSet");
      // FLAG_NO_CREATE only checks whether the intent exists and never creates one.
      return PendingIntent.getBroadcast(context, 10, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null;
   }

   /**
    * Requires an active network that is both available and connected. With no active network the
    * first test fails and the result is false.
    */
   public static boolean isNetworkAvailable(Context context) {
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable()
            && connectivityManager.getActiveNetworkInfo().isConnected();
   }

   /**
    * Posts an alarm that wakes the device and first fires immediately, then repeats. From API 19
    * on, setRepeating is inexact, so the system may shift deliveries.
    */
   public static void setAlarm(Context context) {
      AppLog.info("Utils->", "seAlarm");
      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      // Cancelling first guarantees that repeated calls leave only one alarm scheduled.
      alarmManager.cancel(PendingIntent.getBroadcast(context, 10, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
      PendingIntent broadcast = PendingIntent.getBroadcast(context, 10, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
      // Repeats every five minutes
      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 300000L, broadcast);
      AppLog.info("Utils->", "ustaiono alarm");
   }
}
