/*
 * Stand-in for Firebase Authentication (a sign-in service that can't be had here): accounts live in
 * memory for the life of the process. Only the members the app calls are present; results come
 * back through the real Task API (play-services-tasks), whose listeners run on the main thread.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = mutableMapOf<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.trim().lowercase()
        if (key in accounts) return Tasks.forException(FirebaseAuthException("The email address is already in use by another account."))
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email.trim())
        accounts[key] = Account(user, password)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.trim().lowercase()]
        if (account == null || account.password != password) {
            return Tasks.forException(FirebaseAuthException("The email or password is wrong."))
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    fun signOut() {
        currentUser = null
    }

    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (email.trim().lowercase() in accounts) Tasks.forResult(null)
        else Tasks.forException(FirebaseAuthException("There is no user record for this email."))

    /** What the stand-in backend (stubs/) uses to check the ID token a client sends. */
    @Synchronized
    internal fun userForIdToken(token: String): FirebaseUser? =
        accounts.values.map { it.user }.firstOrNull { it.idToken == token }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    internal val idToken = UUID.randomUUID().toString()

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

class FirebaseAuthException(message: String) : Exception(message)
