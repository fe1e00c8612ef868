/*
 * Static helpers over the current Shiro subject. The session principal is used only for its id:
 * getPrincipal swaps it for the cached Sys_user from SysUserService, so updated profile data
 * appears once that cache entry is dropped.
 */
package io.v.nutz.util;

import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;

import java.util.Arrays;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.nutz.lang.Mirror;
import org.nutz.boot.AppContext;

public class ShiroUtil {

    /**
     * 当前登录用户，取自 SysUserService 的缓存，deleteCache 之后重新读库
     */
    public static Sys_user getPrincipal() {
        Sys_user user = (Sys_user) SecurityUtils.getSubject().getPrincipal();
        return user == null ? null : AppContext.getDefault().getIoc().get(SysUserService.class).getCached(user.getId());
    }

    public static Object getPrincipalProperty(String name) {
        Sys_user user = getPrincipal();
        return user == null ? null : Mirror.me(Sys_user.class).getValue(user, name);
    }

    public static String getUserId() {
        // Reads the id straight from the session principal and does not touch the cache or the
        // database.
        Sys_user user = (Sys_user) SecurityUtils.getSubject().getPrincipal();
        return user == null ? null : user.getId();
    }

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }

    public static boolean hasAnyRoles(String roles) {
        Subject subject = SecurityUtils.getSubject();
        // roles is a comma list, and each name is trimmed, so "a, b" matches a subject holding b.
        // The result is true on the first match.
        return Arrays.stream(roles.split(",")).map(String::trim).anyMatch(subject::hasRole);
    }
}
