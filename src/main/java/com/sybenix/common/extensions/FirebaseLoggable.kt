/*
 * Contract for Firebase events: an event name plus a Bundle of parameters.
 */
package com.sybenix.common.extensions

import android.os.Bundle

interface FirebaseLoggable {

    val bundle: Bundle
    val key: String
}
