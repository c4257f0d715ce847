// Stand-in for Firebase Dynamic Links, which no registry here serves and whose servers nothing here
// may reach: the link is the opening intent's data, handed back in a finished Play services Task.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PendingDynamicLinkData(val link: Uri)

class FirebaseDynamicLinks private constructor() {

    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> {
        Log.i("FirebaseDynamicLinks", "getDynamicLink ${intent.data}")
        // Any data URI is returned as the link unchecked, whereas the real SDK returns only
        // resolved dynamic links.
        return Tasks.forResult(intent.data?.let { PendingDynamicLinkData(it) })
    }

    companion object {
        private val instance = FirebaseDynamicLinks()

        fun getInstance() = instance
    }
}
