/*
 * Extends the framework service with raw-SQL helpers. Each helper sets a callback on a Sql, runs
 * it through the Dao and reads the result as records, maps, entities or a single map.
 */
package io.v.nutz.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

public class ViService<T> extends BaseServiceImpl<T> {

    public ViService(Dao dao) {
        super(dao);
    }

    public ViService(Dao dao, Class<T> entityClass) {
        super(dao);
        setEntityType(entityClass);
    }

    /**
     * 一页数据，形如 listPage 的结果；总数取自 FOUND_ROWS()，列名相同的联表查询也能计数
     */
    public Pagination list(PageForm pageForm, Sql sql) {
        // Rewrites the leading SELECT (case-insensitive, leading whitespace allowed) to SELECT
        // SQL_CALC_FOUND_ROWS, then runs the paged query and SELECT FOUND_ROWS() in one execute
        // call. For example, 23 matches with page size 10 give a total of 23 and at most 10
        // records.
        Pager pager = dao().createPager(pageForm.getPageNumber(), pageForm.getPageSize());
        sql.setSourceSql(sql.getSourceSql().replaceFirst("(?i)^\\s*SELECT", "SELECT SQL_CALC_FOUND_ROWS"));
        sql.setCallback(Sqls.callback.records()).setPager(pager);
        Sql found = Sqls.fetchInt("SELECT FOUND_ROWS()");
        dao().execute(sql, found);
        return new Pagination(pager.getPageNumber(), pager.getPageSize(), found.getInt(), sql.getList(Record.class));
    }

    public List<NutMap> listMap(Sql sql) {
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    public <E> List<E> listEntity(Sql sql, Class<E> entityClass) {
        sql.setCallback(Sqls.callback.entities());
        sql.setEntity(dao().getEntity(entityClass));
        dao().execute(sql);
        return sql.getList(entityClass);
    }

    public NutMap fetch(Sql sql) {
        // Returns one row as a map, read through the single-map callback.
        sql.setCallback(Sqls.callback.map());
        dao().execute(sql);
        return sql.getObject(NutMap.class);
    }
}
