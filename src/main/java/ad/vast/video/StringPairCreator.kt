/*
 * Reads a NamedValue from a Parcel as two strings in order. The first is passed as read, possibly
 * null, and a null second string becomes empty.
 */
package ad.vast.video

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.cracklertbsdk.vast.NamedValue

class StringPairCreator : Parcelable.Creator<NamedValue> {
    override fun createFromParcel(source: Parcel): NamedValue {
        return NamedValue(source.readString(), source.readString().orEmpty())
    }

    override fun newArray(size: Int): Array<NamedValue?> {
        return arrayOfNulls(size)
    }
}
