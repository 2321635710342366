package tech.jalvalor.s14

import android.content.Context
import android.widget.FrameLayout

/**
 * A plain placeholder that takes the place of a video MediaView moved into a native ad view, so
 * the template keeps its layout; it is no MediaView or ImageView, so it is never registered as one.
 */
class ChildMediaView(context: Context) : FrameLayout(context)
