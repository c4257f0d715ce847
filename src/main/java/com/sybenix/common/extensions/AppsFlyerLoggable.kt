/*
 * Contract for events AppsFlyer can track: an event name and its parameters.
 */
package com.sybenix.common.extensions

interface AppsFlyerLoggable {

    val parameters: HashMap<String, Any>
    val key: String
}
