/*
 * Name and value of a Firebase user property, applied by logEvent.
 */
package com.sybenix.common.extensions

interface FirebaseLoggableUserProperty {

    val name: String
    val value: String
}
