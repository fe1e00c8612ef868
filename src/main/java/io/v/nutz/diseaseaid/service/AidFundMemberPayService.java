/*
 * Creates this year's fee rows for fund members with a single INSERT ... SELECT and returns how
 * many rows were added.
 */
package io.v.nutz.diseaseaid.service;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.diseaseaid.mode.AidFundMemberMode;
import io.v.nutz.diseaseaid.model.AidFundMemberPay;
import io.v.nutz.service.ViService;
import io.v.nutz.web.commons.base.Globals;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class AidFundMemberPayService extends ViService<AidFundMemberPay> {

    public AidFundMemberPayService(Dao dao) {
        super(dao);
    }

    /**
     * 为今年还没有缴费记录的正常会员生成一条未缴费记录，金额取配置 aidfund.fee
     */
    public int createMemberPayList() {
        // NOT EXISTS adds rows only for NORMAL members who still lack one this year. For example,
        // 50 members of whom 48 already have rows gives 2. Ids are UUIDs with the hyphens removed,
        // and the money comes from the aidfund.fee setting.
        return dao().execute(Sqls.create("""
                INSERT INTO aid_fund_member_pay ( id, userId, `year`, money, payed )
                SELECT REPLACE( UUID(), '-', '' ), u.id, @year, @money, 0 FROM `user` u
                WHERE u.aidFundMember = @member
                    AND NOT EXISTS ( SELECT 1 FROM aid_fund_member_pay p WHERE p.userId = u.id AND p.`year` = @year )
                """).setParam("year", DateUtil.getYear())
                .setParam("money", Globals.MyConfig.getDouble("aidfund.fee"))
                .setParam("member", AidFundMemberMode.NORMAL.getCode())).getUpdateCount();
    }
}
