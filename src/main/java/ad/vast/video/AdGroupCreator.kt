/*
 * Rebuilds an AdGroup from a Parcel: an id, then a counted list of AdExtension records, then an
 * int sequence, then a counted series of beacon-name and string-list pairs. The reads must follow
 * the writer's order.
 */
package ad.vast.video

import android.os.Parcel
import android.os.Parcelable
import java.util.LinkedHashMap
import tech.jalvalor.cracklertbsdk.vast.AdExtension
import tech.jalvalor.cracklertbsdk.vast.AdGroup

class AdGroupCreator : Parcelable.Creator<AdGroup> {
    override fun createFromParcel(source: Parcel): AdGroup {
        val id = source.readString()
        val extensionsCount = source.readInt()
        val extensions = ArrayList<AdExtension>(extensionsCount)
        for (index in 0 until extensionsCount) {
            extensions.add(AdExtension.CREATOR.createFromParcel(source))
        }
        val sequence = source.readInt()
        val errorBeacons = source.readInt()
        // The LinkedHashMap keeps the parcel's order, and a repeated name overwrites the earlier
        // list.
        val errorBeaconsMap = LinkedHashMap<String?, ArrayList<String>?>(errorBeacons)
        for (index in 0 until errorBeacons) {
            val beaconName = source.readString()
            val beaconList = source.createStringArrayList()
            errorBeaconsMap[beaconName] = beaconList
        }
        // The int sequence is widened to Double. Null names and lists become empty, so a null name
        // and an empty name end up as one key, and the later one wins.
        return AdGroup(id, extensions, sequence.toDouble(), errorBeaconsMap.entries.associate { (name, list) -> name.orEmpty() to list.orEmpty() })
    }

    override fun newArray(size: Int): Array<AdGroup?> {
        return arrayOfNulls(size)
    }
}
