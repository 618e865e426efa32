// Small replacement of the ActiveAndroid ORM, written for this project from its callers:
// start of a SELECT; rows are returned as instances of the from() class.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    private final String[] columns;
    private boolean distinct;

    public Select() {
        this.columns = new String[0];
    }

    public Select(String... columns) {
        this.columns = columns;
    }

    public Select distinct() {
        distinct = true;
        return this;
    }

    public From from(Class<? extends Model> type) {
        return new From(type, this);
    }

    boolean isDistinct() {
        return distinct;
    }

    /** The selected columns; without any, all columns of the from() table (named by its alias if set). */
    String getColumns(String fromName) {
        return columns.length == 0 ? fromName + ".*" : String.join(", ", columns);
    }
}
