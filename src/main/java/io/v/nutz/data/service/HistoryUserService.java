/*
 * Gives UserHistory rows the shared ViService operations, built with the container's dao bean.
 */
package io.v.nutz.data.service;

import io.v.nutz.data.model.UserHistory;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class HistoryUserService extends ViService<UserHistory> {

    public HistoryUserService(Dao dao) {
        super(dao);
    }
}
