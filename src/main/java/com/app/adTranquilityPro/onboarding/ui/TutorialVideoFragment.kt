package com.app.adTranquilityPro.onboarding.ui

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.fragment.app.DialogFragment
import com.app.adTranquilityPro.R

/**
 * Dialog that plays the tutorial video from the app's raw resources and closes when it ends.
 */
class TutorialVideoFragment : DialogFragment() {

    private var onDismissListener: (() -> Unit)? = null

    /**
     * Runs each time the dialog closes: at the end of the video, on Back or on a tap outside.
     */
    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tutorial_video, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val videoView = view.findViewById<VideoView>(R.id.tutorialVideoView)
        videoView.setVideoURI(Uri.parse("android.resource://${requireContext().packageName}/${R.raw.tutorial_video}"))
        videoView.setOnCompletionListener { dismiss() }
        videoView.start()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
    }

    companion object {
        fun getInstance(): TutorialVideoFragment = TutorialVideoFragment()
    }
}
