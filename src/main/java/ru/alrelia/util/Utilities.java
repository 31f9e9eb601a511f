/*
 * Stateless helpers for the player and UI: formatting play times and byte counts, converting
 * between a progress percentage and milliseconds, converting between dp and px, summing view
 * offsets up to the content view, reading free storage, checking the platform level and remapping
 * seek bar positions. Each method works only on its arguments or on platform state it queries.
 */
package ru.alrelia.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.TypedValue;
import android.view.View;

import java.text.DecimalFormat;

public class Utilities {

    public static String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";
        // Example: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, shown as "1:2:05". Minutes
        // are not padded and hours appear only when above 0, so 65,000 ms gives "1:05".
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        if (hours > 0) {
            finalTimerString = hours + ":";
        }
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }
        finalTimerString = finalTimerString + minutes + ":" + secondsString;
        return finalTimerString;
    }


    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        Double percentage = (double) 0;

        // Both durations are cut to whole seconds first: 90,500 of 181,000 ms gives 90/181, about
        // 49.7, returned as 49. A total under 1,000 ms makes the divisor 0, which gives NaN,
        // returned as 0, or infinity, returned as Integer.MAX_VALUE.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        percentage = (((double) currentSeconds / totalSeconds) * 100);

        return percentage.intValue();
    }

    public static int progressToTimer(int progress, int totalDuration) {
        int currentDuration;
        // Inverse of getProgressPercentage at whole-second precision. Progress 50 of 181,500 ms
        // uses 181 s, gives 90.5 and then 90, and returns 90,000.
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);
        return currentDuration * 1000;
    }

    public static long freeMemory() {
        StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        // Both factors are widened to long before multiplying, so the product does not overflow
        // int.
        long availableSpace = (long) stat.getAvailableBlocks()
                * (long) stat.getBlockSize();
        return availableSpace;
    }

    public static String floatForm(double value) {
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(value);
    }

    public static String bytesToHuman(long size) {
        long Kb = 1024 * 1;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        // Each unit is 1024 times the one before, so 1,536 gives "1.5 Kb". floatForm keeps at most
        // two decimals with the default locale's separator, and negative sizes fall into the byte
        // case.
        if (size < Kb) return floatForm(size) + " byte";
        if (size >= Kb && size < Mb) return floatForm((double) size / Kb) + " Kb";
        if (size >= Mb && size < Gb) return floatForm((double) size / Mb) + " Mb";
        if (size >= Gb && size < Tb) return floatForm((double) size / Gb) + " Gb";
        if (size >= Tb && size < Pb) return floatForm((double) size / Tb) + " Tb";
        if (size >= Pb && size < Eb) return floatForm((double) size / Pb) + " Pb";
        if (size >= Eb) return floatForm((double) size / Eb) + " Eb";
        return "???";

    }

    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Truncates rather than rounds: 10.5 dp at density 1.5 is 15.75 px, returned as 15.
     */
    public static final int dpToPx(float dp, Resources resources) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                resources.getDisplayMetrics());
        return (int) px;
    }

    /**
     * Adds each ancestor's top offset, up to and including the view with id android.R.id.content.
     * The view must sit inside that content view, because the walk casts every parent to View.
     */
    public static int getRelativeTop(View myView) {
        if (myView.getId() == android.R.id.content)
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    public static int getRelativeLeft(View myView) {
        if (myView.getId() == android.R.id.content)
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * Integer division truncates, so 119,999 ms gives 1.
     */
    public static int millsToMinutes(int mills) {
        return mills / (1000 * 60);
    }

    public static int bytesToMb(int bytes) {
        return bytes / (1024 * 1024);
    }

    public static boolean isLollipop(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isJellyBeanMR1(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Swaps 0 and 1 and keeps 2, and any other index becomes 2. fromSeekBarIndex uses the same
     * table, so for 0 to 2 each method undoes the other.
     */
    public static int toSeekBarIndex(int index) {
        switch (index) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 2;
            default:
                return 2;
        }
    }

    public static int fromSeekBarIndex(int index) {
        switch (index) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 2;
            default:
                return 2;
        }
    }

}
