package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.ooi.DifficultyLabel;
import com.zendelix.sdk.objects.ooi.OpenState;

/** A detailed winter sports track (ski runs, cross-country runs, winter hiking, snow shoeing, sledging). */
public interface WinterSportsTrackOoiDetailed extends OoiDetailed {
    OpenState getOpenState();

    /** The difficulty for the types that carry one, else null. */
    DifficultyLabel findDifficulty();
}
