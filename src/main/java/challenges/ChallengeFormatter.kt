package challenges

import android.content.Context
import android.text.format.DateUtils
import com.zendelix.navigation.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.ChallengeGoal
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.ChallengeProgress
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import text.LocaleHolder
import strings.StringTemplate as StringResourceBuilder
import formatting.DistanceFormatter
import formatting.DistanceValue
import formatting.TextFormatter as Formatters
import units.UnitSystem
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt

class ChallengeFormatter(private val context: Context) {

    private val formatters = Formatters.create(context)

    /**
     * Returns if a challenge is completed.
     *
     * @param challenge The challenge to check.
     * @return True if the challenge is completed, false otherwise.
     */
    fun isCompleted(challenge: Challenge): Boolean {
        // A challenge without a participant is never completed. Progress of 100 or more counts as
        // completed.
        return challenge.challengeParticipant != null && (challenge.challengeParticipant.progress?.percentageCompleted?.toDouble() ?: 0.0) >= 100.0
    }

    /**
     * Returns if a challenge is over.
     *
     * @param challenge The challenge to check.
     * @return True if the challenge is over, false otherwise.
     */
    fun isOver(challenge: Challenge): Boolean {
        // Completing the goal ends the challenge before its end date.
        return isCompleted(challenge) || challenge.isFinished
    }

    /**
     * Returns the formatted date range of the challenge.
     *
     * @param challengeSnippet The [ChallengeSnippet] to get the formatted string for.
     * @return The formatted string, or null if the start or end date is missing.
     */
    fun getDateRangeText(challengeSnippet: ChallengeSnippet): String? {
        // Both dates are required, because a one-sided range has no string form.
        if (challengeSnippet.startDateTime == null || challengeSnippet.endDateTime == null) {
            return null
        }

        // This builds a new Formatters instance instead of reusing the formatters field.
        val dateFormatter = Formatters.create(context).dateFormatter()
        val startDate = dateFormatter.parse(challengeSnippet.startDateTime!!)
                .format(DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE)
        val endDate = dateFormatter.parse(challengeSnippet.endDateTime!!)
                .format(DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE)

        return StringResourceBuilder.builder(context, R.string.date_fromTo_challenges)
                .withFirst(startDate)
                .withSecond(endDate)
                .build()
    }

    /**
     * Returns a string that describes how far the challenge has progressed. "Starts in 5 days", "Ended",
     * "Ends in 3 weeks", "Ends in 2 months".
     *
     * @param challengeSnippet The [ChallengeSnippet] to get the formatted string for.
     * @return The string.
     */
    fun getTimeStatusText(challengeSnippet: ChallengeSnippet): String? {
        // A finished challenge always reads "Ended", even if it is flagged as running. A challenge
        // that is neither finished nor running counts down to its start date.
        if (!challengeSnippet.isFinished) {
            if (challengeSnippet.isRunning) {
                // "Ends in ..."
                val days = getDaysUntil(challengeSnippet.endDateTime!!)
                return when {
                    // Under one full day left gives 0 from getDaysUntil, and in that case no text
                    // is shown.
                    days <= 0 -> null
                    days <= 1 -> StringResourceBuilder.builder(context, R.string.challenges_endsIn1Day)
                            .build()
                    days <= 6 -> StringResourceBuilder.builder(context, R.string.challenges_endsInDays)
                            .withValue(days.toString())
                            .build()
                    // Exactly 7 days uses the singular week string. 8 days already rounds up to 2
                    // weeks.
                    days == 7L -> StringResourceBuilder.builder(context, R.string.challenges_endsIn1Week)
                            .build()
                    days <= 84 -> {
                        // More than a week, less than 12 weeks left
                        val weeks = (days + 6) / 7 // Add 6 to round up
                        StringResourceBuilder.builder(context, R.string.challenges_endsInWeeks)
                                .withValue(weeks.toString())
                                .build()
                    }
                    else -> {
                        // More than 12 weeks left
                        val months: Int = getMonthsUntil(challengeSnippet.endDateTime!!)
                        StringResourceBuilder.builder(context, R.string.challenges_endsInMonths)
                                .withValue(months.toString())
                                .build()
                    }
                }
            } else {
                // "Starts in ..."
                val days = getDaysUntil(challengeSnippet.startDateTime!!)
                return when {
                    days <= 0 -> null
                    days <= 1 -> StringResourceBuilder.builder(context, R.string.challenges_startsInDay)
                            .build()
                    days <= 6 -> StringResourceBuilder.builder(context, R.string.challenges_startsInDays)
                            .withValue(days.toString())
                            .build()
                    days == 7L -> StringResourceBuilder.builder(context, R.string.challenges_startsIn1Week)
                            .build()
                    days <= 84 -> {
                        // More than a week, less than 12 weeks left
                        val weeks = (days + 6) / 7 // Add 6 to round up
                        return StringResourceBuilder.builder(context, R.string.challenges_startsInWeeks)
                                .withValue(weeks.toString())
                                .build()
                    }
                    else -> {
                        // More than 12 weeks left
                        val months: Int = getMonthsUntil(challengeSnippet.startDateTime!!)
                        StringResourceBuilder.builder(context, R.string.challenges_startsInMonths)
                                .withValue(months.toString())
                                .build()
                    }
                }
            }
        } else {
            // "Ended"
            return StringResourceBuilder.builder(context, R.string.challenges_ended).build()
        }
    }

