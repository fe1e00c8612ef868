package io.v.nutz.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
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

    public Pagination list(PageForm pageForm, Sql sql) {
        return listPage(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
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
        sql.setCallback(Sqls.callback.map());
        dao().execute(sql);
        return sql.getObject(NutMap.class);
    }
}
