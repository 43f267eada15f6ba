/*
 * Makes one completion request for a job and passes false, unlike the polling in startTimers.
 */
package ru.draverio.executor.ui

import ru.draverio.executor.core.Job

private fun WorkViewModel.requestComplete(job: Job) = api.complete(job.completionId, job.network, job.action, false)
