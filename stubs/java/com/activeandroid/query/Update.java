// Small replacement of the ActiveAndroid ORM, written for this project from its callers:
// start of an UPDATE of the rows of a model class.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Update {
    private final String tableName;

    public Update(Class<? extends Model> type) {
        tableName = Cache.getTableInfo(type).getTableName();
    }

    public Set set(String set) {
        return new Set(tableName, set, new Object[0]);
    }

    public Set set(String set, Object... args) {
        return new Set(tableName, set, args);
    }
}
