/*
 * Static helpers that parse comma-separated positive integers, find values in int arrays, and
 * count calendar days between two timestamps.
 */
package ads.mediation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class CacheUtils {
    /**
     * Returns the first matching index, or -1 for a null array or no match.
     */
    public static int indexOfInt(int[] arr, int val) {
        if (arr == null) return -1;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == val) return i;
        }
        return -1;
    }

    /**
     * Blank items are skipped, but any non-positive or unparsable item empties the whole result:
     * "3, ,5" gives [3,5] and "3,0" gives []. Null or empty input also gives [].
     */
    public static int[] parseIntList(String raw) {
        if (raw != null && !raw.isEmpty()) {
            String[] parts = raw.split(",");
            List<Integer> list = new ArrayList<>();
            try {
                for (String p : parts) {
                    if (!p.trim().isEmpty()) {
                        int v = Integer.parseInt(p.trim());
                        if (v <= 0) return new int[0];
                        list.add(v);
                    }
                }
            } catch (NumberFormatException e) {
                return new int[0];
            }
            int[] out = new int[list.size()];
            for (int j = 0; j < list.size(); j++) out[j] = list.get(j);
            return out;
        }
        return new int[0];
    }

    /**
     * Expects ascending order. Returns the index of an equal element if the search hits one, else
     * the index just past the last smaller element. For [2,4,6] and 5: mid 1 (value 4) sets
     * insertPos to 1, mid 2 (value 6) narrows right, and 2 is returned.
     */
    public static int findInsertIndex(int[] sorted, int target) {
        if (sorted == null || sorted.length == 0) return 0;
        int left = 0;
        int right = sorted.length - 1;
        int insertPos = -1;

        while (left <= right) {
            int mid = left + (right - left) / 2;
            int midVal = sorted[mid];

            if (midVal == target) {
                return mid;
            } else if (midVal < target) {
                insertPos = mid;
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }
        return insertPos + 1;
    }

    /**
     * Both times are cut to local midnight in the default time zone before subtracting, and
     * rounding absorbs daylight-saving hour shifts. The result is negative when time2 falls on an
     * earlier day.
     */
    public static int daysBetween(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(time1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(time2);

        int year1 = cal1.get(Calendar.YEAR);
        int month1 = cal1.get(Calendar.MONTH);
        int day1 = cal1.get(Calendar.DAY_OF_MONTH);

        int year2 = cal2.get(Calendar.YEAR);
        int month2 = cal2.get(Calendar.MONTH);
        int day2 = cal2.get(Calendar.DAY_OF_MONTH);

        cal1.clear();
        cal1.set(year1, month1, day1);

        cal2.clear();
        cal2.set(year2, month2, day2);

        long diff = cal2.getTimeInMillis() - cal1.getTimeInMillis();
        return (int) Math.round(diff / (24 * 60 * 60 * 1000.0));
    }
}
