/*
 * Logs a loggable event, and also sets a user property when the loggable carries one.
 */
package com.sybenix.common.extensions

import com.google.firebase.analytics.FirebaseAnalytics

fun FirebaseAnalytics.logEvent(loggable: FirebaseLoggable) {
    logEvent(loggable.key, loggable.bundle)
    if (loggable is FirebaseLoggableUserProperty) {
        setUserProperty(loggable.name, loggable.value)
    }
}
