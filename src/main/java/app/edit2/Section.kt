/*
 * Declares eleven named section constants, with no fields or behaviour.
 */
package app.edit2

enum class Section {
    SHORT,
    LONG,
    DIRECTIONS,
    STARTING_POINT,
    DESTINATION,
    TERMS,
    TIP,
    SAFETY_GUIDELINES,
    EQUIPMENT,
    ADDITIONAL_INFO,
    REACHABILITY
}
