/*
 * Builds the to-do list for the fund-member audit stages. getAgenda returns one entry per review
 * stage the current user may act on. Each entry holds a shared title, the stage page url, an icon
 * looked up by that url, a label and the number of records waiting in that stage. The three count
 * methods are routes of their own, and getAgenda also calls them directly to fill each number.
 */
package io.v.nutz.diseaseaid.controller.aidfund;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.diseaseaid.service.AidFundMemberAuditRecordService;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 基金会待办列表
 */
@IocBean
@At("/platform/aid/fund/agent")
@Ok("json:full")
public class AidAgentController {
    
    /**
     * Page paths of the three review stages. Each path serves both as the entry's url and as the
     * key for the icon lookup.
     */
    private static final String SUB = "/platform/aidfund/sub", 
    							RET = "/platform/aidfund/retirement",
    							FOU = "/platform/aidfund/foundation";
    
    @Inject
    private Vi vi;

    @Inject
    private AidFundMemberAuditRecordService aidFundMemberAuditRecordService;

    @At
    @ViReturn
    public Object getAgenda() {
        String title = "【基金会员】";
        List<NutMap> result = new ArrayList<>();
        // sysadmin gets all three entries without any further role checks.
        if (ShiroUtil.hasAnyRoles("sysadmin")) {
            result.add(new NutMap().setv("title", title).setv("url", SUB)
                    .setv("iconClass", vi.getIconByPath(SUB)).setv("label", "部门工会审核").setv("number", getSubCount()));
            result.add(new NutMap().setv("title", title).setv("url", RET)
                    .setv("iconClass", vi.getIconByPath(RET)).setv("label", "离退休干部审核").setv("number", getRetCount()));
            result.add(new NutMap().setv("title", title).setv("url", FOU)
                    .setv("iconClass", vi.getIconByPath(FOU)).setv("label", "基金会审核").setv("number", getFouCount()));
        } else {
            // The three checks are independent ifs, so a user holding several roles gets several
            // entries, always in the order sub, retirement, foundation.
            if (ShiroUtil.hasAnyRoles("H06,gh01")) {
                result.add(new NutMap().setv("title", title).setv("url", SUB)
                        .setv("iconClass", vi.getIconByPath(SUB)).setv("label", "部门工会审核").setv("number", getSubCount()));
            }
            if (ShiroUtil.hasAnyRoles("ltxgbc")) {
                result.add(new NutMap().setv("title", title).setv("url", RET)
                        .setv("iconClass", vi.getIconByPath(RET)).setv("label", "离退休干部审核").setv("number", getRetCount()));
            }
            if (ShiroUtil.hasAnyRoles("HZ")) {
                result.add(new NutMap().setv("title", title).setv("url", FOU)
                        .setv("iconClass", vi.getIconByPath(FOU)).setv("label", "基金会审核").setv("number", getFouCount()));
            }
        }
        return result;
    }

    /**
     * Counts records in state 3000, the state apply gives to applicants who are not retired. Users
     * other than sysadmin see only records whose applicant belongs to their own union, which the
     * join on `user` makes possible.
     */
    @At
    public Integer getSubCount() {
        Cnd cnd = Cnd.NEW();
        // $condition is replaced with the WHERE clause built from cnd when setCondition runs
        // below.
        Sql sql = Sqls.create("SELECT COUNT(1) FROM aid_fund_member_audit_record aid "
        		+ 			  "LEFT JOIN `user` us ON aid.userId=us.id $condition\n");
        cnd.and("aid.stateId", "=", 3000);
        if (!ShiroUtil.hasAnyRoles("sysadmin")) {
            cnd.and("us.unionid", "=", Vi.getUnionId());
        }
        sql.setCondition(cnd);
        return aidFundMemberAuditRecordService.count(sql);
    }

    @At
    public Integer getRetCount() {
        // State 3010 is the state apply gives to retired applicants; this count is not narrowed by
        // union.
        return aidFundMemberAuditRecordService.count(Cnd.where("stateId", "=", 3010));
    }

    @At
    public Integer getFouCount() {
        // State 3020 is the state that the foundation pageData filters on when isAudit is set;
        // this count is not narrowed by union.
        return aidFundMemberAuditRecordService.count(Cnd.where("stateId", "=", 3020));
    }
}
