package tech.jalvalor.core_sdk.network

import android.content.Context
import androidx.annotation.Keep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ApiClient {
    private val client = OkHttpClient()

    /**
     * The setting that points the SDK at another server: when set (for example to a loopback
     * server's "http://127.0.0.1:PORT"), each request goes to its scheme, host and port, with the
     * path and query of the URL the caller names.
     */
    @Volatile
    var baseUrl: String? = null

    /**
     * The key of the server's encrypted answers (AdCache.fetchApiResponse), as text whose UTF-8
     * bytes are the AES key. A run or test sets it; unset, the answers read as empty.
     */
    @Volatile
    var configKey: String? = null

    /**
     * Asks the SDK's API for this app's config key (what SdkPreferences.fetchAndSaveApiData
     * takes), by the app's package and the country code.
     */
    suspend fun getApi(context: Context, countryCode: String): DataState<String> =
        request(
            "https://api.adsdk.example/user-module/getApi",
            "GET",
            mapOf("Accept" to "application/json", "Connection" to "close", "requestId" to "sdk_request"),
            mapOf("packageName" to context.packageName, "countryCode" to countryCode),
        )

    /**
     * Sends one request on the IO pool. The body is sent as its text (a JSONObject or JSONArray
     * as JSON) with the Content-Type header given. The answer's text comes back as data on a 2xx
     * status, else the status or the failure as error.
     */
    @Keep
    suspend fun request(
        fullUrl: String,
        method: String,
        headers: Map<String, String>? = null,
        queryParams: Map<String, String>? = null,
        body: Any? = null,
    ): DataState<String> {
        return withContext(Dispatchers.IO) {
            try {
                val url = fullUrl.toHttpUrl().newBuilder().apply {
                    baseUrl?.toHttpUrl()?.let { scheme(it.scheme).host(it.host).port(it.port) }
                    queryParams?.forEach { (name, value) -> addQueryParameter(name, value) }
                }.build()
                val requestBody = body?.toString()
                    ?.toRequestBody(headers?.get("Content-Type")?.toMediaTypeOrNull())
                val request = Request.Builder().url(url).apply {
                    headers?.forEach { (name, value) -> header(name, value) }
                }.method(method, requestBody).build()
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string()
                    if (response.isSuccessful) DataState(data = text)
                    else DataState(error = "HTTP " + response.code + ": " + text)
                }
            } catch (e: Exception) {
                DataState(error = e.toString())
            }
        }
    }
}
