/*
 * Serves the OPC review stage of medical aid applications with a page, a paged list and two write
 * actions. pageData keeps types 1 and 3 with state_id of at least 200, which is the state the unit
 * and retirement reviews set when their flag is true. It fills the $condition slot of a raw SQL
 * with the condition it builds. doReview stamps the current user's decision on one record, and
 * doEditByAdmin changes only its disease type code.
 */
package io.v.nutz.diseaseaid.controller.medical;

import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.diseaseaid.model.MedicalAid;
import io.v.nutz.diseaseaid.service.MedicalAidService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/fw/medicalAid/opc/review")
@IocBean
@RequiresAuthentication
@Ok("json:full")
public class MedicalAidOpcReviewCon {
    @Inject
    private MedicalAidService medicalAidService;
    @Inject
    private Vi vi;
    @Inject
    private BaseService baseService;
    @Inject
    private SysSignatureService sysSignatureService;

    @At("")
    @Ok("beetl:/platform/diseaseaid/medical/review/opc.html")
    @RequiresPermissions("fw.medicalAid.review.opc")
    public void index() {
    }


    @At
    @ViReturn
    public Object pageData(String unionId, String unitId, String audit, Integer type, Integer year, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
        // $condition is a nutz Sqls variable that setCondition fills with the WHERE and ORDER BY
        // built in cnd, so the query text itself carries no WHERE.
        Sql sql = Sqls.create("""
                SELECT
                	med.*,
                	u.loginname,
                	s.state_name,
                	s.state_color
                FROM
                	`medicalaid` med
                	LEFT JOIN sys_user u ON med.user_id = u.id
                	LEFT JOIN sys_unit un ON u.unitid = un.id
                	LEFT JOIN state s ON med.state_id = s.state_id $condition""");
        Cnd cnd = Cnd.NEW();
        cnd.and("med.type", "in", "1,3");
        // Records under 200, such as the 100, 150, 155 and 156 states set by the other review
        // paths, never reach this list, whatever filters the client sends.
        cnd.and("med.state_id", ">=", 200);

        Vi.cndPlus(cnd, "med.year", "=", year);
        Vi.cndPlus(cnd, "med.type", "=", type);
        Vi.cndPlus(cnd, "un.unionid", "=", unionId);
        Vi.cndPlus(cnd, "un.id", "=", unitId);
        // audit "2": already reviewed, any other value except "1": not yet reviewed
        if (!"1".equals(audit))
            cnd.and("med.opc_reviewer", "2".equals(audit) ? "IS NOT" : "IS", null);
        // searchName goes into the SQL as a column name, not as a bound value, so it is used only
        // after it passes Vi.isColumnName; otherwise no search is applied.
        if (Vi.isNotBlank(searchName, searchKeyword) && Vi.isColumnName(searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (Vi.isNotBlank(pageOrderName, pageOrderBy) && Vi.isColumnName(pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            // Default order is state_id ascending, then the newest application first within each
            // state.
            cnd.asc("state_id").desc("med.apply_time");
        }
        sql.setCondition(cnd);
        return medicalAidService.listPage(pageNumber, pageSize, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.review.opc")
    public Object doReview(String id, String idea, String sign, Boolean flag, String code) {
        // Each call overwrites the reviewer, time, idea and code, so reviewing a record again
        // replaces the earlier OPC decision.
        MedicalAid aid = medicalAidService.fetch(id);
        // flag true sets 300 and false sets 250; both are above 200, so the record stays in this
        // list and moves to the audit "2" view.
        aid.setState_id(flag ? "300" : "250");
        aid.setOpc_reviewer(ShiroUtil.getPrincipalProperty("id").toString());
        aid.setOpc_review_time(DateUtil.getDate());
        aid.setOpc_review_idea(idea);
        // code is written even when it is null or blank, unlike the signature below.
        aid.setDisease_type_code(code);
        // The signature is stored as its own Sys_signature row and only its id goes on the record;
        // a blank sign keeps whatever signature id was already there.
        if (Strings.isNotBlank(sign)) {
            aid.setOpc_review_signature(sysSignatureService.insert(new Sys_signature(sign)).getId());
        }
        medicalAidService.doEdit(aid);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.review.opc")
    public Object doEditByAdmin(String id, String code) {
        // Only disease_type_code changes, so the state, reviewer and review time stay as doReview
        // left them.
        MedicalAid aid = medicalAidService.fetch(id);
        aid.setDisease_type_code(code);
        medicalAidService.updateIgnoreNull(aid);
        return null;
    }
}
