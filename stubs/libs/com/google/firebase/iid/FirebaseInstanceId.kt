// Stand-in for FirebaseInstanceId (com.google.firebase:firebase-iid): the real one gets its token
// from Google's servers through Play services, which this host does not have, so its task
// completes unsuccessfully. This class replaces the AAR's class of the same name on the class path
// (the AAR's InstanceIdResult interface stays). Only the members the app calls. The instance id and
// token are made on first use and kept in the app's preferences, so they stay the same for the
// install. Like the real one it takes its context from the default FirebaseApp, which the start
// initializes as the host's FirebaseInitProvider would. Firebase's messaging service classes do not
// use this class; the app's FirebaseMessagingService gets no onNewToken from it (the start may call
// that as the host).
package com.google.firebase.iid

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.SecureRandom

class FirebaseInstanceId private constructor(private val context: Context) {

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result())

    @Synchronized
    private fun result(): InstanceIdResult {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val id = preferences.getString(KEY_ID, null) ?: randomString(ID_BYTES)
        val token = preferences.getString(KEY_TOKEN, null) ?: "$id:${randomString(TOKEN_BYTES)}"
        preferences.edit().putString(KEY_ID, id).putString(KEY_TOKEN, token).apply()
        return Result(id, token)
    }

    private class Result(private val id: String, private val token: String) : InstanceIdResult {
        override fun getId(): String = id

        override fun getToken(): String = token
    }

    companion object {
        private const val PREFERENCES = "com.google.firebase.iid.standin"
        private const val KEY_ID = "id"
        private const val KEY_TOKEN = "token"
        private const val ID_BYTES = 8
        private const val TOKEN_BYTES = 105
        private val random = SecureRandom()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = FirebaseInstanceId(FirebaseApp.getInstance().applicationContext)

        private fun randomString(bytes: Int): String =
            Base64.encodeToString(ByteArray(bytes).also { random.nextBytes(it) }, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
