/*
 * Every public call funnels through run(), which takes the class lock, begins a transaction on
 * Table.db() and marks it successful only when the work returns, wrapping checked exceptions in
 * IllegalStateException. store() writes one object, the keys of its linked objects and its value
 * lists. query() rebuilds objects from cursor rows by reflection. deleteChildren() clears
 * associated rows before their parent rows go.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for LitePal 1.x's org.litepal.crud.DataSupport (base class of the models), over
 * android.database.sqlite, with the members the app calls. Values always go in as SQL parameters;
 * the where/order text is the app's. Every call holds one lock and runs in one transaction.
 * A save writes the non-null fields (insert first, then update by row id), the ids of saved
 * associated objects and the value lists; finds without an order return rows in id order, and
 * eager finds fill associations one level deep.
 */
public class DataSupport {

    /** Row id, also for models without an "id" field; 0 = not saved. */
    transient long baseObjId;

    interface Work<R> {
        R run(SQLiteDatabase db) throws Exception;
    }

    static <R> R run(Work<R> work) {
        synchronized (DataSupport.class) {
            SQLiteDatabase db = Table.db();
            db.beginTransaction();
            try {
                R r = work.run(db);
                db.setTransactionSuccessful();
                return r;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                db.endTransaction();
            }
        }
    }

    static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? new String[0]
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /* ---------------------------------- static API ---------------------------------- */

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static ClusterQuery order(String column) {
        return new ClusterQuery(null).order(column);
    }