    /**
     * Returns the string for the goal of the challenge. "30 km", "35 POI", etc.
     *
     * @param challengeGoal The [ChallengeGoal] to create the string for.
     * @return The goal descriptor as a string.
     */
    fun getGoalText(challengeGoal: ChallengeGoal?): String {
        if (challengeGoal == null) {
            return ""
        }
        // Only the first non-null goal field is shown, checked in this order: distance, elevation
        // gain, time, track count, POI count.
        return when {
            challengeGoal.distance != null -> formatDistance(challengeGoal.distance!!.toDouble(), true)
            challengeGoal.elevationGain != null -> String.format(formatters.altitudeFormatter()
                    .format(challengeGoal.elevationGain!!.toDouble()).text())
            challengeGoal.time != null -> formatters.timeFormatter()
                    .format(challengeGoal.time!!.toDouble())
                    .text()
            challengeGoal.trackCount != null -> StringResourceBuilder.builder(context, R.string.msg_trackN)
                    .withFirst(challengeGoal.trackCount.toString())
                    .build()
            challengeGoal.poiCount != null -> {
                StringResourceBuilder.builder(context, R.string.challenges_goal_description_pois)
                        .withFirst(challengeGoal.poiCount.toString())
                        .build()
            }
            else -> ""
        }
    }

    /**
     * Computes the progress of the user for the challenge.
     *
     * @param challengeSnippet The [ChallengeSnippet] to compute the progress for.
     * @param challengeParticipant The [ChallengeParticipant] linked to the challenge.
     * @return The progress in percent, or null if it is unknown.
     */
    fun getProgressPercent(challengeSnippet: ChallengeSnippet, challengeParticipant: ChallengeParticipant?): Int? {
        if (challengeParticipant == null) {
            // With no participant, a challenge already held in the local challenges repository
            // shows 0%, and any other challenge has unknown progress.
            return if (RepositoryManager.instance(context).challenges.hasId(challengeSnippet.id)) 0 else null
        }

        // With newly achieved POIs the percentage is computed from the completed POI count
        if (!challengeParticipant.progress.newlyAchieved.isNullOrEmpty()) {
            // Completed POIs include newly achieved ones. Integer division truncates, so 7 of 20
            // POIs gives 700 / 20 = 35.
            val completedPoisTimes100 = getCompletedPoiIds(challengeParticipant.progress).size * 100
            val goalPoiCount = challengeParticipant.goal.poiCount
            return completedPoisTimes100 / goalPoiCount
        }

        // A missing percentageCompleted means unknown progress. A present value is rounded, so
        // 66.5 becomes 67.
        challengeParticipant.progress.percentageCompleted?.toDouble() ?: return null
        return challengeParticipant.progress.percentageCompleted.toDouble().roundToInt()
    }

