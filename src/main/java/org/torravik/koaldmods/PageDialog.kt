/*
 * Shows a dialog that can host an ad view and keeps the next button hidden behind a 3.5 second
 * countdown. When the timer finishes, the counter hides and the button appears. Pressing the
 * button opens PageActivity with the stored mod JSON and closes the dialog.
 */
package org.torravik.koaldmods

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class PageDialog(private val adView: View? = null, mod: Mod? = null) : DialogFragment() {
    init {
        // The mod goes into the arguments, so a dialog that the framework re-creates (rotation,
        // process restore) still opens it. A re-created dialog has no ad view.
        mod?.let { arguments = Bundle().apply { putString(ARG_MOD, it.toString()) } }
    }

    /**
     * Parsed from the arguments on each access. With no argument it parses "{}", which gives the
     * placeholder Mod.
     */
    private val mod get() = Mod.fromJSON(arguments?.getString(ARG_MOD) ?: "{}")

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_page, null, false)

        val adPlace = view.findViewById<ViewGroup>(R.id.adPlace)
        if (adView != null) {
            (adView.parent as ViewGroup).removeView(adView)
            adPlace.addView(adView)
        }

        val button = view.findViewById<Button>(R.id.buttonNext)
        val counterPlace = view.findViewById<View>(R.id.counterPlace)
        val timerTextView = view.findViewById<TextView>(R.id.timerTextView)

        button.setOnClickListener {
            PageActivity.start(requireActivity(), mod.toString())
            dismiss()
        }

        val totalTime: Long = 3500 // 3 секунды и 500 миллисекунд
        val interval: Long = 100
        timer = object : CountDownTimer(totalTime, interval) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds: 3400 ms left shows 4, 2999 shows 3, and 900 shows 1.
                timerTextView.text = (millisUntilFinished / 1000 + 1).toString()
            }

            override fun onFinish() {
                button.visibility = View.VISIBLE
                counterPlace.visibility = View.GONE
                cancel()
            }
        }
        timer?.start()

        return AlertDialog.Builder(requireActivity())
            .setView(view)
            .setCancelable(false)
            .create()
    }

    companion object {
        private const val ARG_MOD = "mod json"

        /**
         * Kept in the companion, so all PageDialog instances share one reference, and each new
         * dialog replaces it.
         */
        private var timer: CountDownTimer? = null
    }
}
