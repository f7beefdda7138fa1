// Stand-in for LitePal's FluentQuery (not served by any registry): the query that LitePal.where(...) returns.
package org.litepal;

import android.database.Cursor;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FluentQuery {

    // conditions[0] 是给定的条件 SQL，其余是绑定的参数
    private final String[] conditions;
    private String orderBy;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public FluentQuery order(String column) {
        orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        String selection = conditions.length == 0 ? null : conditions[0];
        String[] args = conditions.length == 0 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
        List<Field> fields = LitePal.columns(modelClass);
        List<T> list = new ArrayList<>();
        try (Cursor cursor = LitePal.database(modelClass).query(modelClass.getSimpleName(), null, selection, args,
                null, null, orderBy)) {
            while (cursor.moveToNext()) {
                // 用无参构造建新对象，再逐个字段赋值
                T model = modelClass.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    int i = cursor.getColumnIndex(field.getName());
                    if (cursor.isNull(i)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == String.class) {
                        field.set(model, cursor.getString(i));
                    } else if (type == boolean.class || type == Boolean.class) {
                        field.set(model, cursor.getInt(i) != 0);
                    } else if (type == int.class || type == Integer.class) {
                        field.set(model, cursor.getInt(i));
                    } else if (type == long.class || type == Long.class) {
                        field.set(model, cursor.getLong(i));
                    } else if (type == float.class || type == Float.class) {
                        field.set(model, cursor.getFloat(i));
                    } else {
                        field.set(model, cursor.getDouble(i));
                    }
                }
                if (model instanceof LitePalSupport) {
                    ((LitePalSupport) model).assignBaseObjId(cursor.getLong(cursor.getColumnIndex("id")));
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }
}
