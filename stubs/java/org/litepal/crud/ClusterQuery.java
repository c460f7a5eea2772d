/*
 * Keeps a split where clause, its arguments and an order, then finds or counts through
 * DataSupport.
 */
package org.litepal.crud;

import java.util.List;

/**
 * Stands in for LitePal 1.x's org.litepal.crud.ClusterQuery: the chain after
 * DataSupport.where(...) / order(...). See DataSupport.
 */
public class ClusterQuery {
    private final String where;
    private final String[] args;
    private String order;

    ClusterQuery(String[] conditions) {
        where = DataSupport.clause(conditions);
        args = DataSupport.args(conditions);
    }

    public ClusterQuery order(String column) {
        order = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return find(modelClass, false);
    }

    public <T> List<T> find(Class<T> modelClass, boolean isEager) {
        return DataSupport.run(db -> DataSupport.query(db, modelClass, where, args, order, null, isEager));
    }

    public <T> T findFirst(Class<T> modelClass, boolean isEager) {
        List<T> list = DataSupport.run(db -> DataSupport.query(db, modelClass, where, args, order, "1", isEager));
        return list.isEmpty() ? null : list.get(0);
    }

    public int count(Class<?> modelClass) {
        return DataSupport.count(modelClass, where, args);
    }
}
