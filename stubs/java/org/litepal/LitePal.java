// Stand-in for LitePal (not served by any registry): a table per entity class in Android's SQLite, only the calls the app makes.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {

    // 能存成一列的字段类型（后四个是浮点，存 REAL）
    private static final List<Class<?>> STORABLE = List.of(String.class, int.class, Integer.class, long.class,
            Long.class, boolean.class, Boolean.class, float.class, Float.class, double.class, Double.class);

    private static SQLiteOpenHelper helper;
    // 本次初始化后已建过表的实体类
    private static final Set<Class<?>> tables = new HashSet<>();

    public static synchronized void initialize(Context context) {
        // Name and version are fixed and onUpgrade does nothing, unlike LitePal, which reads them
        // from litepal.xml and migrates tables when the version rises.
        helper = new SQLiteOpenHelper(context, "litepal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        tables.clear();
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return where().find(modelClass);
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static <T extends LitePalSupport> void saveAll(Collection<T> collection) {
        for (T model : collection) {
            model.save();
        }
    }

    // 内部用：取数据库，实体的表不存在时先建表
    public static synchronized SQLiteDatabase database(Class<?> modelClass) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // An existing table is never altered here, so a field added to the class later gets no
        // column.
        if (tables.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + modelClass.getSimpleName()
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(modelClass)) {
                Class<?> type = field.getType();
                sql.append(", ").append(field.getName()).append(type == String.class ? " TEXT"
                        : STORABLE.indexOf(type) >= 7 ? " REAL" : " INTEGER");
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    // 内部用：实体中要存的字段（非 static/transient，类型可存）
    public static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                        && STORABLE.contains(field.getType())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
