// Small replacement of the ActiveAndroid ORM, written for this project from its callers:
// the rest of a SELECT or DELETE. The clauses may be given in any order; repeated where() calls are
// ANDed and their arguments are bound as SQL parameters.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class From {
    private static final class Join {
        final String kind;
        final String tableName;
        String alias;
        String on;

        Join(String kind, String tableName) {
            this.kind = kind;
            this.tableName = tableName;
        }
    }

    private final TableInfo table;
    /** null for a DELETE. */
    private final Select select;
    private String alias;
    private final List<Join> joins = new ArrayList<>();
    private final List<String> wheres = new ArrayList<>();
    private final List<Object> args = new ArrayList<>();
    private String groupBy;
    private String having;
    private String orderBy;
    private String limit;

    From(Class<? extends Model> type, Select select) {
        this.table = Cache.getTableInfo(type);
        this.select = select;
    }

    /** Alias of the latest join, or of the from() table before any join. */
    public From as(String alias) {
        if (joins.isEmpty()) {
            this.alias = alias;
        } else {
            joins.get(joins.size() - 1).alias = alias;
        }
        return this;
    }

    /**
     * Unlike ActiveAndroid, whose join() returns a separate Join object with its own as() and
     * on(), joins here return this From, and the as() and on() that follow act on the latest join.
     */
    public From join(Class<? extends Model> type) {
        joins.add(new Join("JOIN", Cache.getTableInfo(type).getTableName()));
        return this;
    }

    public From leftJoin(Class<? extends Model> type) {
        joins.add(new Join("LEFT JOIN", Cache.getTableInfo(type).getTableName()));
        return this;
    }

    /** Condition of the latest join. */
    public From on(String on) {
        joins.get(joins.size() - 1).on = on;
        return this;
    }

    public From where(String where) {
        return where(where, new Object[0]);
    }

    public From where(String where, Object... whereArgs) {
        wheres.add("(" + where + ")");
        args.addAll(Arrays.asList(whereArgs));
        return this;
    }

    public From groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From having(String having) {
        this.having = having;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        return limit(String.valueOf(limit));
    }

    public From limit(String limit) {
        this.limit = limit;
        return this;
    }

    public String toSql() {
        return toSql(limit);
    }

    private String toSql(String limit) {
        StringBuilder sql = new StringBuilder();
        if (select == null) {
            sql.append("DELETE");
        } else {
            sql.append("SELECT ");
            if (select.isDistinct()) {
                sql.append("DISTINCT ");
            }
            sql.append(select.getColumns(alias != null ? alias : "\"" + table.getTableName() + "\""));
        }
        sql.append(" FROM \"").append(table.getTableName()).append('"');
        if (alias != null) {
            sql.append(' ').append(alias);
        }
        for (Join join : joins) {
            sql.append(' ').append(join.kind).append(" \"").append(join.tableName).append('"');
            if (join.alias != null) {
                sql.append(' ').append(join.alias);
            }
            if (join.on != null) {
                sql.append(" ON ").append(join.on);
            }
        }
        if (!wheres.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", wheres));
        }
        if (groupBy != null) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (having != null) {
            sql.append(" HAVING ").append(having);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    /** The selected rows; a DELETE deletes its rows and returns null. */
    public <T extends Model> List<T> execute() {
        if (select == null) {
            Cache.execute(toSql(), args.toArray());
            return null;
        }
        return query(toSql());
    }

    /** The first selected row, or null. */
    public <T extends Model> T executeSingle() {
        // The LIMIT 1 applies to this query only and leaves the stored limit as it was, while
        // ActiveAndroid's executeSingle() calls limit(1) on the query itself.
        List<T> rows = query(toSql("1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists() {
        return queryLong("SELECT EXISTS(" + toSql() + ")") != 0;
    }

    public int count() {
        return (int) queryLong("SELECT COUNT(*) FROM (" + toSql() + ")");
    }

    private <T extends Model> List<T> query(String sql) {
        List<T> rows = new ArrayList<>();
        Map<String, Model> loaded = new HashMap<>();
        Cursor cursor = Cache.query(sql, args.toArray());
        try {
            while (cursor.moveToNext()) {
                rows.add(table.<T>load(cursor, loaded));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private long queryLong(String sql) {
        Cursor cursor = Cache.query(sql, args.toArray());
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
