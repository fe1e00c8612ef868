/*
 * Handles the foundation stage of fund-member review: it lists and exports audit records joined
 * with their state and user, and it records reviews. A review inserts an Audit stamped with the
 * reviewer's loginname and username, links it to the record through fundAuditId, and moves the
 * record to 3030 on approval or 3025 on rejection. An approved joining record sets the user's
 * aidFundMember to NORMAL with a join time. An approved leaving record sets it to NONE with a quit
 * time. In both cases the user's cache entry is then deleted.
 */
package io.v.nutz.diseaseaid.controller.aidfund;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.TemplateExportParams;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.diseaseaid.feature.AidFundFeature;
import io.v.nutz.diseaseaid.mode.AidFundMemberMode;
import io.v.nutz.diseaseaid.model.AidFundMemberAuditRecord;
import io.v.nutz.diseaseaid.service.AidFundMemberAuditRecordService;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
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

/**
 * 疾病人互助基金会员审核【基金会】
 */
@IocBean
@Ok("json:full")
@At("/platform/aidfund/foundation")
@RequiresAuthentication
public class AidFoundationController {

	@Inject
    private AidFundMemberAuditRecordService aidFundMemberAuditRecordService;

    @Inject
    private AuditService auditService;
    
    @Inject
    private SysUserService sysUserService;
 
    /**
     * Returns an empty string when the signed-in user has no union.
     */
    private String getUnionId() {
        Sys_user user = ShiroUtil.getPrincipal();
        Sys_union unit = user.getUnion();
        return unit == null ? "" : unit.getId();
    }
    
    @At("")
    @Ok("beetl:platform/diseaseaid/aidfund/foundation.html")
    @RequiresPermissions("aidfund.foundation")
    public void index() {
    	
    }
    
    @At
    @ViReturn
    public Object pageData(PageForm pageForm, AidFundFeature.Condition.PageParam pageParam, String applyYear, boolean isAudit) {
        CndPlus cnd = CndPlus.create();
        // $condition receives the WHERE and ORDER BY clauses built in cnd. The join on `user` lets
        // pageParam filter on user columns.
        Sql sql = Sqls.create(
        		"SELECT								 "
        		+ "afmar.*,							 "
        		+ "st.stateName,					 "
				+ "st.stateColor					 "
        		+ "FROM								 "
        		+ "`aid_fund_member_audit_record` afmar "
        		+ "LEFT JOIN audit_state st 		 "
        		+ "ON st.stateId = afmar.stateId	 "
        		+ "LEFT JOIN `user` u ON u.id = afmar.userId "
        		+ "$condition");
        // isAudit narrows the list to state 3020, the records waiting for this stage.
        if (isAudit) {
            cnd.and("afmar.stateId", "=", 3020);
        }
        cnd.andExcludeEmpty("YEAR(afmar.applyTime)", "=", applyYear);
        // Within each state, isJoin descending puts join requests (1) before leave requests (0),
        // and source breaks ties.
        cnd.asc("afmar.stateId");
        cnd.desc("afmar.isJoin");
        cnd.asc("afmar.source");
        // The pageForm conditions are added to cnd, and the same pageForm is passed to list for
        // paging.
        cnd.and(pageForm);
        pageParam.participate(cnd);
        sql.setCondition(cnd);
        return aidFundMemberAuditRecordService.list(pageForm, sql);
    }
    
    @At
    @ViReturn
    @RequiresPermissions("aidfund.foundation")
    public Object doReview(String id, boolean pass, Audit audit) {
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        audit.setAuditTime(new Date());
        // The audit is inserted first so that its id exists before the record is linked to it.
        audit = auditService.insert(audit);
        // An unknown id makes fetch return null, and the next line then fails.
        AidFundMemberAuditRecord aidFundMemberAuditRecord = aidFundMemberAuditRecordService.fetch(id);
        aidFundMemberAuditRecord.setFundAuditId(audit.getId());
        aidFundMemberAuditRecord.setStateId(pass ? 3030 : 3025);
        aidFundMemberAuditRecordService.update(aidFundMemberAuditRecord);
        // A rejected record stops here, so the user row and cache stay unchanged.
        if (!pass) {
            return null;
        }
        // isJoin chooses the direction: true joins the fund, false leaves it.
        if (aidFundMemberAuditRecord.getIsJoin()) {
	        sysUserService.update(Chain.make("aidFundMemberJoinTime", new Date())
	        					  .add("aidFundMember", AidFundMemberMode.NORMAL.getCode()), Cnd.where("id", "=", aidFundMemberAuditRecord.getUserId()));
        }else {
        	 sysUserService.update(Chain.make("aidFundMemberQuitTime", new Date())
                     .add("aidFundMember", AidFundMemberMode.NONE.getCode()), Cnd.where("id", "=", aidFundMemberAuditRecord.getUserId()));
		}
        // The cache entry is dropped so that later reads of this user pick up the new
        // aidFundMember value.
        sysUserService.deleteCache(aidFundMemberAuditRecord.getUserId());
        return null;
    }
    
