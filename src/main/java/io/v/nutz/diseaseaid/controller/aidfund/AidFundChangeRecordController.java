/*
 * Serves the change-record page and its paged list of aid-fund membership audit records, each
 * joined with the owning user's userState and personType. pageData builds one SQL template whose
 * $condition slot is filled by a CndPlus. That CndPlus is assembled from the page form, an
 * optional application year, an owner filter for non-sysadmin users, a fixed ordering and the page
 * parameters, and the SQL is then handed to the service for paging.
 */
package io.v.nutz.diseaseaid.controller.aidfund;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.diseaseaid.feature.AidFundFeature;
import io.v.nutz.diseaseaid.service.AidFundMemberAuditRecordService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.util.ShiroUtil;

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
@At("/platform/aidfund/changeRecord")
@RequiresAuthentication
public class AidFundChangeRecordController {
    @Inject
    private AidFundMemberAuditRecordService aidFundMemberAuditRecordService;

    @At("")
    @Ok("beetl:platform/diseaseaid/aidfund/changeRecord.html")
    @RequiresPermissions("aidfund.changeRecord")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm pageForm,
                           AidFundFeature.Condition.PageParam pageParam,
                           String applyTime) {
        //使用CndPlus进行自助获取条件
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("SELECT\n" +
                "\taid.*,\n" +
                "\tu.userState,\n" +
                "\tu.personType\n" +
                "FROM\n" +
                "\t`aid_fund_member_audit_record` aid\n" +
                "\tLEFT JOIN `user` u ON aid.userId = u.id $condition\n\n");
        cnd.and(pageForm);
        // applyTime is compared with YEAR(aid.applyTime), so a value such as 2023 matches every
        // application made in that calendar year.
        cnd.andExcludeEmpty("YEAR(aid.applyTime)", "=", applyTime);
        // Users without the sysadmin role only see the records they created themselves.
        if (!ShiroUtil.hasRole("sysadmin")) {
            cnd.andExcludeEmpty("aid.createdBy", "=", ShiroUtil.getUserId());
        }

        cnd.desc("aid.stateId");
        cnd.desc("aid.isJoin");
        // pageParam adds its own clauses to the same CndPlus before it is bound to the SQL's
        // $condition slot.
        pageParam.participate(cnd);
        //为sql语句设置条件
        sql.setCondition(cnd);
        return aidFundMemberAuditRecordService.list(pageForm, sql);
    }

}