    /**
     * Returns a string that describes how much of the challenge has been completed. "45%", "65%", "80%".
     *
     * @param challengeSnippet The [ChallengeSnippet] to get the formatted string for.
     * @param challengeParticipant The [ChallengeParticipant] linked to the [ChallengeSnippet].
     * @return The [String].
     */
    fun getProgressText(challengeSnippet: ChallengeSnippet, challengeParticipant: ChallengeParticipant?): String? {
        val progressPercent = getProgressPercent(challengeSnippet, challengeParticipant)
        return progressPercent?.let { formatters.percentFormatter().format(it).text() }
    }

    /**
     * Returns the string for the achieved value in the challenge. "30 km", "35 POI", etc.
     *
     * @param challengeProgress The [ChallengeProgress] to create the string for.
     * @return The achieved value as a string.
     */
    fun getProgressValueText(challengeProgress: ChallengeProgress): String {
        // Invalid progress shows nothing rather than a partial value.
        if (!challengeProgress.isValid) {
            return ""
        }
        // Only the first non-null field is shown, checked in the same order as in getGoalText.
        return when {
            challengeProgress.distanceCompleted != null -> formatDistance(challengeProgress.distanceCompleted!!.toDouble())
            challengeProgress.elevationGainCompleted != null -> String.format(formatters.altitudeFormatter()
                    .format(challengeProgress.elevationGainCompleted!!.toDouble()).text())
            challengeProgress.timeCompleted != null -> formatters.timeFormatter()
                    .format(challengeProgress.timeCompleted!!.toDouble())
                    .text()
            // Counts are shown as plain numbers with no unit.
            challengeProgress.trackCountCompleted != null -> "" + challengeProgress.trackCountCompleted
            // The POI count includes newly achieved POIs, so it can be ahead of the stored
            // poisCompleted value.
            challengeProgress.poisCompleted != null -> "" + getCompletedPoiIds(challengeProgress).size
            else -> ""
        }
    }

    /**
     * Returns how much needs to be done before the challenge is complete.
     *
     * @param challengeParticipant The [ChallengeParticipant] to check.
     * @return The remaining amount.
     */
    fun getRemainingText(challengeParticipant: ChallengeParticipant): String {
        // Both the participant and its progress must be valid, because the POI branch also reads
        // the goal.
        if (!challengeParticipant.isValid || !challengeParticipant.progress.isValid) {
            return ""
        }
        return when {
            challengeParticipant.progress.distanceRemaining != null -> {
                formatDistance(when {
                    // Negative remaining amounts are clamped to zero, so overshooting the goal
                    // shows 0.
                    challengeParticipant.progress.distanceRemaining!!.toDouble() > 0 -> challengeParticipant.progress.distanceRemaining!!
                    else -> 0.0
                }.toDouble())
            }
            challengeParticipant.progress.elevationGainRemaining != null -> {
                String.format(formatters.altitudeFormatter()
                        .format(when {
                            challengeParticipant.progress.elevationGainRemaining!!.toDouble() > 0 -> challengeParticipant.progress.elevationGainRemaining!!.toDouble()
                            else -> 0.0
                        }).text())
            }
            challengeParticipant.progress.timeRemaining != null -> {
                formatters.timeFormatter()
                        .format(when {
                            challengeParticipant.progress.timeRemaining!!.toDouble() > 0 -> challengeParticipant.progress.timeRemaining!!
                            else -> 0.0
                        }.toDouble())
                        .text()
            }
            challengeParticipant.progress.trackCountRemaining != null -> {
                "" + challengeParticipant.progress.trackCountRemaining
            }
            challengeParticipant.progress.poisRemaining != null -> {
                "" + (challengeParticipant.goal.poiCount - getCompletedPoiIds(challengeParticipant.progress).size)
            }
            else -> ""
        }
    }

