// Stand-in for Google Play services' Task (com.google.android.gms.tasks) as ML Kit hands it out:
// the work runs on a background thread, its result or failure reaches the listeners on the main
// thread, always after the call that created the task has returned.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

/**
 * Only the listener methods exist here, while Play services' Task also has getResult, isComplete
 * and continuations.
 */
class Task<TResult> internal constructor(work: () -> TResult) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val successListeners = mutableListOf<OnSuccessListener<in TResult>>()
    private val failureListeners = mutableListOf<OnFailureListener>()
    private var outcome: Result<TResult>? = null

    init {
        thread(isDaemon = true, name = "Task") {
            val result = try {
                Result.success(work())
            } catch (e: Exception) {
                Result.failure(e)
            }
            mainHandler.post { complete(result) }
        }
    }

    // Listeners and the outcome are only touched on the main thread, so no lock is needed.
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        mainHandler.post {
            successListeners.add(listener)
            outcome?.let { deliver(it) }
        }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        mainHandler.post {
            failureListeners.add(listener)
            outcome?.let { deliver(it) }
        }
        return this
    }

    private fun complete(result: Result<TResult>) {
        outcome = result
        deliver(result)
    }

    // Each listener is called once: it is removed as it is handed the outcome.
    private fun deliver(result: Result<TResult>) {
        result.onSuccess { value ->
            successListeners.toList().also { successListeners.clear() }.forEach { it.onSuccess(value) }
        }.onFailure { e ->
            failureListeners.toList().also { failureListeners.clear() }.forEach { it.onFailure(e as Exception) }
        }
    }
}
