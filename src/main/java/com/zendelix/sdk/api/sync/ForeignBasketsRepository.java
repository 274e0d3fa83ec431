package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.verbose.Basket;

/**
 * Repository to edit lists of other users. Merge rules and server calls are those of the
 * lists repository.
 */
public class ForeignBasketsRepository extends ForeignOwnRulesRepository<Basket> {

    public ForeignBasketsRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.FOREIGN_BASKETS, RepositoryManager.StringSetSyncSetting.FOREIGN_BASKETS_ID_CACHE, syncLogger);
    }

    @Override
    BasketsRepository own() {
        return RepositoryManager.instance(getOA().getContext()).getBaskets();
    }

    @NonNull
    @Override
    public Class<Basket> getObjectClass() {
        return Basket.class;
    }
}
