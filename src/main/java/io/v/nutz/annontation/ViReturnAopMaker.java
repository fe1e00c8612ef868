/*
 * Registers, under the IoC name $aop_viReturn, the interceptor woven into every method marked
 * @ViReturn. makeIt hands back the same shared WRAPPER instance for each method.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.InterceptorChain;
import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.log.Log;
import org.nutz.log.Logs;

/**
 * 为带 @ViReturn 的动作织入返回值包装
 */
@IocBean(name = "$aop_viReturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

    private static final Log log = Logs.get();

    private static final MethodInterceptor WRAPPER = (InterceptorChain chain) -> {
        try {
            chain.doChain();
            Object value = chain.getReturn();
            chain.setReturnValue(value instanceof Result ? value : Result.success(value));
        } catch (Throwable e) {
            // The thrown error is unwrapped first, so the message comes from the real cause. When
            // that message is null, its toString is used instead, so Result.error never gets a
            // null text.
            Throwable cause = Lang.unwrapThrow(e);
            log.warn("action failed", cause);
            chain.setReturnValue(Result.error(cause.getMessage() == null ? cause.toString() : cause.getMessage()));
        }
    };

    @Override
    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return List.of(WRAPPER);
    }
}
