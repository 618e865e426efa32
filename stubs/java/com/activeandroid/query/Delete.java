// Small replacement of the ActiveAndroid ORM, written for this project from its callers:
// start of a DELETE; From.execute() runs it.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, null);
    }
}
