/*
 * Singleton ImpressionCallback whose invoke does nothing; fits wherever a callback is required.
 */
package app.ads

import callbacks.ImpressionCallback

object EmptyAction4 : ImpressionCallback {
    override fun invoke() {
    }
}
