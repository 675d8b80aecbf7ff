/*
 * The three states that ChimeRecordingDownloader.getDownloadState reports for a recording's file.
 */
package cz.dorvezo.cloudsoftphone.chime.data

/** Where the app is with downloading a recording's file. */
enum class DownloadState {
    NOT_STARTED,
    DOWNLOADING,
    COMPLETE,
}
