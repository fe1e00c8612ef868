/*
 * Serves Sys_user records and keeps an in-memory cache of users with their "union" link already
 * loaded. getCached fills an entry on the first request for an id, and deleteCache drops it so the
 * next getCached reads the database again.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysUserService extends ViService<Sys_user> {

    public SysUserService(Dao dao) {
        super(dao);
    }

    /**
     * 登录用户的缓存，按用户 id
     */
    private final Map<String, Sys_user> cache = new ConcurrentHashMap<>();

    public Sys_user getCached(String id) {
        // computeIfAbsent stores nothing when the loader returns null, so an id with no user is
        // looked up again on every call instead of being cached as missing.
        return cache.computeIfAbsent(id, key -> {
            Sys_user user = fetch(key);
            return user == null ? null : dao().fetchLinks(user, "union");
        });
    }

    /**
     * 用户资料变更后清除缓存，下一次请求重新读取
     */
    public void deleteCache(String id) {
        cache.remove(id);
    }
}
