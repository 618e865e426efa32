// Small replacement of the ActiveAndroid ORM, written for this project from its callers:
// marks a model field as a table column.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /** What SQLite does to rows referring to a deleted row (only for Model-typed fields). */
    enum ForeignKeyAction {
        NO_ACTION, SET_NULL, CASCADE
    }

    /** What SQLite does when a unique column gets a value another row already has. */
    enum ConflictAction {
        ABORT, REPLACE
    }

    /** Column name; the field name when empty. */
    String name() default "";

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    boolean notNull() default false;
}