    /**
     * @param challengeProgress The [ChallengeProgress] to use.
     * @return A new List with POI Ids that are already completed.
     */
    fun getCompletedPoiIds(challengeProgress: ChallengeProgress): List<String> {
        // Newly achieved entries without an id are dropped.
        val newlyCompleted = challengeProgress.newlyAchieved
                .mapNotNull { it.id }

        return when {
            // The stored ids come first and the new ids are appended. Duplicates are not removed.
            newlyCompleted.isEmpty() -> challengeProgress.completedPoiIds ?: emptyList()
            else -> (challengeProgress.completedPoiIds ?: emptyList()) + newlyCompleted
        }
    }

    /**
     * Replaces the "{1}" placeholder of the title template with the goal text.
     */
    fun fillGoalTitle(titleTemplate: String, challengeGoal: ChallengeGoal?): String {
        // Every "{1}" is replaced. A null goal replaces it with an empty string.
        return titleTemplate.replace("{1}", getGoalText(challengeGoal))
    }

    /**
     * Returns the number of completed POIs out of the POI count of the goal.
     *
     * @param challenge The challenge with the POIs info.
     * @return The formatted string.
     */
    fun getPoiProgressText(challenge: Challenge): String {
        // The participant is dereferenced without a null check, so call this only for challenges
        // that have a participant.
        return StringResourceBuilder.builder(context, R.string.x_of_y)
                .withFirst(getCompletedPoiIds(challenge.challengeParticipant.progress).size.toString())
                .withSecond(challenge.challengeParticipant.goal.poiCount.toString())
                .build()
    }

    fun getDaysUntil(date: String): Long {
        val nowMs = System.currentTimeMillis()
        // A target that is now or in the past counts as 0 days. Otherwise toDays truncates, so 36
        // hours gives 1 and 23 hours gives 0.
        val diffMs = formatters.dateFormatter().parse(date).millis!! - nowMs
        return if (diffMs <= 0) {
            0
        } else TimeUnit.MILLISECONDS.toDays(abs(diffMs))
    }

    fun getMonthsUntil(date: String): Int {
        val nowMs = System.currentTimeMillis()
        val diffMs = formatters.dateFormatter().parse(date).millis!! - nowMs
        if (diffMs <= 0) {
            return 0
        }

        // The difference is read as a date after the epoch to get its years and months
        val cal = Calendar.getInstance()
        cal.timeInMillis = TimeUnit.MILLISECONDS.toMillis(abs(diffMs))

        // The gap from now is read as a date after 1970. Under one year it returns the zero-based
        // month index, so about 100 days gives 3. From one year on it returns whole years times
        // 12 plus the leftover months, so about 400 days gives 13.
        val zeroYear = cal[Calendar.YEAR] - 1970
        return when {
            zeroYear == 0 -> cal[Calendar.MONTH]
            else -> zeroYear * 12 + cal[Calendar.MONTH]
        }
    }

    fun formatDistance(distanceInMeters: Double, noDecimals: Boolean = false): String {
        val distanceValue: DistanceValue

        distanceValue = when {
            // Above 1600 m under the imperial system, the distance is converted to miles
            // (1609.344 m each) and passed as miles.
            formatters.unitSystem() == UnitSystem.IMPERIAL && distanceInMeters > 1600 -> {
                formatters.distanceFormatter().fromMiles(distanceInMeters / DistanceFormatter.METERS_PER_MILE)
            }
            else -> formatters.distanceFormatter().fromMeters(distanceInMeters)
        }
        // noDecimals formats with the current locale, and the default format() is used otherwise.
        val result = distanceValue.result()
        return if (noDecimals) formatting.FormattedValue(LocaleHolder.getInstance().formatNumber(LocaleHolder.current(),
                Math.round(result.amount())), result.unit()).text() else distanceValue.formatWithUnit()
    }

    companion object
}
