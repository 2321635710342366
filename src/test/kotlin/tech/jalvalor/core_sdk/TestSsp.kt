package tech.jalvalor.core_sdk

import android.content.Context
import callbacks.ImpressionCallback
import java.lang.reflect.Proxy
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * A test-only SSP adapter, found by class name from SspClassNames.list as the SDK finds its
 * network adapters. It reports init when a test calls [reportInitialized]; members a test does
 * not use answer false, 0 or nothing.
 */
class TestSsp : SSP by noAnswers() {
  override fun getName() = NAME
  override fun getAdapterVersion() = "1.2.4.0"
  override fun getSdkVersion() = "1.0"
  override fun isCompatibleWithPublisher() = true
  override fun isInitRequired() = true
  override fun isCachingSupported() = false

  override fun init(context: Context, appKey: String, classPath: String, initDelay: Int, crackleId: String, impressionCallback: ImpressionCallback) {
    initCalls += listOf(appKey, classPath)
    initCallback = impressionCallback
  }

  companion object {
    const val NAME = "99"
    val initCalls = mutableListOf<List<String>>()
    @Volatile var initCallback: ImpressionCallback? = null
    fun reportInitialized() = initCallback!!.invoke()
  }
}

private fun noAnswers() = Proxy.newProxyInstance(SSP::class.java.classLoader, arrayOf(SSP::class.java)) { _, method, _ ->
  when (method.returnType) {
    java.lang.Boolean.TYPE -> false
    Integer.TYPE -> 0
    else -> null
  }
} as SSP
