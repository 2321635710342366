package tech.jalvalor.core_sdk.network

import androidx.annotation.Keep
import dg.RequestBlock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApiClient {
    @Keep
    suspend fun request(
        fullUrl: String,
        method: String,
        headers: Map<String, String>? = null,
        queryParams: Map<String, String>? = null,
        body: Any? = null,
    ): Any? {
        return withContext(Dispatchers.IO) {
            // Runs the request on the IO pool; RequestBlock takes queryParams before headers,
            // unlike this signature.
            RequestBlock(
                fullUrl,
                method,
                queryParams,
                headers,
                body
            )
        }
    }
}
