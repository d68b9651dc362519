/*
 * Models one plan's state as seven subclasses that share isPaused and dueDate, with helpers for
 * whether the plan gives features and for a display title. Gson uses the adapter in both
 * directions. write stores the subclass's simple name under "type", and read maps that name back
 * to a subclass. Renaming a subclass therefore makes earlier stored values read back as Inactive.
 */
package com.app.adTranquilityPro.subscriptions.domain

import android.content.Context
import com.app.adTranquilityPro.R
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.util.Date

/**
 * The state of one plan (spam shield or privacy shield) as the backend reports it. dueDate is the
 * next bill or resume date, null when there is none. Stored as JSON through [SubscriptionStatusAdapter].
 */
@JsonAdapter(SubscriptionStatusAdapter::class)
sealed class SubscriptionStatus(val isPaused: Boolean, val dueDate: Date?) {

    class Trial(isPaused: Boolean, dueDate: Date?) : SubscriptionStatus(isPaused, dueDate)
    class Active(isPaused: Boolean, dueDate: Date?) : SubscriptionStatus(isPaused, dueDate)
    class PastDue(isPaused: Boolean, dueDate: Date?) : SubscriptionStatus(isPaused, dueDate)
    class Exceeded(isPaused: Boolean, dueDate: Date?) : SubscriptionStatus(isPaused, dueDate)
    class Cancelled(isPaused: Boolean, dueDate: Date?) : SubscriptionStatus(isPaused, dueDate)
    class Inactive(isPaused: Boolean, dueDate: Date?) : SubscriptionStatus(isPaused, dueDate)
    /**
     * isPaused is a flag apart from the subclass. SubscriptionConverter sets it true only for
     * Paused, but the adapter restores whatever flag was stored with any subclass.
     */
    class Paused(isPaused: Boolean, dueDate: Date?) : SubscriptionStatus(isPaused, dueDate)

    /** A trial, a paid plan and a plan whose payment is late all give the plan's features. */
    fun isActive(): Boolean = this is Trial || this is Active || this is PastDue

    fun isExceeded(): Boolean = this is Exceeded

    fun isCancelled(): Boolean = this is Cancelled

    /**
     * Returns the localized string, not a resource id. The when is an expression over a sealed
     * class, so adding a subclass fails to compile until it gets a title here.
     */
    fun getTitleRes(context: Context): String = context.getString(
        when (this) {
            is Trial -> R.string.subscription_status_trial
            is Active -> R.string.subscription_status_active
            is PastDue -> R.string.subscription_status_past_due
            is Exceeded -> R.string.subscription_status_exceeded
            is Cancelled -> R.string.subscription_status_cancelled
            is Inactive -> R.string.subscription_status_inactive
            is Paused -> R.string.subscription_status_paused
        }
    )
}

/**
 * Writes a status as {"type": ..., "isPaused": ..., "dueDate": millis} and reads it back as the
 * same subtype.
 */
class SubscriptionStatusAdapter : TypeAdapter<SubscriptionStatus>() {

    override fun write(out: JsonWriter, value: SubscriptionStatus?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginObject()
        // For example, Active writes "Active", the same simple name read compares against.
        out.name(TYPE).value(value.javaClass.simpleName)
        out.name(IS_PAUSED).value(value.isPaused)
        out.name(DUE_DATE)
        // The due date is written as epoch milliseconds, or as an explicit JSON null when there is
        // none.
        value.dueDate?.let { out.value(it.time) } ?: out.nullValue()
        out.endObject()
    }

    override fun read(reader: JsonReader): SubscriptionStatus? {
        // A top-level null reads back as null, matching what write emits for a null status.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // These are the values kept when a key is absent: an empty type falls to Inactive,
        // isPaused is false and there is no due date.
        var type = ""
        var isPaused = false
        var dueDate: Date? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped with skipValue, so extra fields do not stop the read.
            when (reader.nextName()) {
                TYPE -> type = reader.nextString()
                IS_PAUSED -> isPaused = reader.nextBoolean()
                // A null must be consumed with nextNull; nextLong cannot read it.
                DUE_DATE -> if (reader.peek() == JsonToken.NULL) reader.nextNull() else dueDate = Date(reader.nextLong())
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // For example, {"type":"Paused","isPaused":true,"dueDate":1000} gives Paused(true,
        // Date(1000)). A missing or unknown type gives Inactive with whatever flag and date were
        // read.
        return when (type) {
            SubscriptionStatus.Trial::class.java.simpleName -> SubscriptionStatus.Trial(isPaused, dueDate)
            SubscriptionStatus.Active::class.java.simpleName -> SubscriptionStatus.Active(isPaused, dueDate)
            SubscriptionStatus.PastDue::class.java.simpleName -> SubscriptionStatus.PastDue(isPaused, dueDate)
            SubscriptionStatus.Exceeded::class.java.simpleName -> SubscriptionStatus.Exceeded(isPaused, dueDate)
            SubscriptionStatus.Cancelled::class.java.simpleName -> SubscriptionStatus.Cancelled(isPaused, dueDate)
            SubscriptionStatus.Paused::class.java.simpleName -> SubscriptionStatus.Paused(isPaused, dueDate)
            else -> SubscriptionStatus.Inactive(isPaused, dueDate)
        }
    }

    private companion object {
        const val TYPE = "type"
        const val IS_PAUSED = "isPaused"
        const val DUE_DATE = "dueDate"
    }
}
