/*
 * Rebuilds a VastAd from a Parcel by reading its fields in a fixed order, so the reads must match
 * the order the writer used exactly. Nested records are delegated to each type's CREATOR. Lists
 * are written as an int count followed by that many entries. The optional ad group and media files
 * are each preceded by an int flag, where 0 means null.
 */
package ad.vast.video

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.cracklertbsdk.vast.AdEventTracker
import tech.jalvalor.cracklertbsdk.vast.AdGroup
import tech.jalvalor.cracklertbsdk.vast.AdVerification
import tech.jalvalor.cracklertbsdk.vast.MediaFile
import tech.jalvalor.cracklertbsdk.vast.NamedValue
import tech.jalvalor.cracklertbsdk.vast.VastAd

class AdDataCreator : Parcelable.Creator<VastAd> {
    override fun createFromParcel(source: Parcel): VastAd {
        val id = source.readString()
        val title = source.readString()
        val version = source.readString()
        val description = source.readString()
        // A count of 0 gives an empty list, while a negative count makes the ArrayList constructor
        // throw before any entry is read.
        val extensionsCount = source.readInt()
        val extensions = ArrayList<NamedValue>(extensionsCount)
        for (index in 0 until extensionsCount) {
            extensions.add(NamedValue.CREATOR.createFromParcel(source))
        }
        val errorBeacons = source.createStringArrayList()
        // Flag 0 means null and reads nothing more for the group; any other value means a full
        // AdGroup record follows.
        val adGroup = if (source.readInt() == 0) null else AdGroup.CREATOR.createFromParcel(source)
        val trackerCount = source.readInt()
        val trackers = ArrayList<AdEventTracker>(trackerCount)
        for (index in 0 until trackerCount) {
            trackers.add(AdEventTracker.CREATOR.createFromParcel(source))
        }
        val verificationCount = source.readInt()
        val verifications = ArrayList<AdVerification>(verificationCount)
        for (index in 0 until verificationCount) {
            verifications.add(AdVerification.CREATOR.createFromParcel(source))
        }
        val comment = source.readString()
        val impressions = source.createStringArrayList()
        // Media files use a flag and then a count. Flag 1 with count 2 reads two MediaFile
        // records; flag 0 returns null without reading a count.
        val mediaFiles =
            if (source.readInt() == 0) null else {
                val mediaCount = source.readInt()
                val medias = ArrayList<MediaFile>(mediaCount)
                for (index in 0 until mediaCount) {
                    medias.add(MediaFile.CREATOR.createFromParcel(source))
                }
                medias
            }
        // Only impressions are normalised, with null becoming an empty list; the other strings and
        // errorBeacons are passed as read, possibly null.
        return VastAd(
            id,
            title,
            version,
            description,
            extensions,
            errorBeacons,
            adGroup,
            trackers,
            verifications,
            comment,
            impressions.orEmpty(),
            mediaFiles
        )
    }

    override fun newArray(size: Int): Array<VastAd?> {
        return arrayOfNulls(size)
    }
}
