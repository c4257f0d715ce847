/*
 * Holds the build type, fixed here to the debug build.
 */
package com.sybenix

object BuildConfig {
    const val BUILD_TYPE = "debug"
}
