package tech.jalvalor.core_sdk.network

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
