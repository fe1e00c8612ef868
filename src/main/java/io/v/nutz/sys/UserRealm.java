/*
 * Shiro realm that authenticates against user rows and builds roles and permissions from the role
 * and menu tables. Login finds the row by login name and passes the stored hash and salt to a
 * SHA-256 matcher. Authorization reads the stored Sys_user principal's id and runs two queries
 * with it.
 */
package io.v.nutz.sys;

import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;

import java.util.HashSet;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 读取 user 表登录；角色取 sys_role.code，权限取 sys_menu.permission
 */
@IocBean
public class UserRealm extends AuthorizingRealm {

    @Inject
    private SysUserService sysUserService;

    public UserRealm() {
        // Stored passwords must be the SHA-256 hash of the password with its salt. The matcher's
        // defaults expect one iteration and hex encoding.
        setCredentialsMatcher(new HashedCredentialsMatcher(Sha256Hash.ALGORITHM_NAME));
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        String loginname = ((UsernamePasswordToken) token).getUsername();
        Sys_user user = sysUserService.fetch(Cnd.where("loginname", "=", loginname));
        if (user == null) {
            // Only an unknown login name is rejected here; a wrong password is caught afterwards
            // by the credentials matcher.
            throw new UnknownAccountException(loginname);
        }
        // The whole Sys_user becomes the principal, which is why doGetAuthorizationInfo can cast
        // it back. The salt's string is turned into bytes for hashing.
        return new SimpleAuthenticationInfo(user, user.getPassword(), ByteSource.Util.bytes(user.getSalt()), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        String userId = ((Sys_user) principals.getPrimaryPrincipal()).getId();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        // Role codes reach the user through sys_user_role; a user with no roles gets an empty set.
        info.setRoles(new HashSet<>(sysUserService.dao().execute(Sqls.queryString("""
                SELECT r.code FROM sys_role r JOIN sys_user_role ur ON ur.roleId = r.id WHERE ur.userId = @userId
                """).setParam("userId", userId)).getList(String.class)));
        // DISTINCT drops duplicates when several roles share a menu. The NOT NULL filter skips
        // menus without a permission.
        info.setStringPermissions(new HashSet<>(sysUserService.dao().execute(Sqls.queryString("""
                SELECT DISTINCT m.permission FROM sys_menu m
                    JOIN sys_role_menu rm ON rm.menuId = m.id
                    JOIN sys_user_role ur ON ur.roleId = rm.roleId
                WHERE ur.userId = @userId AND m.permission IS NOT NULL
                """).setParam("userId", userId)).getList(String.class)));
        return info;
    }
}
