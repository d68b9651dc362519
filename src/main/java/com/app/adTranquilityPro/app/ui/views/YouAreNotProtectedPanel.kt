/*
 * Shows a warning card whose body can contain inline icons and a link that opens
 * SettingsMainActivity. Init inflates the layout and fills it with the default warning text.
 * Callers then drive the card through render with a YouAreNotProtectedState: Hidden hides the
 * card, and any other state rebuilds the title and body from the state's string ids.
 */
package com.app.adTranquilityPro.app.ui.views

import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.extensions.VerticalImageSpan
import com.app.adTranquilityPro.app.extensions.dpToPx
import com.app.adTranquilityPro.settingsmain.ui.SettingsMainActivity
import com.google.android.material.card.MaterialCardView

class YouAreNotProtectedPanel @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : MaterialCardView(context, attrs, defStyle) {

    /**
     * The default only hides the card, so a replacement callback must hide the card itself if that
     * is still wanted.
     */
    var onCloseClicked: () -> Unit = { visibility = View.GONE }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_you_are_not_protected, this)
        setCardBackgroundColor(ContextCompat.getColor(context, R.color.error_dialog))
        radius = dpToPx(context, 14f)
        elevation = 35f
        initView()
    }

    fun render(state: YouAreNotProtectedState) {
        // Hidden carries 0 ids, so it must never reach updateText; the visibility check below
        // stops that from happening.
        visibility = if (state is YouAreNotProtectedState.Hidden) View.GONE else View.VISIBLE
        if (visibility == View.VISIBLE) {
            updateText(state.text, state.title)
        }
    }

    /**
     * indexOf finds only the first match, so only the first "@", the first "$" and the first
     * settings word get spans; any repeats stay plain text.
     */
    private fun updateText(@StringRes stringId: Int, @StringRes titleId: Int) {
        val spannableString = SpannableString(resources.getText(stringId))
        val link = resources.getText(R.string.highlighed_warning_word_settings)
        // "@" and "$" in the text are placeholders replaced by the disabled / enabled icons
        var startIndex = spannableString.indexOf("@")
        if (startIndex != -1) {
            val drawableStart = ContextCompat.getDrawable(context, R.drawable.block_disable_no_bg)!!
            // Icons use a fixed 50x50 pixel size, not one scaled to the text.
            drawableStart.setBounds(0, 0, 50, 50)
            val imageSpanStart = VerticalImageSpan(drawableStart)
            spannableString.setSpan(imageSpanStart, startIndex, startIndex + 1, 0)
        }
        startIndex = spannableString.indexOf("$")
        if (startIndex != -1) {
            val drawableStart = ContextCompat.getDrawable(context, R.drawable.block_enable_no_bg)!!
            drawableStart.setBounds(0, 0, 50, 50)
            val imageSpanStart = VerticalImageSpan(drawableStart)
            spannableString.setSpan(imageSpanStart, startIndex, startIndex + 1, 0)
        }
        // If the text lacks the settings word, no link or colour is applied, but the text still
        // shows.
        startIndex = spannableString.indexOf(link.toString())
        if (startIndex != -1) {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onSettingsClicked()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            spannableString.setSpan(clickableSpan, startIndex, startIndex + link.length, 0)
            spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue_dark)),
                startIndex,
                startIndex + link.length,
                0
            )
        }
        // Without LinkMovementMethod the ClickableSpan never receives taps, so onSettingsClicked
        // would not run.
        findViewById<TextView>(R.id.textTextView).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.textTextView).text = spannableString
        findViewById<TextView>(R.id.textTitle).setText(titleId)
    }

    private fun onSettingsClicked() {
        context.startActivity(Intent(context, SettingsMainActivity::class.java))
    }

    private fun initView() {
        findViewById<ImageView>(R.id.closeImageView).setOnClickListener {
            onCloseClicked()
        }
        // Fills the card at construction with the same ids as AllPlansDisabled, so it has content
        // before render is first called.
        updateText(R.string.warning_text, R.string.warning_text_title)
    }

    /**
     * Touches that reach the card itself are never consumed and pass back up to its parents; child
     * views such as the close icon still get their own.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }
}
