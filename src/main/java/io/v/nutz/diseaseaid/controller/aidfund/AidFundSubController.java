/*
 * Drives the union-level review of fund membership applications, scoped to the caller's union
 * unless they hold the sysadmin role. The list can be narrowed to state 3000 and to an application
 * year. A decision stores an Audit row for the reviewer, links it to the record as unionAuditId,
 * and sets stateId to 3020 on pass or 3015 on reject. Both pageData and doReview compare against
 * the union id from getUnionId.
 */
package io.v.nutz.diseaseaid.controller.aidfund;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.diseaseaid.feature.AidFundFeature;
import io.v.nutz.diseaseaid.model.AidFundMemberAuditRecord;
import io.v.nutz.diseaseaid.service.AidFundMemberAuditRecordService;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;

import java.util.Date;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/aidfund/sub")
@RequiresAuthentication
public class AidFundSubController {
    @Inject
    private AidFundMemberAuditRecordService aidFundMemberAuditRecordService;

    @Inject
    private AuditService auditService;

    /**
     * Gives the id of the logged-in user's union, or an empty string when that user has no union.
     */
    private String getUnionId(){
        Sys_user user = ShiroUtil.getPrincipal();
        Sys_union unit = user.getUnion();
        return unit == null ? "" : unit.getId();
    }

    @At("")
    @Ok("beetl:platform/diseaseaid/aidfund/sub.html")
    @RequiresPermissions("aidfund.sub")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, AidFundFeature.Condition.PageParam pageParam,String applyYear,boolean isAudit){
        CndPlus cnd=CndPlus.create();
        Sql sql= Sqls.create("SELECT\n" +
                "	afmar.*,\n" +
                "	st.stateName,\n" +
                "	st.stateColor\n" +
                "FROM\n" +
                "	`aid_fund_member_audit_record` afmar\n" +
                "	LEFT JOIN audit_state st ON st.stateId = afmar.stateId\n" +
                "	LEFT JOIN `user` u ON u.id = afmar.userId $condition\n");
        cnd.and(pageForm);
        if(isAudit){
            cnd.and("afmar.stateId","=",3000);
        }
        // Non-sysadmin callers see only records whose unionId equals their own union id. A caller
        // without a union is compared against the empty string.
        if(!ShiroUtil.hasAnyRoles("sysadmin")){
            cnd.and("afmar.unionId","=",getUnionId());
        }
        cnd.andExcludeEmpty("YEAR(afmar.applyTime)","=",applyYear);
        cnd.asc("afmar.stateId");
        cnd.desc("afmar.isJoin");
        cnd.asc("afmar.source");
        pageParam.participate(cnd);
        sql.setCondition(cnd);
        return aidFundMemberAuditRecordService.list(pageForm,sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("aidfund.sub")
    public Object doReview(String id,boolean pass,Audit audit){
        AidFundMemberAuditRecord aidFundMemberAuditRecord = aidFundMemberAuditRecordService.fetch(id);
        // Checked before any Audit is inserted, so a refused review leaves no audit row behind.
        if (!ShiroUtil.hasAnyRoles("sysadmin") && !getUnionId().equals(aidFundMemberAuditRecord.getUnionId())) {
            return Result.error("只能审核本分工会的申请");
        }
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        audit.setAuditTime(new Date());
        audit= auditService.insert(audit);
        aidFundMemberAuditRecord.setUnionAuditId(audit.getId());
        // Reject sets 3015 and pass sets 3020.
        aidFundMemberAuditRecord.setStateId(pass?3020:3015);
        aidFundMemberAuditRecordService.update(aidFundMemberAuditRecord);
        return null;
    }
}
