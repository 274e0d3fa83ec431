package com.zendelix.navigation

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.annotation.StringRes
import java.util.Locale
import java.util.UUID

/**
 * Speaks texts one after the other with the system's text-to-speech engine. Texts given before the
 * engine is ready are kept and spoken once it is. Listeners hear when each text starts and ends,
 * e.g. to pause other audio meanwhile.
 */
class TTS(context: Context) {

    interface Listener {
        fun onSpeak(utteranceId: String)

        /**
         * @param interrupted true when the text was stopped before its end
         * @param errorCode the engine's error code, null when the text was spoken without error
         */
        fun onSpeakCompleted(utteranceId: String, interrupted: Boolean, errorCode: Int?)
    }

    private val context: Context = context.applicationContext ?: context
    private val listeners = mutableListOf<Listener>()
    private val pending = mutableListOf<String>()

    private var textToSpeech: TextToSpeech? = null
    private var ready = false

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {
            listeners.toList().forEach { it.onSpeak(utteranceId) }
        }

        override fun onDone(utteranceId: String) {
            listeners.toList().forEach { it.onSpeakCompleted(utteranceId, false, null) }
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String) {
            onError(utteranceId, TextToSpeech.ERROR)
        }

        override fun onError(utteranceId: String, errorCode: Int) {
            listeners.toList().forEach { it.onSpeakCompleted(utteranceId, false, errorCode) }
        }

        override fun onStop(utteranceId: String, interrupted: Boolean) {
            listeners.toList().forEach { it.onSpeakCompleted(utteranceId, interrupted, null) }
        }
    }

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Starts the engine; does nothing while it is already started.
     */
    fun initialize() {
        if (textToSpeech != null) {
            return
        }
        textToSpeech = TextToSpeech(context) { status ->
            val engine = textToSpeech ?: return@TextToSpeech
            if (status == TextToSpeech.SUCCESS) {
                engine.setOnUtteranceProgressListener(progressListener)
                val result = engine.setLanguage(Locale.getDefault())
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    engine.setLanguage(Locale.ENGLISH)
                }
                ready = true
                val texts = pending.toList()
                pending.clear()
                texts.forEach { speak(it) }
            } else {
                pending.clear()
                engine.shutdown()
                textToSpeech = null
            }
        }
    }

    fun speak(@StringRes resId: Int) {
        speak(context.getString(resId))
    }

    /**
     * Queues the text after those still being spoken. Empty texts are skipped.
     */
    fun speak(text: String?) {
        if (text.isNullOrBlank()) {
            return
        }
        val engine = textToSpeech
        if (engine == null || !ready) {
            pending.add(text)
            return
        }
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, UUID.randomUUID().toString())
    }

    /**
     * Stops speaking, drops texts not yet spoken and frees the engine. initialize starts it again.
     */
    fun shutdown() {
        pending.clear()
        ready = false
        textToSpeech?.let {
            it.stop()
            it.shutdown()
        }
        textToSpeech = null
    }
}
