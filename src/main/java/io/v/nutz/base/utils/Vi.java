/*
 * Groups data-access helpers: a menu icon lookup, the logged-in user's union id, conditional Cnd
 * building, guards for column names and sort directions spliced into SQL, and removal of uploaded
 * files. The static helpers need no instance. getIconByPath and deleteSysFiles use the injected
 * Dao, so they work only on the IoC bean.
 */
package io.v.nutz.base.utils;

import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;

@IocBean
public class Vi {

    /**
     * Matches a plain identifier with an optional single alias prefix. For example, u.username
     * passes, while u.a.b and "name desc" fail.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    @Inject
    private Dao dao;

    /**
     * 菜单地址对应的图标
     */
    public String getIconByPath(String path) {
        Sql sql = Sqls.fetchString("SELECT icon FROM sys_menu WHERE href = @href LIMIT 1").setParam("href", path);
        return dao.execute(sql).getString();
    }

    public static String getUnionId() {
        Sys_user user = ShiroUtil.getPrincipal();
        // A null principal gives a null union id.
        return user == null ? null : user.getUnionid();
    }

    /**
     * 值不为空时才追加条件
     */
    public static Cnd cndPlus(Cnd cnd, String name, String op, Object value) {
        if (isNotBlank(value)) {
            cnd.and(name, op, value);
        }
        return cnd;
    }

    /**
     * Returns false at the first value that is null or whose toString is blank. For example, ("a",
     * " ") gives false, and calling it with no arguments gives true.
     */
    public static boolean isNotBlank(Object... values) {
        for (Object value : values) {
            if (value == null || Strings.isBlank(value.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 列名会原样拼进 SQL，只接受普通标识符（可带表别名）
     */
    public static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }

    public static boolean isOrderDirection(String dir) {
        return "asc".equalsIgnoreCase(dir) || "desc".equalsIgnoreCase(dir);
    }

    /**
     * 删除 JSON 数组中列出的文件记录及其文件
     */
    public void deleteSysFiles(String json) {
        if (Strings.isBlank(json)) {
            return;
        }
        List<Sys_file> files = Json.fromJsonAsList(Sys_file.class, json);
        for (Sys_file file : files) {
            // The disk path comes from the stored row, not from the JSON. The row is cleared by id
            // even when no stored record or path is found.
            Sys_file stored = dao.fetch(Sys_file.class, file.getId());
            if (stored != null && Strings.isNotBlank(stored.getPath())) {
                new File(stored.getPath()).delete();
            }
            dao.clear(Sys_file.class, Cnd.where("id", "=", file.getId()));
        }
    }
}
