/*
 * Waits out a job's timer, then asks the server to complete the job up to four times, three
 * seconds apart, and passes the outcome to onCompleteResult.
 */
package ru.draverio.executor.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import ru.draverio.executor.core.Job

private suspend fun WorkViewModel.startTimers(seconds: Int, job: Job) {
        // Wait out the timer before asking for completion.
        delay(seconds * 1000L)
        // Poll every 3s, up to 4 attempts; stop as soon as the active job changes.
        repeat(4) {
            // If another job has become active, this returns without reporting anything.
            if (_state.value.job?.completionId != job.completionId) return
            // The network call runs on the IO dispatcher, and its last argument is true, where
            // requestComplete passes false.
            val out = withContext(Dispatchers.IO) { api.complete(job.completionId, job.network, job.action, true) }
            // An explicit "paid" status or paid flag ends the poll; the last
            // attempt is reported whatever it returned.
            val st = out.getOrNull()
            val autoPaid = st?.optString("status") == "paid" || st?.optBoolean("paid") == true
            if (autoPaid || it == 3) {
                onCompleteResult(out, job)
                return
            }
            delay(3000)
        }
    }
