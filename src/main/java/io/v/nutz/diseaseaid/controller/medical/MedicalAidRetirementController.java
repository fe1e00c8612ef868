/*
 * Serves the retirement review stage with a page, a paged list, and single and batch decisions on
 * applications whose state_id is 155. Both write methods change the same fields: state_id becomes
 * 200 when flag is true and 156 otherwise, and the reviewer, time, idea and optional signature id
 * are stamped. 200 is the lowest state the OPC review list accepts, so a true decision here makes
 * the record visible to that stage. Users without the sysadmin role are limited to the 005001 unit
 * filter.
 */
package io.v.nutz.diseaseaid.controller.medical;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.diseaseaid.model.MedicalAid;
import io.v.nutz.diseaseaid.service.MedicalAidService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@IocBean
@Ok("json:full")
@At("/platform/fw/medicalAid/retirement")
public class MedicalAidRetirementController {
    @Inject
    private MedicalAidService medicalAidService;
    @Inject
    private Vi vi;
    @Inject
    private SysSignatureService sysSignatureService;

    @At("")
    @Ok("beetl:/platform/diseaseaid/medical/review/retirement.html")
    @RequiresPermissions("fw.medicalAid.retirement")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.retirement")
    public Object pageData(String audit, Integer type, Integer year, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
        // $condition is replaced by the WHERE and ORDER BY that setCondition attaches from cnd.
        Sql sql = Sqls.create("""
                SELECT
                	med.*,
                	u.loginname,
                	s.state_name,
                	s.state_color
                FROM
                	`medicalaid` med
                	LEFT JOIN user u ON med.user_id = u.id
                	LEFT JOIN sys_unit un ON u.unitid = un.id
                	LEFT JOIN state s ON med.state_id = s.state_id $condition
                """);
        Cnd cnd = Cnd.NEW();
        // audit "1": all, "2": already reviewed, "3": waiting for retirement review
        switch (audit) {
            case "1" -> cnd.and("med.state_id", ">=", 155);
            case "2" -> cnd.and("med.state_id", ">", 155);
            case "3" -> cnd.and("med.state_id", "=", 155);
        }
        // Only sysadmin skips the unit condition; everyone else gets u.unitId compared with 005001
        // through Vi.cndPlus.
        if (!ShiroUtil.hasRole("sysadmin")) {
            Vi.cndPlus(cnd, "u.unitId", "=", "005001");
        }

        Vi.cndPlus(cnd, "med.year", "=", year);
        Vi.cndPlus(cnd, "med.type", "=", type);
        // searchName is placed into the SQL as a column name, so it is used only when
        // Vi.isColumnName accepts it.
        if (Vi.isNotBlank(searchName, searchKeyword) && Vi.isColumnName(searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (Vi.isNotBlank(pageOrderName, pageOrderBy) && Vi.isColumnName(pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            // Default order is lowest state first, so rows still at 155 come ahead of decided
            // ones, and newest first within each state.
            cnd.asc("state_id").desc("med.apply_time");
        }
        sql.setCondition(cnd);
        return medicalAidService.listPageMap(pageNumber, pageSize, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.retirement")
    public Object doReview(String id, String idea, String sign, Boolean flag) {
        // The whole record is fetched and written back through doEdit with only the retirement
        // fields and state changed.
        MedicalAid aid = medicalAidService.fetch(id);
        // For example, flag false gives 156, which the audit "2" filter (> 155) then counts as
        // reviewed.
        aid.setState_id(flag ? "200" : "156");
        aid.setRetirement_reviewer(ShiroUtil.getPrincipalProperty("id").toString());
        aid.setRetirement_review_time(DateUtil.getDate());
        aid.setRetirement_review_idea(idea);
        // A blank sign keeps the existing signature id; otherwise a new Sys_signature row is
        // inserted and its id stored.
        if (Strings.isNotBlank(sign)) {
            aid.setRetirement_review_signature(sysSignatureService.insert(new Sys_signature(sign)).getId());
        }
        medicalAidService.doEdit(aid);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.retirement")
    public Object doBatchReview(@Param("ids") String[] ids, String idea, String sign, Boolean flag) {
        // Trans.exec runs the whole loop as one nutz transaction, so an exception on any id rolls
        // back the edits already made for earlier ids.
        Trans.exec(() -> {
            for (String id : ids) {
                MedicalAid aid = medicalAidService.fetch(id);
                // These are the same transitions and stamps as doReview, applied to each id in
                // turn.
                aid.setState_id(flag ? "200" : "156");
                aid.setRetirement_reviewer(ShiroUtil.getPrincipalProperty("id").toString());
                aid.setRetirement_review_time(DateUtil.getDate());
                aid.setRetirement_review_idea(idea);
                // A non-blank sign inserts a new Sys_signature row for each id, so every record in
                // the batch gets its own signature id even though the image is the same.
                if (Strings.isNotBlank(sign)) {
                    aid.setRetirement_review_signature(sysSignatureService.insert(new Sys_signature(sign)).getId());
                }
                medicalAidService.doEdit(aid);
            }
        });
        return null;
    }
}
