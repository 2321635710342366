/*
 * Writes the SDK's in-memory state into a MutablePreferences as JSON strings, one key per part,
 * inside a suspending edit block. create and invoke each build a fresh instance that holds the
 * preferences object, and invokeSuspend does all the work in one pass without suspending, then
 * returns Unit. A part that would be empty is removed from the store instead of written, so an
 * older stored value does not outlive its source. dataKey is removed on every run.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.EventRecord
import tech.jalvalor.core_sdk.core.AdCacheWrapper
import tech.jalvalor.core_sdk.core.AdMeta
import tech.jalvalor.core_sdk.core.NetworkInfo
import tech.jalvalor.core_sdk.core.SdkConfigHolder
import tech.jalvalor.core_sdk.core.TrackingEvent
import tech.jalvalor.core_sdk.core.SettingsHolder
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

internal class PreferencesEditor(completion: Continuation<Any?>?) : SuspendLambda(2, completion), (Any?, Any?) -> Any? {
    var preferences: Any? = null

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val y = PreferencesEditor(completion as Continuation<Any?>)
        y.preferences = value
        return y as Continuation<Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val preferences = p1 as MutablePreferences
        val completion = p2 as Continuation<Any?>
        val y = PreferencesEditor(completion)
        y.preferences = preferences
        return y.invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(`result`: Result<Any?>): Any? {
        val mutablePreferences = this.preferences as MutablePreferences
        val json = SdkPreferences.json
        // The user info and the data under sdkDataKey are always written, even when they hold
        // nothing.
        mutablePreferences[SdkPreferences.userInfoKey] = json.encodeToString(AdMeta.serializer(), AdCache.adMeta)
        mutablePreferences[SdkPreferences.sdkDataKey] = json.encodeToString(TrackingEvent.serializer(), AdStats.userData)
        val inHouseData = AdStats.inHouseData
        val inHouseItems = inHouseData.items.backing
        // Items whose counts are both zero are not stored
        val activeItems = ArrayList<NetworkInfo>()
        for (item in inHouseItems) {
            val raw = item
            if (raw.clicks != 0 || raw.impressions != 0) {
                activeItems.add(raw)
            }
        }
        // copy keeps the other fields of inHouseData and swaps in the filtered list, so the shared
        // AdStats object itself is left unchanged.
        val trimmedData = inHouseData.copy(CopyOnWriteListWrapper(CopyOnWriteArrayList(activeItems)))
        // For example, if every item has zero clicks and zero impressions, the list is empty and
        // the key is dropped.
        if (trimmedData.items.backing.isEmpty()) {
            mutablePreferences.remove(SdkPreferences.serverDataKey)
        } else {
            mutablePreferences[SdkPreferences.serverDataKey] = json.encodeToString(SdkConfigHolder.serializer(), trimmedData)
        }
        if (FrequencyCapper.cache.impressions.backing.isEmpty()) {
            mutablePreferences.remove(SdkPreferences.freqCapKey)
        } else {
            mutablePreferences[SdkPreferences.freqCapKey] = json.encodeToString(AdCacheWrapper.serializer(), FrequencyCapper.cache)
        }
        // toList takes a snapshot, so bids added or removed while the loop runs do not affect it.
        val pendingRequests = BidRequester.pendingBids.toList()
        val connectivityEventRecords = ArrayList<EventRecord>()
        for (item in pendingRequests) {
            val outer: AdRequestInfo = item
            // Only cacheable bids whose payload is a String become records; all others are left
            // out of the saved list.
            val bidId = (if (outer.cacheable) {
                (if (outer.payload is String) {
                    EventRecord(outer.sspName, outer.adUnitId, outer.payload as String, outer.price, outer.expiresAt, outer.placementId)
                } else null)
            } else null)
            if (bidId != null) {
                connectivityEventRecords.add(bidId)
            }
        }
        if (connectivityEventRecords.isEmpty()) {
            mutablePreferences.remove(SdkPreferences.inAppBidKey)
        } else {
            val holder = SettingsHolder()
            holder.settings.backing.addAll(connectivityEventRecords)
            mutablePreferences[SdkPreferences.inAppBidKey] = json.encodeToString(SettingsHolder.serializer(), holder)
        }
        // This removal is unconditional and happens after all the writes above.
        mutablePreferences.remove(SdkPreferences.dataKey)
        return Unit
    }
}