    public static <T> T find(Class<T> modelClass, long id, boolean isEager) {
        List<T> list = run(db -> query(db, modelClass, "id = ?", new String[]{String.valueOf(id)}, null, "1", isEager));
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> List<T> findAll(Class<T> modelClass, boolean isEager, long... ids) {
        String[] args = new String[ids.length];
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            in.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        String where = ids.length == 0 ? null : "id IN (" + in + ")";
        return run(db -> query(db, modelClass, where, args, null, null, isEager));
    }

    public static <T extends DataSupport> void saveAll(Collection<T> collection) {
        run(db -> {
            for (T model : collection) model.store(db);
            return null;
        });
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return run(db -> {
            Table t = Table.of(modelClass);
            String where = clause(conditions);
            String[] args = args(conditions);
            deleteChildren(db, modelClass, "IN (SELECT id FROM " + t.name
                    + (where == null ? ")" : " WHERE " + where + ")"), args);
            return db.delete(t.name, where, args);
        });
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return run(db -> db.update(Table.of(modelClass).name, values, clause(conditions), args(conditions)));
    }

    public static boolean isExist(Class<?> modelClass, String... conditions) {
        return count(modelClass, clause(conditions), args(conditions)) > 0;
    }

    /* --------------------------------- instance API --------------------------------- */

    public boolean save() {
        try {
            saveThrows();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Saves this object only (never through an overriding save()); throws on failure. */
    public void saveThrows() {
        run(db -> {
            store(db);
            return null;
        });
    }

    /** Updates every row the conditions match with this object's values, or saves it when none. */
    public boolean saveOrUpdate(String... conditions) {
        if (clause(conditions) == null) return save();
        List<? extends DataSupport> found = where(conditions).find(getClass());
        if (found.isEmpty()) return save();
        try {
            run(db -> {
                for (DataSupport row : found) {
                    baseObjId = row.baseObjId;
                    store(db);
                }
                return null;
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Deletes this row with the rows of its one-to-many associations and value lists. */
    public int delete() {
        return run(db -> {
            if (baseObjId == 0) return 0;
            String[] id = {String.valueOf(baseObjId)};
            deleteChildren(db, getClass(), "= ?", id);
            int n = db.delete(Table.of(getClass()).name, "id = ?", id);
            baseObjId = 0;
            return n;
        });
    }

    /* ----------------------------------- internals ----------------------------------- */

    final void store(SQLiteDatabase db) throws Exception {
        Table t = Table.of(getClass());
        ContentValues cv = new ContentValues();
        for (Field f : t.columns) {
            Object v = f.get(this);
            if (v != null) Table.put(cv, Table.q(f.getName()), v);
        }
        for (Field f : t.toOne) {
            DataSupport one = (DataSupport) f.get(this);
            if (one != null && one.baseObjId > 0) cv.put(Table.fk(f.getType()), one.baseObjId);
        }
        if (baseObjId == 0) {
            baseObjId = db.insertOrThrow(t.name, "id", cv);
            t.setId(this, baseObjId);
        } else if (cv.size() > 0) {
            db.update(t.name, cv, "id = ?", new String[]{String.valueOf(baseObjId)});
        }
        String me = String.valueOf(baseObjId);
        String fk = Table.fk(getClass());
        for (Field f : t.toMany) {
            Collection<?> many = (Collection<?>) f.get(this);
            if (many == null) continue;
            ContentValues link = new ContentValues();
            link.put(fk, baseObjId);
            for (Object o : many) {
                long child = ((DataSupport) o).baseObjId;
                if (child > 0) db.update(Table.of(o.getClass()).name, link, "id = ?", new String[]{String.valueOf(child)});
            }
        }
        for (Field f : t.generic) {
            Collection<?> values = (Collection<?>) f.get(this);
            if (values == null) continue;
            db.delete(t.generic(f), fk + " = ?", new String[]{me});
            for (Object v : values) {
                ContentValues row = new ContentValues();
                if (v != null) Table.put(row, Table.q(f.getName()), v);
                row.put(fk, baseObjId);
                db.insertOrThrow(t.generic(f), null, row);
            }
        }
    }

    private static void deleteChildren(SQLiteDatabase db, Class<?> modelClass, String idTest, String[] args) {
        Table t = Table.of(modelClass);
        String fk = Table.fk(modelClass) + " " + idTest;
        for (Field f : t.toMany) db.delete(Table.of(Table.elem(f)).name, fk, args);
        for (Field f : t.generic) db.delete(t.generic(f), fk, args);
    }

    static int count(Class<?> modelClass, String where, String[] args) {
        return run(db -> (int) DatabaseUtils.queryNumEntries(db, Table.of(modelClass).name, where, args));
    }

    static <T> List<T> query(SQLiteDatabase db, Class<T> modelClass, String where, String[] args,
                             String order, String limit, boolean eager) throws Exception {
        Table t = Table.of(modelClass);
        Constructor<T> make = modelClass.getDeclaredConstructor();
        make.setAccessible(true);
        List<T> list = new ArrayList<>();
        List<long[]> ones = new ArrayList<>();
        try (Cursor c = db.query(t.name, null, where, args, null, null, order == null ? "id" : order, limit)) {
            while (c.moveToNext()) {
                T o = make.newInstance();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getColumnName(i).toLowerCase(Locale.ROOT);
                    if (column.equals("id")) {
                        ((DataSupport) o).baseObjId = c.getLong(i);
                        t.setId(o, c.getLong(i));
                    } else if (t.byColumn.containsKey(column)) {
                        Field f = t.byColumn.get(column);
                        Table.set(f, o, Table.read(c, i, f.getType()));
                    }
                }
                long[] fks = new long[t.toOne.size()];
                for (int k = 0; k < fks.length; k++) {
                    int i = c.getColumnIndex(Table.fk(t.toOne.get(k).getType()));
                    fks[k] = i < 0 || c.isNull(i) ? 0 : c.getLong(i);
                }
                list.add(o);
                ones.add(fks);
            }
        }
        for (int n = 0; n < list.size(); n++) {
            T o = list.get(n);
            String[] me = {String.valueOf(((DataSupport) o).baseObjId)};
            for (Field f : t.generic) {
                try (Cursor c = db.query(t.generic(f), new String[]{Table.q(f.getName())},
                        Table.fk(modelClass) + " = ?", me, null, null, "rowid")) {
                    if (c.getCount() == 0) continue;
                    @SuppressWarnings("unchecked") Collection<Object> values = (Collection<Object>) f.get(o);
                    if (values == null) f.set(o, values = new ArrayList<>());
                    while (c.moveToNext()) values.add(Table.read(c, 0, Table.elem(f)));
                }
            }
            if (!eager) continue;
            for (int k = 0; k < t.toOne.size(); k++) {
                long id = ones.get(n)[k];
                if (id == 0) continue;
                Field f = t.toOne.get(k);
                List<?> one = query(db, f.getType(), "id = ?", new String[]{String.valueOf(id)}, null, "1", false);
                if (!one.isEmpty()) f.set(o, one.get(0));
            }
            for (Field f : t.toMany) {
                @SuppressWarnings("unchecked") Collection<Object> many = (Collection<Object>) f.get(o);
                if (many == null) f.set(o, many = new ArrayList<>());
                many.addAll(query(db, Table.elem(f), Table.fk(modelClass) + " = ?", me, null, null, false));
            }
        }
        return list;
    }
}
