/*
 * Three unrelated helpers. One ties the removal of a lifecycle observer to a Disposable. One
 * stamps a log name with the local date and time. One builds the system share chooser for device
 * logs, with optional text.
 */
package cz.dorvezo.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import cz.dorvezo.commons.Disposable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Observes the lifecycle until the returned Disposable is disposed. */
fun Lifecycle.observeDisposing(observer: LifecycleObserver): Disposable {
    // The observer is added at once, so it is brought up to the lifecycle's current state straight
    // away. Only disposing removes it.
    addObserver(observer)
    return Disposable.fromRunnable { removeObserver(observer) }
}

/** "<this>_<date>_<time>.log", the name a shared device log gets. */
fun String.generateDeviceLogDefaultFileName(): String =
    this + "_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date()) + ".log"

/**
 * Offers the log files (and [extra] texts) to another app through the share sheet, under
 * [fileName] as the subject.
 */
fun shareDeviceLog(uris: Array<Uri>, context: Context, fileName: String, extra: List<String>) {
    // A single URI goes out with ACTION_SEND as one stream, and two or more go out with
    // ACTION_SEND_MULTIPLE as a list. The read-grant flag lets the receiving app open content
    // URIs.
    val send = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, fileName)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // An empty array attaches no stream at all, so the share carries only the subject and any
    // extra text.
    if (uris.size > 1) {
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris.toList()))
    } else if (uris.isNotEmpty()) {
        send.putExtra(Intent.EXTRA_STREAM, uris[0])
    }
    if (extra.isNotEmpty()) {
        send.putExtra(Intent.EXTRA_TEXT, extra.joinToString("\n"))
    }
    // A plain context, such as an application context, has no task to start the chooser in, so the
    // chooser needs FLAG_ACTIVITY_NEW_TASK.
    val chooser = Intent.createChooser(send, fileName)
    if (context !is android.app.Activity) {
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(chooser)
}
