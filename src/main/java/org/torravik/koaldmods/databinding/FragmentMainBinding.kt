/*
 * Inflates fragment_main and resolves the list, the spinner and its label once against the
 * inflated root; the private constructor leaves inflate as the only entry point.
 */
package org.torravik.koaldmods.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.torravik.koaldmods.R

/** View binding for fragment_main, written as the view binding generator would write it. */
class FragmentMainBinding private constructor(val root: View) {
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val progressText: TextView = root.findViewById(R.id.progressText)

    companion object {
        // With attachToParent true, LayoutInflater returns the parent itself, so root is the
        // parent and the lookups search its whole subtree.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentMainBinding(inflater.inflate(R.layout.fragment_main, parent, attachToParent))
    }
}
