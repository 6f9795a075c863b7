/*
 * Inflates fragment_bill and resolves its six views once against the inflated root, giving callers
 * typed references; with a private constructor, the companion's inflate is the only way to build
 * one.
 */
package org.torravik.koaldmods.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.torravik.koaldmods.R

/** View binding for fragment_bill, written as the view binding generator would write it. */
class FragmentBillBinding private constructor(val root: View) {
    /**
     * Each lookup runs at construction, so an id missing from the layout gives null and fails this
     * non-null property at once.
     */
    val titleTextView: TextView = root.findViewById(R.id.titleTextView)
    val messageView: TextView = root.findViewById(R.id.messageView)
    val textViewAll: TextView = root.findViewById(R.id.textViewAll)
    val textViewSub: TextView = root.findViewById(R.id.textViewSub)
    val buttonSubscribe: Button = root.findViewById(R.id.buttonSubscribe)
    val buttonDecline: Button = root.findViewById(R.id.buttonDecline)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentBillBinding(inflater.inflate(R.layout.fragment_bill, parent, attachToParent))
    }
}
