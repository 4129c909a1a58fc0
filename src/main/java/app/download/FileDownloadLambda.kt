/*
 * Downloads a URL into a local file from a started service, then hands the file to the media
 * scanner. DownloadService runs downloadFile on the IO dispatcher. downloadFile probes the size
 * with a HEAD request, then either streams the body in one request or splits it into three byte
 * ranges that RangeDownloadWorker writes into the same file in parallel. The result is checked
 * against the expected length, and any exception ends in a logged error. The module-level client
 * and active flag are shared by every call.
 */
package app.download

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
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
                // A missing or non-numeric Content-Length becomes -1, which selects the
                // single-request path.
                resp.header("Content-Length")?.toLongOrNull() ?: -1L
            } else {
                -1L
            }
        }

        // On the fallback path this becomes the byte count that download copied, so verification
        // never compares against -1.
        var actualContentLength = contentLength

        // Under 3 bytes can't be split; -1 means the HEAD request failed or gave no length.
        if (contentLength < 3L) {
            // Fall back to standard single-threaded download
            actualContentLength = download(task, targetFile, context)
        } else {
            // Run 3 parallel segment downloads
            coroutineScope {
                val segments = 3
                // Integer division leaves the remainder to the last segment: for 10 bytes,
                // segmentSize is 3 and the ranges are 0-2, 3-5 and 6-9.
                val segmentSize = contentLength / segments
                val downloaded = AtomicLong(0L)
                // Shared between all segment workers
                val progressRef = Ref.LongRef()
                val deferredSegments = (0 until segments).map { i ->
                    val from = i * segmentSize
                    val to = if (i == segments - 1) contentLength - 1L else (i + 1) * segmentSize - 1L
                    // async inherits the caller's dispatcher, IO under DownloadService, so the
                    // blocking runs overlap; coroutineScope waits for all and rethrows a failure
                    // to the catch below.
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
            throw Exception("File size mismatch after multi-threaded download")
        }

        active = false

        withContext(Dispatchers.Main) {
            MediaIndexer(context, targetFile, null)
        }
    } catch (e: Exception) {
        active = false
        withContext(Dispatchers.Main) {
            // Failures are only logged with code 2 and no cause.
            ErrorReporter(null, 2)
        }
    }
}

private class DownloadTask(val url: String)

private val client = OkHttpClient()
private var active = false

/**
 * Returns the bytes copied; check throws IllegalStateException on a non-2xx response.
 */
private fun download(task: DownloadTask, targetFile: File, context: Context) =
    client.newCall(Request.Builder().url(task.url).build()).execute().use { resp ->
        check(resp.isSuccessful)
        targetFile.outputStream().use { resp.body!!.byteStream().copyTo(it) }
    }

private fun verifySize(file: File, length: Long) = file.length() == length

/**
 * Each worker owns one inclusive byte range, so workers write disjoint regions of the shared file.
 */
private class RangeDownloadWorker(
    val task: DownloadTask, val from: Long, val to: Long, val targetFile: File,
    val downloaded: AtomicLong, val progressRef: Ref.LongRef, val contentLength: Long
) {
    fun run() = client.newCall(Request.Builder().url(task.url).header("Range", "bytes=$from-$to").build())
        .execute().use { resp ->
            RandomAccessFile(targetFile, "rw").use { raf ->
                raf.seek(from)
                // The FileOutputStream shares raf's descriptor, so writing starts at the seeked
                // offset rather than at 0.
                val n = resp.body!!.byteStream().copyTo(FileOutputStream(raf.fd))
                // Progress updates once per finished segment as a cumulative percentage: with
                // contentLength 10 and the 4-byte last range first, it becomes 40.
                progressRef.element = downloaded.addAndGet(n) * 100 / contentLength
            }
        }
}

private class MediaIndexer(context: Context, file: File, mimeType: String?) {
    init { MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf(mimeType), null) }
}

private class ErrorReporter(cause: Throwable?, code: Int) {
    init { Log.e("ErrorReporter", "failed: $code", cause) }
}

class DownloadService : Service() {
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The URL comes from the intent data and the path from the "target" extra; both must be
        // non-null.
        CoroutineScope(Dispatchers.IO).launch {
            downloadFile(DownloadTask(intent.dataString!!), File(intent.getStringExtra("target")!!), this@DownloadService)
            // stopSelf(startId) does nothing if a later start command arrived, so other downloads
            // keep running.
            stopSelf(startId)
        }
        // A killed service is not restarted, so an interrupted download is not retried.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent) = null
}
