/*
 * Builds a play button whose text label grows out and collapses again, while the button's left
 * margin shrinks and returns, in a loop until it is cancelled. Construction inflates the layout,
 * reads a margin offset from the styled attributes, measures the label and collapses it to zero,
 * then builds four forward and four reverse value animators. These write the label's height, width
 * and alpha and the button's left margin on every frame. startAnimation links each forward
 * animator to its reverse through end listeners so that they ping-pong, then starts the forward
 * ones. cancelAnimation breaks those links and shows the label at full size again.
 */
package com.app.adTranquilityPro.onboarding.ui.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.app.adTranquilityPro.R
import com.google.android.material.textview.MaterialTextView

private const val ANIMATION_DELAY = 1500L

private const val ANIMATION_DURATION = 1200L

private const val ALPHA_ANIMATION_DURATION = 200L

class PlayButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    /**
     * Left margin in whole dp, read from the attributes. It stays null until initAttributes runs,
     * and the margin animators unwrap it with !!.
     */
    private var offset: Int? = null

    /**
     * Forward animators: label size from 0 to its measured size, margin from offset to 0, and
     * alpha from 0 to 1.
     */
    private var animHeight: ValueAnimator? = null
    private var animWidth: ValueAnimator? = null
    private var animMargin: ValueAnimator? = null
    private var animAlpha: ValueAnimator? = null

    /**
     * Reverse animators run the same properties back the other way; each is started only by its
     * forward partner's end listener.
     */
    private var animHeightReverse: ValueAnimator? = null
    private var animWidthReverse: ValueAnimator? = null
    private var animMarginReverse: ValueAnimator? = null
    private var animAlphaReverse: ValueAnimator? = null

    /**
     * Holds only the first forward launch; every later cycle is restarted by listeners on the
     * individual animators.
     */
    private var animatorSet: AnimatorSet? = null

    /**
     * The order is required: inflation must come first so findViewById can find the label, and
     * initAttributes must set offset before initAnimations reads it.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_play_button, this)
        initAttributes(attrs, defStyle)
        initAnimations()
    }

    /**
     * Measures the label, keeps its measured height and width as the targets of the grow
     * animators, then sets the label's layout size to 0 so it starts hidden; the size has to be
     * read before it is zeroed.
     */
    private fun getMeasureHeightAndWidth(): Pair<Int, Int> {
        findViewById<MaterialTextView>(R.id.playButtonText).measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val textHeight = findViewById<MaterialTextView>(R.id.playButtonText).measuredHeight
        val textWidth = findViewById<MaterialTextView>(R.id.playButtonText).measuredWidth
        findViewById<MaterialTextView>(R.id.playButtonText).layoutParams.height = 0
        findViewById<MaterialTextView>(R.id.playButtonText).layoutParams.width = 0

        return textHeight to textWidth
    }

    private fun initAttributes(attrs: AttributeSet?, defStyle: Int) {
        val a = context.obtainStyledAttributes(
                attrs, R.styleable.PlayButtonView, defStyle, 0
        )

        // Reads the first styleable dimension in pixels (default 0) and divides it by density,
        // truncating to whole dp. For example, 48 px at density 3 gives 16, and 50 px at density
        // 2.625 gives 19.04, which becomes 19.
        offset = (a.getDimensionPixelSize(
                0, 0
        )).toFloat().div(resources.displayMetrics.density).toInt()

        val buttonParams = findViewById<LinearLayout>(R.id.playButtonLayout).layoutParams as MarginLayoutParams
        // Converts the dp value back to pixels for the starting margin: 19 dp at density 2.625
        // gives 49.875, which becomes 49 px, so the round trip can lose a pixel.
        buttonParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offset?.toFloat() ?: 0f, resources.displayMetrics).toInt()

        // Recycled only after the last read from the typed array.
        a.recycle()
    }
    private fun initAnimations() {

        val textSizes = getMeasureHeightAndWidth()
        val textHeight = textSizes.first
        val textWidth = textSizes.second
        val animationDuration = 1200L
        val animationAlphaDuration = 200L
        val animationStartDelay = 1500L

        // Sets only the height and requests no layout itself; the requestLayout in the width
        // listener applies it, because that animator runs with the same delay, duration and
        // interpolator.
        animHeight = ValueAnimator.ofInt(0, textHeight).apply {
            duration = animationDuration
            startDelay = animationStartDelay
            interpolator = LinearOutSlowInInterpolator()
            addUpdateListener {
                findViewById<MaterialTextView>(R.id.playButtonText).layoutParams.height = it.animatedValue as Int
            }
        }

        animWidth = ValueAnimator.ofInt(0, textWidth).apply {
            duration = animationDuration
            startDelay = animationStartDelay
            interpolator = LinearOutSlowInInterpolator()
            addUpdateListener {
                findViewById<MaterialTextView>(R.id.playButtonText).layoutParams.width = it.animatedValue as Int
                findViewById<MaterialTextView>(R.id.playButtonText).requestLayout()
            }
        }

        // Animates in dp and converts to pixels on every frame, so the margin reaches 0 just as
        // the label reaches full width.
        animMargin = ValueAnimator.ofInt(offset!!, 0).apply {
            duration = animationDuration
            startDelay = animationStartDelay
            interpolator = LinearOutSlowInInterpolator()
            addUpdateListener {
                (findViewById<LinearLayout>(R.id.playButtonLayout).layoutParams as MarginLayoutParams).leftMargin =
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (it.animatedValue as Int).toFloat(), resources.displayMetrics).toInt()
            }
        }

        // Has no start delay, so it fades the label in as soon as the width animator has finished
        // growing.
        animAlpha = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = animationAlphaDuration
            addUpdateListener {
                findViewById<MaterialTextView>(R.id.playButtonText).alpha = it.animatedValue as Float
            }
        }

        animHeightReverse = ValueAnimator.ofInt(textHeight, 0).apply {
            duration = animationDuration
            startDelay = animationStartDelay
            interpolator = LinearOutSlowInInterpolator()
            addUpdateListener {
                findViewById<MaterialTextView>(R.id.playButtonText).layoutParams.height = it.animatedValue as Int
            }
        }

        animWidthReverse = ValueAnimator.ofInt(textWidth, 0).apply {
            duration = animationDuration
            startDelay = animationStartDelay
            interpolator = LinearOutSlowInInterpolator()
            addUpdateListener {
                findViewById<MaterialTextView>(R.id.playButtonText).layoutParams.width = it.animatedValue as Int
                findViewById<MaterialTextView>(R.id.playButtonText).requestLayout()
            }
        }

        animMarginReverse = ValueAnimator.ofInt(0, offset!!).apply {
            duration = animationDuration
            startDelay = animationStartDelay
            interpolator = LinearOutSlowInInterpolator()
            addUpdateListener {
                (findViewById<LinearLayout>(R.id.playButtonLayout).layoutParams as MarginLayoutParams).leftMargin =
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (it.animatedValue as Int).toFloat(), resources.displayMetrics).toInt()
            }
        }

        // Timeline of one cycle: the label grows from 1500 to 2700 ms, fades in from 2700 to 2900
        // ms, and this fade-out starts after 1100 ms, running from 4000 to 4200 ms. The collapse
        // then starts at 4200 ms, so the text is hidden before it shrinks.
        animAlphaReverse = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = animationAlphaDuration
            startDelay = animationStartDelay.minus(400)
            addUpdateListener {
                findViewById<MaterialTextView>(R.id.playButtonText).alpha = it.animatedValue as Float
            }
        }
    }

     /**
      * Each call adds one more listener to every animator, and cancelAnimation removes all of
      * them. Height, width and margin each loop forward→reverse→forward, and every forward width
      * pass also starts the alpha fade.
      */
     fun startAnimation() {
        animHeight?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                animHeightReverse?.start()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        animHeightReverse?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                animHeight?.start()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        animWidth?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // The fade-in starts at once, while the reverse width animator waits its own 1500
                // ms delay before collapsing.
                animAlpha?.start()
                animWidthReverse?.start()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        animWidthReverse?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                animWidth?.start()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        animMargin?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                animMarginReverse?.start()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        animMarginReverse?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                animMargin?.start()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        animAlpha?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                animAlphaReverse?.start()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        // Starts width, height and margin together. Each waits its own 1500 ms delay, so visible
        // growth begins 1.5 s after the call.
        animatorSet = AnimatorSet().apply {
            playTogether(animWidth, animHeight, animMargin)
        }
        animatorSet?.start()
    }

     fun cancelAnimation() {
        // Listeners are removed before each cancel because cancel reports onAnimationEnd, which
        // would otherwise start the partner animator again.
        animHeight?.removeAllListeners()
        animHeight?.cancel()
        animWidth?.removeAllListeners()
        animWidth?.cancel()
        animMargin?.removeAllListeners()
        animMargin?.cancel()
        animAlpha?.removeAllListeners()
        animAlpha?.cancel()

        animHeightReverse?.removeAllListeners()
        animHeightReverse?.cancel()
        animWidthReverse?.removeAllListeners()
        animWidthReverse?.cancel()
        animMarginReverse?.removeAllListeners()
        animMarginReverse?.cancel()
        animAlphaReverse?.removeAllListeners()
        animAlphaReverse?.cancel()

        // Puts the label back to wrap-content size and full opacity, so it is shown complete when
        // the loop stops.
        findViewById<MaterialTextView>(R.id.playButtonText).apply {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            alpha = 1f
        }
        requestLayout()
    }
}
