/*
 * Caches one Table per class, built by reflection over its fields. The first db() call, or a
 * change of context, rereads assets/litepal.xml and rebuilds the cache. It then adds each
 * one-to-many owner's key column to the child's table and creates any tables that are missing.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import org.litepal.LitePal;
import org.litepal.annotation.Column;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the LitePal 1.x stand-in (see org.litepal.LitePal): how a model class listed in
 * assets/litepal.xml maps onto SQLite. Table = lower-case simple class name, key "id", one column
 * per non-static field of a plain type, "&lt;class&gt;_id" for associations, and a table
 * "&lt;class&gt;_&lt;field&gt;" for each List of plain values.
 */
final class Table {
    private static final Map<Class<?>, Table> ALL = new HashMap<>();
    private static final Set<Class<?>> MAPPED = new HashSet<>();
    private static SQLiteDatabase db;
    private static Context dbContext;

    final String name;
    Field id;
    final List<Field> columns = new ArrayList<>();
    final List<Field> toOne = new ArrayList<>();   // 多对一：本表存对方的 <class>_id
    final List<Field> toMany = new ArrayList<>();  // 一对多：对方表存本表的 <class>_id
    final List<Field> generic = new ArrayList<>(); // List<String>/List<Integer>…
    final Map<String, Field> byColumn = new HashMap<>();
    final Set<String> fks = new LinkedHashSet<>();

    private Table(Class<?> cls) {
        name = cls.getSimpleName().toLowerCase(Locale.ROOT);
        for (Class<?> k = cls; k != null && k != DataSupport.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                Column c = f.getAnnotation(Column.class);
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())
                        || f.isSynthetic() || (c != null && c.ignore())) continue;
                f.setAccessible(true);
                Class<?> type = f.getType();
                if (f.getName().equals("id") && (type == int.class || type == long.class)) {
                    id = f;
                } else if (plain(type)) {
                    columns.add(f);
                    byColumn.put(f.getName().toLowerCase(Locale.ROOT), f);
                } else if (MAPPED.contains(type)) {
                    toOne.add(f);
                    fks.add(fk(type));
                } else if (Collection.class.isAssignableFrom(type)) {
                    Class<?> e = elem(f);
                    if (MAPPED.contains(e)) toMany.add(f);
                    else if (plain(e)) generic.add(f);
                }
            }
        }
    }

    static Table of(Class<?> cls) {
        Table t = ALL.get(cls);
        if (t == null) ALL.put(cls, t = new Table(cls));
        return t;
    }

    /** The database of the context LitePal was last given (reopened when that changes). */
    static SQLiteDatabase db() {
        Context c = LitePal.getContext();
        if (db == null || c != dbContext) open(c);
        return db;
    }

    private static void open(Context c) {
        if (db != null) db.close();
        db = null;
        String dbName = "litepal";
        List<Class<?>> classes = new ArrayList<>();
        try (InputStream in = c.getAssets().open("litepal.xml")) {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, "UTF-8");
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                if ("dbname".equals(p.getName())) dbName = p.getAttributeValue(null, "value");
                if ("mapping".equals(p.getName())) classes.add(Class.forName(
                        p.getAttributeValue(null, "class"), false, Table.class.getClassLoader()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("assets/litepal.xml", e);
        }
        MAPPED.clear();
        MAPPED.addAll(classes);
        ALL.clear();
        for (Class<?> k : classes) {
            for (Field f : of(k).toMany) of(elem(f)).fks.add(fk(k));
        }
        SQLiteDatabase d = c.openOrCreateDatabase(dbName + ".db", Context.MODE_PRIVATE, null);
        for (Class<?> k : classes) {
            Table t = of(k);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + t.name
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : t.columns) sql.append(", ").append(q(f.getName())).append(' ').append(type(f.getType()));
            for (String fk : t.fks) sql.append(", ").append(fk).append(" INTEGER");
            d.execSQL(sql.append(')').toString());
            for (Field f : t.generic) {
                d.execSQL("CREATE TABLE IF NOT EXISTS " + t.generic(f) + " (" + q(f.getName()) + ' '
                        + type(elem(f)) + ", " + fk(k) + " INTEGER)");
            }
        }
        db = d;
        dbContext = c;
    }

    String generic(Field f) {
        return name + "_" + f.getName().toLowerCase(Locale.ROOT);
    }

    static String fk(Class<?> cls) {
        return cls.getSimpleName().toLowerCase(Locale.ROOT) + "_id";
    }

    /** Quoted column name (DetInfo has a field called "inner", an SQL keyword). */
    static String q(String column) {
        return "\"" + column + "\"";
    }

    static Class<?> elem(Field f) {
        Type t = f.getGenericType();
        if (t instanceof ParameterizedType) {
            Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (a instanceof Class) return (Class<?>) a;
        }
        return Object.class;
    }

    private static boolean plain(Class<?> c) {
        return c.isPrimitive() || c == String.class || c == byte[].class || c == Boolean.class
                || c == Character.class || (Number.class.isAssignableFrom(c) && c.getName().startsWith("java.lang."));
    }

    private static String type(Class<?> c) {
        if (c == byte[].class) return "BLOB";
        if (c == double.class || c == float.class || c == Double.class || c == Float.class) return "REAL";
        if (c == String.class || c == char.class || c == Character.class) return "TEXT";
        return "INTEGER";
    }

    static void put(ContentValues cv, String key, Object v) {
        if (v instanceof Boolean) cv.put(key, (Boolean) v ? 1 : 0);
        else if (v instanceof byte[]) cv.put(key, (byte[]) v);
        else if (v instanceof Double || v instanceof Float) cv.put(key, ((Number) v).doubleValue());
        else if (v instanceof Number) cv.put(key, ((Number) v).longValue());
        else cv.put(key, String.valueOf(v));
    }

    /** Column i as the field type wants it; null for SQL NULL. */
    static Object read(Cursor c, int i, Class<?> t) {
        if (c.isNull(i)) return null;
        if (t == String.class) return c.getString(i);
        if (t == byte[].class) return c.getBlob(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
        if (t == char.class || t == Character.class) {
            String s = c.getString(i);
            return s.isEmpty() ? null : s.charAt(0);
        }
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == byte.class || t == Byte.class) return (byte) c.getInt(i);
        return c.getInt(i);
    }

    static void set(Field f, Object o, Object v) throws IllegalAccessException {
        if (v != null || !f.getType().isPrimitive()) f.set(o, v);
    }

    void setId(Object o, long rowId) throws IllegalAccessException {
        if (id != null) id.set(o, id.getType() == long.class ? (Object) rowId : (Object) (int) rowId);
    }
}
