/*
 * Lets staff enrol many users in the fund at once. pageData lists candidates, meaning users whose
 * aidFundMember is NONE and who have no application record, scoped by the caller's roles.
 * BatchSettings checks the application period, then creates one application record for each chosen
 * id. It pre-approves each record with an Audit whose opinion is 同意 and sets the user's join time
 * and membership mode. The caller's role decides which audit slot is filled and which state and
 * mode are written.
 */
package io.v.nutz.diseaseaid.controller.aidfund;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.diseaseaid.feature.AidFundFeature;
import io.v.nutz.diseaseaid.mode.AidFundMemberMode;
import io.v.nutz.diseaseaid.mode.AidFundMemberSource;
import io.v.nutz.diseaseaid.model.AidFundMemberAuditRecord;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/aidfund/batchjoin")
@RequiresAuthentication
public class BatchJoinController {

    @Inject("AidFundMemberAuditRecord")
    private ViService<AidFundMemberAuditRecord> aidFundMemberAuditRecordViService;
    @Inject
    private SysUserService sysUserService;
    @Inject
    private AuditService auditService;

    @At("")
    @Ok("beetl:platform/diseaseaid/aidfund/BatchJoin.html")
    @RequiresPermissions("aidfund.batchjoin")
    public void index() {
    }

    private String getUnionId(){
        Sys_user user = ShiroUtil.getPrincipal();
        Sys_union unit = user.getUnion();
        return unit == null ? "" : unit.getId();
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, AidFundFeature.Condition.PageParam pageParam) {
        CndPlus cnd = CndPlus.create();
        Sql sql= Sqls.create("SELECT\n  \tu.id,\n   \tu.loginname,\n   \tu.username,\n   \tu.sex,\n   \tu.mobile,\n   \tu.userState,\n   \tu.unitname,\n   \tu.unionid,\n   \tu.unionname,\n   \tu.aidFundMemberQuitTime\nFROM\n" +
                "`user` u $condition\n"
        );
        cnd.and(pageForm);
        if(!ShiroUtil.hasAnyRoles("HZ,sysadmin")){
            if(ShiroUtil.hasAnyRoles("H04")){
                cnd.and("u.unionid","=",getUnionId());
                cnd.and("u.userState","=","在职");
            }
            if(ShiroUtil.hasAnyRoles("ltxgbc")){
                cnd.and("u.userState","=","退休");
            }
        }
        cnd.and("u.aidFundMember","=",AidFundMemberMode.NONE.getCode());
        // The correlated subquery drops any user with an application record of any year or state,
        // so one user cannot be batch-enrolled twice through this list.
        cnd.and("(SELECT COUNT(1) FROM aid_fund_member_audit_record WHERE u.id=userId)","=","0");
        pageParam.participate(cnd);
        sql.setCondition(cnd);
        return aidFundMemberAuditRecordViService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("aidfund.batchjoin")
    public Object BatchSettings(String[] userId){
        if (!AidFundFeature.inApplyTimeRang()){
            return Result.error("不在申请时间范围内！");
        }
        Sql sql= Sqls.create("select * from `user` u $condition");
        CndPlus cnd=CndPlus.create();
        cnd.and("u.id","in",userId);
        sql.setCondition(cnd);
        // Loads every selected user in one query. The map below then gives each id its row without
        // a query per id.
        List<NutMap> userList = sysUserService.listMap(sql);
        Map<String, NutMap> userNutMap = userList.stream().collect(Collectors.toMap(v -> v.getString("id"), v -> v));
        // Reassigned in every branch below, so it holds the mode for the current user only.
        int memberMode=0;
        for (String s:userId) {
            NutMap user = userNutMap.get(s);
            AidFundMemberAuditRecord aidFundMemberAuditRecord=new AidFundMemberAuditRecord();
            aidFundMemberAuditRecord.setIsJoin(true);
            aidFundMemberAuditRecord.setApplyTime(new Date());
            aidFundMemberAuditRecord.setUserId(s);
            aidFundMemberAuditRecord.setSource(AidFundMemberSource.BATCH.getCode());
            aidFundMemberAuditRecord.setUnitName(user.getString("unitname"));
            aidFundMemberAuditRecord.setUnitId(user.getString("unitid"));
            aidFundMemberAuditRecord.setUnionId(user.getString("unionid"));
            aidFundMemberAuditRecord.setUnionName(user.getString("unionname"));
            aidFundMemberAuditRecord.setUserName(user.getString("username"));
            aidFundMemberAuditRecord.setLoginName(user.getString("loginname"));
            aidFundMemberAuditRecord.setMobile(user.getString("mobile"));
            aidFundMemberAuditRecord.setWorkDate(user.getString("workDate"));
            aidFundMemberAuditRecord.setSex(user.getString("sex"));


            // Each enrolled user gets a separate Audit row stamped with the caller's identity.
            Audit audit=new Audit();
            audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
            audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
            audit.setAuditTime(new Date());
            audit.setAuditOpinion("同意");
            audit= auditService.insert(audit);
            // H04 is tested before ltxgbc, so a non-sysadmin caller holding both gets the union
            // branch. A sysadmin always falls to the last branch.
            if(ShiroUtil.hasRole("H04")&&!ShiroUtil.hasRole("sysadmin")){
                aidFundMemberAuditRecord.setUnionAuditId(audit.getId());
                aidFundMemberAuditRecord.setStateId(3020);
                memberMode=AidFundMemberMode.NONE.getCode();
            }else if(ShiroUtil.hasRole("ltxgbc")&&!ShiroUtil.hasRole("sysadmin")){
                aidFundMemberAuditRecord.setRetirementAuditId(audit.getId());
                aidFundMemberAuditRecord.setStateId(3020);
                memberMode=AidFundMemberMode.NONE.getCode();
            }else{
                // Only this branch writes NORMAL and state 3030. The other two write state 3020
                // and leave the member mode at NONE.
                aidFundMemberAuditRecord.setFundAuditId(audit.getId());
                aidFundMemberAuditRecord.setStateId(3030);
                //正常
                memberMode=AidFundMemberMode.NORMAL.getCode();
            }

            aidFundMemberAuditRecordViService.insert(aidFundMemberAuditRecord);

            // The join time is set to now in every branch, including the ones that keep the mode
            // at NONE.
            sysUserService.update(Chain.make("aidfundmemberjointime",new Date()).add("aidFundMember",memberMode),
                    Cnd.where("id","=",s));
            // Drops the cached entry for this user after the update to the user table.
            sysUserService.deleteCache(s);
        }
        return Result.success();
    }

}
