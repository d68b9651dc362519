/*
 * Function that logs any Throwable it gets as an error through Timber.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import timber.log.Timber

internal val goToPlanErrorLogger: (Throwable) -> Unit = { Timber.e(it) }
