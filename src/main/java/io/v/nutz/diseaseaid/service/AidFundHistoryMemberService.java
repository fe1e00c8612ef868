/*
 * Gives AidFundHistoryMember the shared ViService operations. The container builds it with the dao
 * bean as its constructor argument.
 */
package io.v.nutz.diseaseaid.service;

import io.v.nutz.diseaseaid.model.AidFundHistoryMember;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class AidFundHistoryMemberService extends ViService<AidFundHistoryMember> {

    public AidFundHistoryMemberService(Dao dao) {
        super(dao);
    }
}
