package com.zendelix.sdk.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A block of an id list: the ids from {@link #getStartIndex()} on, out of {@link #getTotalCount()}. */
public interface IdListResponse {

    List<String> getIds();

    int getStartIndex();

    int getTotalCount();

    /** How many ids follow after this block. */
    int getRemaining();

    /** Additional values the API sent along with the ids. */
    Map<String, Object> getContextData();

    /** An id list held in memory. */
    class Simple implements IdListResponse {
        private final List<String> mIds;
        private final int mStartIndex;
        private final int mCount;
        private final int mTotalCount;
        private final Map<String, Object> mContextData = new HashMap<>();

        public Simple(List<String> ids, int startIndex, int count, int totalCount) {
            mIds = ids != null ? ids : new ArrayList<>();
            mStartIndex = startIndex;
            mCount = count;
            mTotalCount = totalCount;
        }

        public static Simple create(List<String> ids) {
            List<String> list = ids != null ? ids : new ArrayList<>();
            return new Simple(list, 0, list.size(), list.size());
        }

        @Override
        public List<String> getIds() { return mIds; }

        @Override
        public int getStartIndex() { return mStartIndex; }

        @Override
        public int getTotalCount() { return mTotalCount; }

        public int getCount() { return mCount; }

        @Override
        public int getRemaining() { return Math.max(0, mTotalCount - mStartIndex - mIds.size()); }

        @Override
        public Map<String, Object> getContextData() { return mContextData; }
    }
}
