/*
 * Registers a Dao-backed service for Sys_signature records with the IoC container, built on the
 * shared ViService base.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_signature;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysSignatureService extends ViService<Sys_signature> {

    public SysSignatureService(Dao dao) {
        super(dao);
    }
}
