// Stand-in for com.digiapp.notificationmodule.NotificationBuilder (a private module that no registry
// serves). Country names come from java.util.Locale; a country's flag is a plain placeholder, one
// solid colour derived from its code.
package com.digiapp.notificationmodule

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.util.Locale

object NotificationBuilder {

    private const val FLAG_SIZE = 48

    /** The country's name in the default locale for an ISO 3166 code such as "de" or "gb". */
    fun getCountryName(context: Context?, countryCode: String): String =
        Locale("", countryCode.uppercase(Locale.ROOT)).getDisplayCountry(Locale.getDefault())

    /** A square bitmap filled with a colour taken from the code, so each country keeps its own. */
    fun getLocationDrawable(context: Context?, countryCode: String): Drawable {
        val hash = countryCode.lowercase(Locale.ROOT).hashCode()
        val bitmap = Bitmap.createBitmap(FLAG_SIZE, FLAG_SIZE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb((hash shr 16) and 0xFF, (hash shr 8) and 0xFF, hash and 0xFF))
        return BitmapDrawable(context?.resources, bitmap)
    }
}
