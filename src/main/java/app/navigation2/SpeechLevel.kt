/*
 * Lists the three voice output levels, their JSON names, raw strings and speaker icons, and lets
 * callers cycle or parse them.
 */
package app.navigation2

import com.fasterxml.jackson.annotation.JsonProperty
import de.alpstein.alpregio.HistorischesWeserbergland.R

enum class SpeechLevel(val rawValue: String) {

    @JsonProperty("none") NONE("none"),
    @JsonProperty("less") LESS("less"),
    @JsonProperty("more") MORE("more");

    val iconRes: Int
        get() = when (this) {
            NONE -> R.drawable.ic_speaker_mute_24dp
            LESS -> R.drawable.ic_speaker_important_24dp
            MORE -> R.drawable.ic_speaker_24dp
        }

    /**
     * Cycles MORE → LESS → NONE → MORE.
     */
    fun next(): SpeechLevel = when (this) {
        NONE -> MORE
        LESS -> NONE
        MORE -> LESS
    }

    /**
     * Only NONE counts as muted.
     */
    fun isEnabled(): Boolean =
            when (this) {
                NONE -> false
                else -> true
            }

    companion object {

        /**
         * Any unknown string, such as "loud", falls back to MORE.
         */
        fun fromRawValue(name: String): SpeechLevel {
            for (level in values()) {
                if (level.rawValue == name) {
                    return level
                }
            }

            // Default
            return MORE
        }
    }
}
