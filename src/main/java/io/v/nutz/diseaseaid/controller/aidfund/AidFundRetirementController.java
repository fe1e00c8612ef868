/*
 * Drives one review step for fund membership applications: a filtered, paged list of application
 * records and a pass or reject decision on one record. Each decision first stores an Audit row
 * stamped with the reviewer's login name, user name and time. It then points the record's
 * retirementAuditId at that row and moves stateId to 3020 on pass or 3013 on reject.
 */
package io.v.nutz.diseaseaid.controller.aidfund;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.diseaseaid.feature.AidFundFeature;
import io.v.nutz.diseaseaid.model.AidFundMemberAuditRecord;
import io.v.nutz.diseaseaid.service.AidFundMemberAuditRecordService;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.util.ShiroUtil;

import java.util.Date;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/aidfund/retirement")
public class AidFundRetirementController {
    @Inject
    private AidFundMemberAuditRecordService aidFundMemberAuditRecordService;
    @Inject
    private AuditService auditService;

    @At("")
    @Ok("beetl:platform/diseaseaid/aidfund/retirement.html")
    @RequiresPermissions("aidfund.retirement")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("aidfund.retirement")
    public Object pageData(PageForm pageForm, AidFundFeature.Condition.PageParam pageParam, String applyYear,boolean isAudit) {
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("SELECT\n" +
                "	aid.*,\n" +
                "	u.username,\n" +
                "	u.loginname,\n" +
                "	u.sex,\n" +
                "	u.mobile,\n" +
                "	u.unionname,\n" +
                "	u.unitname,\n" +
                "	u.personType,\n" +
                "	st.stateName,\n" +
                "	st.stateColor\n" +
                "FROM\n" +
                "	aid_fund_member_audit_record aid\n" +
                "	LEFT JOIN `user` u ON aid.userId = u.id\n" +
                "	LEFT JOIN audit_state st ON st.stateId = aid.stateId $condition\n");
        cnd.and(pageForm);
        if (isAudit) {
            cnd.and("aid.stateId","=",3010);
        }else {
            // The expression group keeps the OR in its own parentheses, so the page and year
            // conditions still apply to both alternatives.
            cnd.and(Cnd.exps("aid.stateId","in",List.of(3010,3013)).or("retirementAuditId","is not",null));
        }
        // applyYear is matched against the year of applyTime. The condition is added through
        // andExcludeEmpty.
        cnd.andExcludeEmpty("YEAR(aid.applyTime)","=",applyYear);
        // Sorts by state, then by isJoin in descending order, then by source.
        cnd.asc("aid.stateId");
        cnd.desc("aid.isJoin");
        cnd.asc("aid.source");
        pageParam.participate(cnd);
        sql.setCondition(cnd);
        return aidFundMemberAuditRecordService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("aidfund.retirement")
    public Object doReview(String id,boolean pass,Audit audit){
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        audit.setAuditTime(new Date());
        // The insert must come first, because the returned Audit carries the id that is linked to
        // the record.
        audit= auditService.insert(audit);
        AidFundMemberAuditRecord aidFundMemberAuditRecord = aidFundMemberAuditRecordService.fetch(id);
        aidFundMemberAuditRecord.setRetirementAuditId(audit.getId());
        // A rejected record gets 3013, which the non-audit list above still shows.
        aidFundMemberAuditRecord.setStateId(pass?3020:3013);
        aidFundMemberAuditRecordService.update(aidFundMemberAuditRecord);
        return null;
    }


}
