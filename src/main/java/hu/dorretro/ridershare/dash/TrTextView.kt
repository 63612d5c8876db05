package hu.dorretro.ridershare.dash

import android.content.Context
import android.widget.TextView
import hu.dorretro.ridershare.tr

/** A TextView whose text goes through the app's translation. */
class TrTextView(context: Context) : TextView(context) {
    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text?.let { tr(it.toString()) }, type)
    }
}