    @At
    @ViReturn
    @RequiresPermissions("aidfund.foundation")
    public Object doSubmits(String[] id, String auditOpinion, String auditSign) {
        // Batch approval: every id gets its own Audit with the same opinion and signature, and
        // then moves to 3030. An empty array does nothing.
        for (int i = 0; i < id.length; i++) {
            AidFundMemberAuditRecord fetch = aidFundMemberAuditRecordService.fetch(Cnd.where("id", "=", id[i]));
            Audit audit = new Audit();
            audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
            audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
            audit.setAuditOpinion(auditOpinion);
            audit.setAuditTime(new Date());
            audit.setAuditSign(auditSign);
            auditService.insert(audit);
            fetch.setId(id[i]);
            fetch.setFundAuditId(audit.getId());
            fetch.setStateId(3030);
            // updateIgnoreNull writes only the fields that are non-null, so columns the fetched
            // record left empty stay as they are in the table.
            aidFundMemberAuditRecordService.updateIgnoreNull(fetch);
            if (fetch.getIsJoin()) {
    	        sysUserService.update(Chain.make("aidFundMemberJoinTime", new Date())
    	        					  .add("aidFundMember", AidFundMemberMode.NORMAL.getCode()), Cnd.where("id", "=", fetch.getUserId()));
            }else {
            	 sysUserService.update(Chain.make("aidFundMemberQuitTime", new Date())
                         .add("aidFundMember", AidFundMemberMode.NONE.getCode()), Cnd.where("id", "=", fetch.getUserId()));
    		}
            sysUserService.deleteCache(fetch.getUserId());
        }
        return null;
    }

    /**
     * Exports the same record set as pageData, without paging and with extra user columns, into
     * the xlsx template. Rows are sorted by union name descending.
     */
    @At
    @Ok("void")
    @RequiresAuthentication
    public void exportMember(HttpServletResponse response, AidFundFeature.Condition.PageParam pageParam, String applyYear, boolean isAudit) throws IOException {
        ViTool.excelResponse(response,  (Calendar.getInstance().get(Calendar.YEAR)) + "审核名单.xlsx");
        Map<String, Object> map = new HashMap<>();
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create(
        		"SELECT								 "
        		+ "afmar.*,							 "
        		+ "u.username,   				 	 "
        		+ "u.loginname,					 	 "
        		+ "u.sex,							 "
        		+ "u.mobile,						 "
        		+ "u.unionname,						 "
        		+ "u.unitname,						 "
        		+ "u.idcard,						 "
        		+ "st.stateName,					 "
				+ "st.stateColor					 "
        		+ "FROM							     "
        		+ "`aid_fund_member_audit_record` afmar "
        		+ "LEFT JOIN audit_state st 	     "
        		+ "ON st.stateId = afmar.stateId	 "
        		+ "LEFT JOIN `user` u ON u.id = afmar.userId "
        		+ "$condition");
        if (isAudit) {
            cnd.and("afmar.stateId", "=", 3020);
        }
        cnd.andEX("YEAR(afmar.applyTime)", "=", applyYear);
        cnd.desc("u.unionname");
        pageParam.participate(cnd);
        sql.setCondition(cnd);
        List<NutMap> mapList = aidFundMemberAuditRecordService.listMap(sql);
        // Adds a 1-based row number; for example, the third row gets number 3.
        for(int i = 0;i < mapList.size();i++) {
            mapList.get(i).put("number",i + 1);
        }
        // The keys year and maplist are the names the template templates/aidFoundation.xlsx is
        // filled from.
        map.put("year", Calendar.getInstance().get(Calendar.YEAR));
        map.put("maplist", mapList);
        response.setContentType("application/octet-stream");
        // The filename's UTF-8 bytes are re-read as ISO8859-1, so the header carries the raw UTF-8
        // bytes of the Chinese name.
        response.setHeader("Content-Disposition", "attachment;filename=" + new String((Calendar.getInstance().get(Calendar.YEAR) + "审核名单.xlsx").getBytes("utf-8"), "ISO8859-1"));
        TemplateExportParams params = new TemplateExportParams("templates/aidFoundation.xlsx");
        // try-with-resources closes the workbook after it is written to the response.
        try (Workbook workbook = ExcelExportUtil.exportExcel(params, map)) {
            workbook.write(response.getOutputStream());
        }
    }
}
