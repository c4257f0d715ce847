// Stand-in for Fabric, which no registry here serves and whose servers nothing here may reach: it
// logs the kits it is started with to Logcat (tag "Fabric").
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {
    /**
     * The kits are only logged, never started as the real Fabric.with starts them.
     */
    fun with(context: Context, vararg kits: Any) {
        Log.i("Fabric", "with ${context.packageName} ${kits.map { it.javaClass.simpleName }}")
    }
}
