// Stand-in for LitePal's LitePalSupport (not served by any registry): the entities' base class, save() and updateAll().
package org.litepal.crud;

import android.content.ContentValues;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Objects;

public class LitePalSupport {

    // 读出或存过的对象所在行的 id，0 表示还没存过
    private long baseObjId;

    public void assignBaseObjId(long id) {
        baseObjId = id;
    }

    // 新对象插入一行，存过的对象更新它那一行的全部字段
    public boolean save() {
        if (baseObjId > 0) {
            return LitePal.database(getClass()).update(getClass().getSimpleName(), values(false), "id = ?",
                    new String[]{String.valueOf(baseObjId)}) == 1;
        }
        baseObjId = LitePal.database(getClass()).insert(getClass().getSimpleName(), null, values(false));
        return baseObjId != -1;
    }

    // 只写与新建对象默认值不同的字段
    public int updateAll(String... conditions) {
        // With no conditions this stub throws on conditions[0], whereas LitePal's updateAll() with
        // no conditions updates every row.
        return LitePal.database(getClass()).update(getClass().getSimpleName(), values(true), conditions[0],
                Arrays.copyOfRange(conditions, 1, conditions.length));
    }

    private ContentValues values(boolean changedOnly) {
        ContentValues values = new ContentValues();
        try {
            Object blank = changedOnly ? getClass().getDeclaredConstructor().newInstance() : null;
            for (Field field : LitePal.columns(getClass())) {
                Object value = field.get(this);
                String name = field.getName();
                if (changedOnly && Objects.equals(value, field.get(blank))) {
                    continue;
                }
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, (String) value);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return values;
    }
}
