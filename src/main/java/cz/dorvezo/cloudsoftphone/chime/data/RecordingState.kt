/*
 * The states a meeting recording can be in on the meeting service's side.
 */
package cz.dorvezo.cloudsoftphone.chime.data

/** Where the meeting service is with a recording. */
enum class RecordingState {
    Starting,
    Started,
    Processing,
    Available,
    Error,
    Unknown,
}
