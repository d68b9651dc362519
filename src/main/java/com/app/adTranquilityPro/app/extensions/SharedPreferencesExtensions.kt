package com.app.adTranquilityPro.app.extensions

import android.content.SharedPreferences

/**
 * Runs the edits on a new editor and writes them synchronously. Returns whether the write
 * succeeded.
 */
fun SharedPreferences.commit(edits: SharedPreferences.Editor.() -> Unit): Boolean =
    edit().apply(edits).commit()
