package app.download

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Request

private suspend fun downloadFile(task: DownloadTask, targetFile: File, context: Context) {
    try {
        active = true
        val headReq = Request.Builder()
            .url(task.url)
            .head()
            .header("User-Agent", "SunshineSend")
            .build()

        // Execute HEAD request and get Content-Length
        val contentLength = client.newCall(headReq).execute().use { resp ->
            if (resp.code in 200..299) {
                resp.body?.contentLength() ?: -1L
            } else {
                -1L
            }
        }

        var actualContentLength = contentLength

        // Zero or -1 means the HEAD request failed or gave no length; the fallback returns early,
        // skipping the size check and the indexing below.
        if (contentLength <= 0L) {
            // Fall back to standard single-threaded download
            download(task, targetFile, context)
            return
        } else {
            // Run 3 parallel segment downloads
            coroutineScope {
                val segments = 3
                val segmentSize = contentLength / segments
                val downloaded = AtomicLong(0L)
                // Shared between all segment workers
                val progressRef = Ref.LongRef()
                val deferredSegments = (0 until segments).map { i ->
                    val from = i * segmentSize
                    // The last segment takes the remainder, so a length of 10 gives 0–2, 3–5 and
                    // 6–9.
                    val to = if (i == segments - 1) contentLength - 1L else (i + 1) * segmentSize - 1L
                    async {
                        RangeDownloadWorker(task, from, to, targetFile, downloaded, progressRef, contentLength).run()
                    }
                }

                // Wait for all segments to finish
                deferredSegments.awaitAll()
            }
        }

        // verify downloaded file length matches Content-Length
        if (!verifySize(targetFile, actualContentLength)) {
            // This lands in the catch below, so a mismatch is reported and never reaches the
            // caller.
            throw Exception("File size mismatch after multi-threaded download")
        }

        active = false

        withContext(Dispatchers.Main) {
            MediaIndexer(context, targetFile, null)
        }
    } catch (e: Exception) {
        // Cleared before reporting so a failed download does not leave the flag set.
        active = false
        withContext(Dispatchers.Main) {
            ErrorReporter(null, 2)
        }
    }
}
