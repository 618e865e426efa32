// Small replacement of the ActiveAndroid ORM, written for this project from its callers:
// the SET and WHERE parts of an UPDATE; repeated where() calls are ANDed.
package com.activeandroid.query;

import com.activeandroid.Cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {
    private final String tableName;
    private final String set;
    private final List<Object> args = new ArrayList<>();
    private final List<String> wheres = new ArrayList<>();

    Set(String tableName, String set, Object[] setArgs) {
        this.tableName = tableName;
        this.set = set;
        args.addAll(Arrays.asList(setArgs));
    }

    public Set where(String where) {
        return where(where, new Object[0]);
    }

    public Set where(String where, Object... whereArgs) {
        wheres.add("(" + where + ")");
        args.addAll(Arrays.asList(whereArgs));
        return this;
    }

    public void execute() {
        String sql = "UPDATE \"" + tableName + "\" SET " + set;
        if (!wheres.isEmpty()) {
            sql += " WHERE " + String.join(" AND ", wheres);
        }
        Cache.execute(sql, args.toArray());
    }
}
