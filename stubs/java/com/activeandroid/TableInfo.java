// Small replacement of the ActiveAndroid ORM, written for this project from its callers:
// the table name and @Column fields of a model class (read by reflection, inherited fields included),
// the SQL to create its table, and the conversion of field values to and from SQLite.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteProgram;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    /** Implicit primary key of every table; the code's join strings use it ("i.Id", "pallet.Id"). */
    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<>();

    private final Class<? extends Model> type;
    private final String tableName;
    private final Map<String, Field> columns = new LinkedHashMap<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();

        // Base class fields first, so abstract bases without @Table give their columns to subclasses.
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.put(getColumnName(field), field);
                }
            }
        }
    }

    /** Reflection only; the table itself is made by {@link Cache#getTableInfo(Class)}. */
    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    public Class<? extends Model> getType() {
        return type;
    }

    public String getTableName() {
        return tableName;
    }

    private static String getColumnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    @SuppressWarnings("unchecked")
    List<Class<? extends Model>> getReferencedTypes() {
        List<Class<? extends Model>> types = new ArrayList<>();
        for (Field field : columns.values()) {
            if (Model.class.isAssignableFrom(field.getType())) {
                types.add((Class<? extends Model>) field.getType());
            }
        }
        return types;
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName)
                .append("\" (\"").append(ID).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            Field field = entry.getValue();
            Column column = field.getAnnotation(Column.class);
            sql.append(", \"").append(entry.getKey()).append("\" ").append(getSqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
            if (Model.class.isAssignableFrom(field.getType())) {
                @SuppressWarnings("unchecked")
                Class<? extends Model> referenced = (Class<? extends Model>) field.getType();
                sql.append(" REFERENCES \"").append(of(referenced).getTableName()).append("\"(\"").append(ID)
                        .append("\") ON DELETE ").append(column.onDelete().name().replace('_', ' '));
            }
        }
        return sql.append(')').toString();
    }

    private static String getSqlType(Class<?> type) {
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        }
        if (type == Double.class || type == double.class) {
            return "REAL";
        }
        // Long, Integer, Boolean (0/1), Date (epoch millis) and Model references (the row's Id).
        return "INTEGER";
    }

    /** INSERT with every column, plus the Id last when withId is set (re-inserting a row under its old Id). */
    String getInsertSql(boolean withId) {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String name : columns.keySet()) {
            names.append(names.length() == 0 ? "" : ", ").append('"').append(name).append('"');
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        if (withId) {
            names.append(names.length() == 0 ? "" : ", ").append('"').append(ID).append('"');
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        if (names.length() == 0) {
            return "INSERT INTO \"" + tableName + "\" DEFAULT VALUES";
        }
        return "INSERT INTO \"" + tableName + "\" (" + names + ") VALUES (" + marks + ")";
    }

    /** UPDATE of every column of the row whose Id is the last argument. */
    String getUpdateSql() {
        StringBuilder set = new StringBuilder();
        for (String name : columns.keySet()) {
            set.append(set.length() == 0 ? "" : ", ").append('"').append(name).append("\" = ?");
        }
        if (set.length() == 0) {
            set.append('"').append(ID).append("\" = \"").append(ID).append('"');
        }
        return "UPDATE \"" + tableName + "\" SET " + set + " WHERE \"" + ID + "\" = ?";
    }

    /** The model's column values in column order, converted as stored. */
    Object[] getValues(Model model) {
        Object[] values = new Object[columns.size()];
        int i = 0;
        for (Field field : columns.values()) {
            try {
                values[i++] = toSqlValue(field.get(model));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return values;
    }

    /** Date as epoch millis, boolean as 0/1, enum by name(), Model as its Id. */
    public static Object toSqlValue(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Model) {
            return ((Model) value).getId();
        }
        return value;
    }

    /** Binds the arguments (converted as stored) to the statement's ? parameters. */
    public static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object value = toSqlValue(args[i]);
            if (value == null) {
                program.bindNull(i + 1);
            } else if (value instanceof Double) {
                program.bindDouble(i + 1, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                program.bindLong(i + 1, ((Number) value).longValue());
            } else {
                program.bindString(i + 1, value.toString());
            }
        }
    }

    /**
     * Fills the row's model object (the one already held for its Id, else a new one) from the cursor's
     * current row. Columns missing from the cursor are left alone.
     * Referenced models are loaded by their Id right away; loaded holds the ones already read by
     * this query so each is read once.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T load(Cursor cursor, Map<String, Model> loaded) {
        int idIndex = cursor.getColumnIndex(ID);
        boolean hasId = idIndex >= 0 && !cursor.isNull(idIndex);
        T model = hasId ? (T) Cache.getEntity(type, cursor.getLong(idIndex)) : null;
        if (model == null) {
            try {
                Constructor<? extends Model> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                model = (T) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create " + type.getName(), e);
            }
            if (hasId) {
                model.setId(cursor.getLong(idIndex));
                Cache.addEntity(model);
            }
        }
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            int index = cursor.getColumnIndex(entry.getKey());
            if (index < 0) {
                continue;
            }
            Field field = entry.getValue();
            Class<?> fieldType = field.getType();
            if (cursor.isNull(index)) {
                if (!fieldType.isPrimitive()) {
                    set(field, model, null);
                }
                continue;
            }
            Object value;
            if (fieldType == String.class) {
                value = cursor.getString(index);
            } else if (fieldType == Long.class || fieldType == long.class) {
                value = cursor.getLong(index);
            } else if (fieldType == Integer.class || fieldType == int.class) {
                value = cursor.getInt(index);
            } else if (fieldType == Boolean.class || fieldType == boolean.class) {
                value = cursor.getLong(index) != 0;
            } else if (fieldType == Double.class || fieldType == double.class) {
                value = cursor.getDouble(index);
            } else if (fieldType == Date.class) {
                value = new Date(cursor.getLong(index));
            } else if (fieldType.isEnum()) {
                value = Enum.valueOf((Class<? extends Enum>) fieldType, cursor.getString(index));
            } else if (Model.class.isAssignableFrom(fieldType)) {
                value = loadById((Class<? extends Model>) fieldType, cursor.getLong(index), loaded);
            } else {
                throw new IllegalArgumentException("Unsupported column type " + fieldType.getName() + " of "
                        + type.getName() + "." + field.getName());
            }
            set(field, model, value);
        }
        return model;
    }

    private static Model loadById(Class<? extends Model> type, long id, Map<String, Model> loaded) {
        String key = type.getName() + "#" + id;
        if (loaded.containsKey(key)) {
            return loaded.get(key);
        }
        TableInfo info = Cache.getTableInfo(type);
        Model model = null;
        Cursor cursor = Cache.query("SELECT * FROM \"" + info.getTableName() + "\" WHERE \"" + ID + "\" = ?",
                new Object[]{id});
        try {
            if (cursor.moveToFirst()) {
                model = info.load(cursor, loaded);
            }
        } finally {
            cursor.close();
        }
        loaded.put(key, model);
        return model;
    }

    private static void set(Field field, Model model, Object value) {
        try {
            field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
