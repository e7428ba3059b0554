/*
 * Binds the fast table to BaseProvider by supplying its URI patterns, database helper, table name,
 * item base URI and default sort order. getType maps the type code resolved from those patterns to
 * FastContract's list or item MIME type.
 */
package com.quavotec.iFast.providers.fast;

import android.content.UriMatcher;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.quavotec.iFast.providers.BaseProvider;

/**
 * Fasts table provider
 */
public class FastProvider extends BaseProvider {

    @Override
    protected void initUriMatcher(UriMatcher uriMatcher) {
        // A null path matches the bare authority, which addresses the whole table.
        uriMatcher.addURI(FastContract.getAuthority(getContext()), null, URI_TYPE_TABLE);
        // "#" matches one numeric path segment, the row _id, for single-item URIs.
        uriMatcher.addURI(FastContract.getAuthority(getContext()), "#", URI_TYPE_ITEM);
    }

    @Override
    protected SQLiteOpenHelper newDbHelper() {
        return new FastHelper(getContext());
    }

    @Override
    protected String getTableName() {
        return FastContract.TABLE_NAME;
    }

    @Override
    protected Uri getContentItemBaseUri() {
        return FastContract.getContentIdUriBase(getContext());
    }

    @Override
    protected String getDefaultSortOrder() {
        return FastContract.DEFAULT_SORT_ORDER;
    }

    /**
     * Return content type.
     * @param uri Incoming  query uri.
     * @see FastContract
     * <li>{@link FastContract#getContentType(android.content.Context)} for list uris.
     * <li>{@link FastContract#getContentItemType(android.content.Context)} for item uris.
     * @return mime type of response.
     */
    @Override
    public String getType(Uri uri) {
        // Any type code not handled below leaves this null.
        String type = null;

        switch (getUriType(uri)) {
            case URI_TYPE_TABLE:
            // Type code 3 gets the list MIME type, the same as a table URI.
            case 3:
                type = FastContract.getContentType(getContext());
                break;

            case URI_TYPE_ITEM:
                type = FastContract.getContentItemType(getContext());
                break;
        }

        return type;
    }
}
