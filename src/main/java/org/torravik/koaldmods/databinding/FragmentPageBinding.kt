/*
 * Inflates fragment_page and resolves its seven views once against the inflated root, so callers
 * get typed references without calling findViewById; the private constructor leaves the
 * companion's inflate as the only way to build one.
 */
package org.torravik.koaldmods.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.torravik.koaldmods.R

/** View binding for fragment_page, written as the view binding generator would write it. */
class FragmentPageBinding private constructor(val root: View) {
    val titleTextView: TextView = root.findViewById(R.id.titleTextView)
    val textView: TextView = root.findViewById(R.id.textView)
    val imageView: ImageView = root.findViewById(R.id.imageView)
    val buttonNext: Button = root.findViewById(R.id.buttonNext)
    val stepsTextView: TextView = root.findViewById(R.id.stepsTextView)
    /**
     * The declared type is checked when the binding is built, so the view with this id must be a
     * FrameLayout or construction throws a ClassCastException.
     */
    val counterPlace: FrameLayout = root.findViewById(R.id.counterPlace)
    val timerTextView: TextView = root.findViewById(R.id.timerTextView)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentPageBinding(inflater.inflate(R.layout.fragment_page, parent, attachToParent))
    }
}
