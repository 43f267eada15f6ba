/*
 * Lets a non-suspending caller hand a completion result to onCompleteResult by launching it in
 * viewModelScope.
 */
package ru.draverio.executor.ui

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.draverio.executor.core.Job

private fun WorkViewModel.finishTimer(out: Result<JSONObject>, job: Job) {
        viewModelScope.launch { onCompleteResult(out, job) }
    }
