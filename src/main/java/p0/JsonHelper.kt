package p0

import org.json.JSONException
import org.json.JSONObject

object JsonHelper {
    /**
     * Puts a Bundle value into the JSON object: numbers, strings and booleans as they are, arrays
     * and collections as JSON arrays, anything else as its string. A value JSON refuses (such as
     * NaN) is left out.
     */
    @JvmStatic
    fun putValue(json: JSONObject, key: String, value: Any?) {
        try {
            json.put(key, JSONObject.wrap(value) ?: value.toString())
        } catch (e: JSONException) {
            // left out
        }
    }
}
