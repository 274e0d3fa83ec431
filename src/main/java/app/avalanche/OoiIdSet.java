/*
 * Holds OOI ids as a string set seeded with the detailed OOI's id, and keeps that OOI and its
 * action alongside.
 */
package app.avalanche;

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.HashSet;

public class OoiIdSet extends HashSet<String> {
    public final OoiDetailed detailed;
    public final OoiAction ooiAction;

    public OoiIdSet(OoiAction ooiAction, OoiDetailed detailed) {
        this.detailed = detailed;
        this.ooiAction = ooiAction;
        add(detailed.getId());
    }
}
