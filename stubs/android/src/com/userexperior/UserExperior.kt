// Stand-in for the UserExperior SDK (com.userexperior), which no public registry serves:
// it keeps the user identifier the app gives it and the events logged for that user.
package com.userexperior

object UserExperior {
    @Volatile
    private var userIdentifier: String? = null
    private val loggedEvents = mutableListOf<Triple<String?, String, Map<String, Any?>>>()

    @JvmStatic
    fun setUserIdentifier(userIdentifier: String) {
        this.userIdentifier = userIdentifier
    }

    @JvmStatic
    fun logEvent(eventName: String, properties: Map<String, Any?>) {
        synchronized(loggedEvents) {
            loggedEvents.add(Triple(userIdentifier, eventName, HashMap(properties)))
        }
    }
}
