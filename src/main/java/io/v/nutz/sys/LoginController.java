/*
 * Serves the login page at the root path and logs in through Shiro with a username and password
 * token. Logging out ends the Shiro session and redirects to the root.
 */
package io.v.nutz.sys;

import cn.wizzer.framework.base.Result;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;

/**
 * 登录页、登录与退出
 */
@IocBean
public class LoginController {

    @At("/")
    @Ok("beetl:login.html")
    public void index() {
    }

    @At("/platform/login/doLogin")
    @POST
    @Ok("json")
    public Result doLogin(String loginname, String password) {
        try {
            SecurityUtils.getSubject().login(new UsernamePasswordToken(loginname, password));
            return Result.success();
        } catch (AuthenticationException e) {
            return Result.error("用户名或密码错误");
        }
    }

    @At("/platform/login/logout")
    @Ok(">>:/")
    public void logout() {
        SecurityUtils.getSubject().logout();
    }
}
