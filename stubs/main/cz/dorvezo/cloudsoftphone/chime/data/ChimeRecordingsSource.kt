package cz.dorvezo.cloudsoftphone.chime.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Stand-in for the cloud meeting service's recordings list (a live query of the backend, which
 * this machine cannot reach): it holds the recordings published to it and tells observers of every
 * change, as the backend's listener would.
 */
object ChimeRecordingsSource {
    private val recordingsData = MutableLiveData<List<ChimeRecording>>(emptyList())

    val recordings: LiveData<List<ChimeRecording>> = recordingsData

    /** The service reports the current list of recordings. */
    fun publish(recordings: List<ChimeRecording>) {
        recordingsData.postValue(recordings.toList())
    }
}
