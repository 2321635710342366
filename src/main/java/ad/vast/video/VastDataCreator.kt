/*
 * Rebuilds an AdVerification from a parcel by reading fields in a fixed order, which must match
 * the order in which they were written: six strings, a string list, two strings, then an optional
 * map from string keys to string lists. newArray provides the array support that Parcelable
 * expects.
 */
package ad.vast.video

import android.os.Parcel
import android.os.Parcelable

import tech.jalvalor.cracklertbsdk.vast.AdVerification

class VastDataCreator : Parcelable.Creator<AdVerification> {
    @Suppress("UNCHECKED_CAST")
    override fun createFromParcel(parcel: Parcel): AdVerification {
        // A missing string list becomes an empty list.
        return AdVerification(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.createStringArrayList().orEmpty(),
            parcel.readString(),
            parcel.readString(),
            // A zero flag marks an absent map; otherwise the entry count follows
            if (parcel.readInt() == 0) null else {
                val size = parcel.readInt()
                LinkedHashMap<String?, ArrayList<String>?>(size).apply {
                    for (i in 0 until size)
                        // Each entry reads a key and then its list.
                        put(parcel.readString(), parcel.createStringArrayList())
                } as LinkedHashMap<String, ArrayList<String>>
            }
        )
    }

    override fun newArray(size: Int): Array<AdVerification?> {
        return arrayOfNulls(size)
    }
}
