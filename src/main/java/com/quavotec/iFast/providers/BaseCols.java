package com.quavotec.iFast.providers;

import android.provider.BaseColumns;

/**
 * Columns that exists in most of tables
 */
public interface BaseCols extends BaseColumns {
    /**
     * Date when item was created.
     */
    String COLUMN_DATE_CREATED = "date_created";

    /**
     * Date when item was modified.
     */
    String COLUMN_DATE_MODIFIED = "date_modified";

    /**
     * Virtual table/column denoting operation that must be performed by provider on row referenced by
     * '_id' value.
     */
    String ACTIONS = "actions";
}
