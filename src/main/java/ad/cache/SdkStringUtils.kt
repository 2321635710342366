/*
 * Small string helpers: building a query string, splitting a string into a 16-character key and a
 * remainder, a UTC day-window check for dd-MM-yyyy dates, and pulling a parameter out of a JSON
 * adapter report. The last two report any throwable to ErrorReporter and return false or null
 * instead of throwing.
 */
package ad.cache

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal object SdkStringUtils {
    /**
     * Appends the entries of a non-null, non-empty query parameter map to the URL of an endpoint
     */
    fun appendQueryParams(url: String, queryParams: Map<String, String?>?): String {
        return if ((queryParams == null) || queryParams.isEmpty()) url else {
            val serializedQueryParams = ArrayList<String>(queryParams.size)
            for (entry in queryParams) {
                val key = entry.key
                // Entries with null values are dropped; for a map of "a" to "x y" and "b" to null,
                // the result is url?a=x+y, since URLEncoder turns a space into +.
                val value = entry.value ?: continue
                serializedQueryParams.add(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"))
            }
            "$url?${serializedQueryParams.joinToString("&")}"
        }
    }

    /**
     * A string under 16 chars gives two empty strings. With 35 chars or more, the key is chars 19
     * to 34 and the rest keeps everything else; for lengths in between, the key is the first 16
     * chars.
     */
    fun splitKeyAndIv(itemWithKeyAndIV: String): Pair<String, String> {
        if (itemWithKeyAndIV.length < 16) return Pair("", "")
        if (itemWithKeyAndIV.length >= 16 + 3 + 16) {
            val key = itemWithKeyAndIV.subSequence(16 + 3, 16 + 3 + 16).toString()
            return Pair(key, itemWithKeyAndIV.removeRange(16 + 3, 16 + 3 + 16))
        }
        return Pair(itemWithKeyAndIV.take(16), itemWithKeyAndIV.drop(16))
    }

    fun isDateWithinDays(days: Int, dateStr: String): Boolean {
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            val date = dateFormat.parse(dateStr)
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // Now minus days keeps the current time of day, while the parsed date is midnight UTC,
            // so with days = 1 today's date passes and yesterday's date fails.
            calendar.add(Calendar.DAY_OF_YEAR, -days)
            val daysAgo = calendar.time

            date?.after(daysAgo) == true
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "IS_DATE_WITHIN_N_DAYS_EXCEPTION"
            )
            false
        }
    }

    /**
     * Returns the parameter of the first adapter entry that passes both checks; a missing array,
     * no matching entry or an empty parameter each give null.
     */
    fun extractGamParameter(jsonString: String): String? {
        return try {
            // Parse JSON string
            val jsonObject = JSONObject(jsonString)

            // Get "Adapter Responses" array
            val adapterResponses = jsonObject.optJSONArray("Adapter Responses") ?: return null

            // Find desired adapter
            val adapterResponse = (0 until adapterResponses.length())
                .mapNotNull { adapterResponses.optJSONObject(it) }
                .find { adapter ->
                    val adapterSourceName = adapter.optString("Ad Source Name")
                    val credentials = adapter.optJSONObject("Credentials")

                    // Check both conditions:
                    // 1. Ad Source Name is the SDK's own ad source
                    // 2. Credentials class_name is "abc"
                    adapterSourceName == "Crackle" && credentials?.optString("class_name") == "abc"
                } ?: return null

            // Get Credentials object
            val credentials = adapterResponse.optJSONObject("Credentials") ?: return null

            // Extract and return the "parameter" value
            credentials.optString("parameter").takeIf { it.isNotEmpty() }
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "GET_PARAMS_VALUE_FROM_GAM_EXCEPTION"
            )
            null
        }
    }
}
