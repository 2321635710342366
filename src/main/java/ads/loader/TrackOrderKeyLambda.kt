/*
 * Gives an ad extension its type's index in the shared ordering map, and unknown types get
 * Int.MAX_VALUE.
 */
package ads.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.AdExtension

private class TrackOrderKeyLambda(
    private val ordering: Ref.ObjectRef<Map<String, Int>>
) : Function1<AdExtension, Int> {
    override fun invoke(extension: AdExtension): Int {
        return ordering.element[extension.type] ?: Int.MAX_VALUE
    }
}
