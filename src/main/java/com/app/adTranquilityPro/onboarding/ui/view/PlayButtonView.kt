package com.app.adTranquilityPro.onboarding.ui.view

/**
 * The delay (1500) is longer than the animation itself (1200).
 */
private const val ANIMATION_DELAY = 1500L

private const val ANIMATION_DURATION = 1200L

private const val ALPHA_ANIMATION_DURATION = 200L
