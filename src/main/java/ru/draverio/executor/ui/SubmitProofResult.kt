/*
 * Encodes the bitmap as PNG and uploads the bytes as proof for the job's completion, returning the
 * API's result.
 */
package ru.draverio.executor.ui

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

import kotlin.Result

import org.json.JSONObject

import ru.draverio.executor.core.Job

private fun WorkViewModel.submitProofResult(job: Job, bmp: Bitmap): Result<JSONObject> {
        // PNG is lossless, so the quality value of 90 has no effect on the output.
        val bytes = ByteArrayOutputStream().use { baos ->
            bmp.compress(Bitmap.CompressFormat.PNG, 90, baos)
            baos.toByteArray()
        }
        return api.submitProof(job.completionId, bytes)
    }
