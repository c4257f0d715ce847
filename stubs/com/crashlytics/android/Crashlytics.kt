// Stand-in for the Crashlytics kit (see io.fabric.sdk.android.Fabric): nothing is sent anywhere.
package com.crashlytics.android

/**
 * Fabric.with here only logs this class's name, so unlike the real kit, no crash is ever recorded.
 */
class Crashlytics
