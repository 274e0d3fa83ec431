package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.verbose.Condition;

/**
 * Repository to edit conditions of other users. Merge rules and server calls are those of the
 * conditions repository.
 */
public class ForeignConditionsRepository extends ForeignOwnRulesRepository<Condition> {

    public ForeignConditionsRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.FOREIGN_CONDITIONS, RepositoryManager.StringSetSyncSetting.FOREIGN_CONDITIONS_ID_CACHE, syncLogger);
    }

    @Override
    ConditionsRepository own() {
        return RepositoryManager.instance(getOA().getContext()).getConditions();
    }

    @NonNull
    @Override
    public Class<Condition> getObjectClass() {
        return Condition.class;
    }
}
