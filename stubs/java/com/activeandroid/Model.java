// Small replacement of the ActiveAndroid ORM, written for this project from its callers:
// base class of the stored models. Each row has the implicit INTEGER primary key "Id".
package com.activeandroid;

import com.activeandroid.query.Select;

import java.util.List;

public abstract class Model {
    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    /**
     * Inserts a new row, or updates the row with this model's Id. Returns the row Id (not positive
     * when SQLite inserted nothing). A saved model whose row is gone is inserted again under its Id.
     */
    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        Object[] values = info.getValues(this);
        if (mId == null) {
            long id = Cache.insert(info.getInsertSql(false), values);
            if (id > 0) {
                mId = id;
                Cache.addEntity(this);
            }
            return id;
        }
        Object[] valuesAndId = new Object[values.length + 1];
        System.arraycopy(values, 0, valuesAndId, 0, values.length);
        valuesAndId[values.length] = mId;
        if (Cache.execute(info.getUpdateSql(), valuesAndId) == 0) {
            Cache.insert(info.getInsertSql(true), valuesAndId);
        }
        return mId;
    }

    /** Deletes this model's row; SQLite applies the ON DELETE action of the rows referring to it. */
    public final void delete() {
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.execute("DELETE FROM \"" + info.getTableName() + "\" WHERE \"" + TableInfo.ID + "\" = ?",
                new Object[]{mId});
        Cache.removeEntity(this);
    }

    /** The rows of type whose column foreignKey refers to this model. */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where("\"" + foreignKey + "\" = ?", mId).execute();
    }

    /** Same table and same Id; a model not saved yet is only equal to itself. */
    @Override
    public boolean equals(Object obj) {
        if (mId == null || !(obj instanceof Model)) {
            return this == obj;
        }
        Model other = (Model) obj;
        return mId.equals(other.mId)
                && TableInfo.of(getClass()).getTableName().equals(TableInfo.of(other.getClass()).getTableName());
    }

    @Override
    public int hashCode() {
        if (mId == null) {
            return super.hashCode();
        }
        return 31 * TableInfo.of(getClass()).getTableName().hashCode() + mId.hashCode();
    }

    @Override
    public String toString() {
        return TableInfo.of(getClass()).getTableName() + "@" + mId;
    }
}
