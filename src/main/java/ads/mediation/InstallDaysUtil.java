/*
 * Computes how many local calendar days have passed since the app was first installed, using the
 * package manager's first-install timestamp. Both the install time and the current time are cut to
 * local midnight by clearTimeOfDay before subtracting, so the count goes up at each local midnight
 * rather than every 24 hours. A null context or a package lookup failure is logged and reported,
 * and the method returns 0.
 */
package ads.mediation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.ads.events.AdEventReporter;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * 앱이 설치된 날부터 오늘까지 지났는지를 체크
 */
public abstract class InstallDaysUtil {

  /**
   * 앱이 설치되고 지나간 날짜 리턴 (0:설치하자마자, 1, 2, 3, ...)
   */
  public static int getNaturalInstallDays(Context context) {
    int installDays = 0;

    try {
      if (context == null) {
        AdLog.w("DynamicConfigManager context is null");
        String errorMessage = "getNaturalInstallDays : " + "DynamicConfigManager context is null";
        AdEventReporter.reportInstallDayError(errorMessage);
        return installDays;
      }

      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

      long firstInstallTime = packageInfo.firstInstallTime;
      long currentTime = System.currentTimeMillis();

      Calendar installCalendar = Calendar.getInstance();
      installCalendar.setTimeInMillis(firstInstallTime);

      Calendar currentCalendar = Calendar.getInstance();
      currentCalendar.setTimeInMillis(currentTime);

      // Cutting both to midnight makes an install at 23:50 and a check at 00:10 the next day count
      // as 1 day, not 0.
      clearTimeOfDay(installCalendar);
      clearTimeOfDay(currentCalendar);

      long timeDiff = currentCalendar.getTimeInMillis() - installCalendar.getTimeInMillis();
      // Rounding absorbs days that are 23 or 25 hours long across daylight-saving shifts: for
      // example, 47 hours / 24 = 1.96 rounds to 2.
      int daysSinceInstall = (int) Math.round((double) timeDiff / TimeUnit.DAYS.toMillis(1));

      AdLog.d2("Install Days " + daysSinceInstall);
      // Clamped so a device clock set before the install time yields 0, not a negative count.
      return Math.max(0, daysSinceInstall);
    } catch (PackageManager.NameNotFoundException e) {
      AdLog.d2("Install Days Error : " + e.getMessage());
      String errorMessage = "getNaturalInstallDays : " + e.getMessage();
      AdEventReporter.reportInstallDayError(errorMessage);
    }

    return installDays;
  }

  /**
   * Mutates the given calendar in place and keeps its date and time zone.
   */
  public static void clearTimeOfDay(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
  }
}
