/*
 * Serves the first review stage, at the member's unit, with a page, a paged list, and single and
 * batch decisions on type 1 and 3 applications at state_id 100. A true flag moves a record to 200,
 * which the OPC list picks up, and false moves it to 150. Both write paths load the record through
 * fetchOwnUnion, which applies the union limit that pageData uses before any field is changed. As
 * a result, a user without sysadmin cannot decide on a record outside their union.
 */
package io.v.nutz.diseaseaid.controller.medical;

import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.diseaseaid.model.MedicalAid;
import io.v.nutz.diseaseaid.service.MedicalAidService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user;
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
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@At("/platform/fw/medicalAid/unit/review")
@IocBean
@RequiresAuthentication
@Ok("json")
public class MedicalAidUnitReviewCon {
    @Inject
    private MedicalAidService medicalAidService;
    @Inject
    private BaseService baseService;
    @Inject
    private SysSignatureService sysSignatureService;

    @At("")
    @Ok("beetl:/platform/diseaseaid/medical/review/unit.html")
    @RequiresPermissions("fw.medicalAid.review.unit")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(String audit, Integer type, Integer year, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
        // $condition is filled with the WHERE and ORDER BY that setCondition attaches from cnd.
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
        cnd.and("med.type", "in", "1,3");
        // Users without the sysadmin role see only members whose u.unionid equals Vi.getUnionId()
        // and whose unit is not 005.
        if (!ShiroUtil.hasAnyRoles("sysadmin")) {
            cnd.and("u.unionid", "=", Vi.getUnionId());
            cnd.and("u.unitid", "!=", "005");
        }

        Vi.cndPlus(cnd, "med.year", "=", year);
        Vi.cndPlus(cnd, "med.type", "=", type);
        // audit "1": all, "2": already reviewed, "3": waiting for unit review
        switch (audit) {
            // For example, "3" gives state_id = 100, the state the type 3 apply path stores, and
            // "2" gives rows past 100 such as 150 or 200; another string adds no state filter.
            case "1" -> cnd.and("med.state_id", ">=", 100);
            case "2" -> cnd.and("med.state_id", ">", 100);
            case "3" -> cnd.and("med.state_id", "=", 100);
        }
        if (Vi.isNotBlank(searchName, searchKeyword) && Vi.isColumnName(searchName)) {
            // searchName is placed into the SQL as a column name, so it is used only when
            // Vi.isColumnName accepts it.
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (Vi.isNotBlank(pageOrderName, pageOrderBy) && Vi.isColumnName(pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            // Default order puts the lowest state first, so records waiting at 100 lead, and lists
            // the newest first within each state.
            cnd.asc("state_id").desc("med.apply_time");
        }
        sql.setCondition(cnd);
        return medicalAidService.listPageMap(pageNumber, pageSize, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.review.unit")
    public Object doReview(String id, String idea, String sign, Boolean flag) {
        // The union check runs before any setter, so a refused id leaves the record untouched.
        MedicalAid aid = fetchOwnUnion(id);
        // flag true gives 200 and false gives 150; either way the record leaves the audit "3" list
        // and appears under "2".
        aid.setState_id(flag ? "200" : "150");
        aid.setUnit_reviewer(ShiroUtil.getPrincipalProperty("id").toString());
        aid.setUnit_review_time(DateUtil.getDate());
        aid.setUnit_review_idea(idea);
        // A blank sign keeps the existing signature id; otherwise the new Sys_signature row's id
        // is stored.
        if (Strings.isNotBlank(sign)) {
            aid.setUnit_review_signature(sysSignatureService.insert(new Sys_signature(sign)).getId());
        }
        medicalAidService.doEdit(aid);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.review.unit")
    public Object doBatchReview(@Param("ids") String[] ids, String idea, String sign, Boolean flag) {
        // Trans.exec runs the loop as one nutz transaction, so a failure on any id rolls back the
        // edits already made for earlier ids in the batch.
        Trans.exec(() -> {
            for (String id : ids) {
                // A refused union check throws inside the transaction, so one foreign id in ids
                // cancels the whole batch.
                MedicalAid aid = fetchOwnUnion(id);
                aid.setState_id(flag ? "200" : "150");
                aid.setUnit_reviewer(ShiroUtil.getPrincipalProperty("id").toString());
                aid.setUnit_review_time(DateUtil.getDate());
                aid.setUnit_review_idea(idea);
                if (Strings.isNotBlank(sign)) {
                    // A non-blank sign inserts a separate Sys_signature row for each id, so every
                    // record gets its own signature id.
                    aid.setUnit_review_signature(sysSignatureService.insert(new Sys_signature(sign)).getId());
                }
                medicalAidService.doEdit(aid);
            }
        });
        return null;
    }

    /**
     * 系统管理员以外只能审核本分工会会员的申请，与列表的范围一致
     */
    private MedicalAid fetchOwnUnion(String id) {
        // The record is fetched for every caller; the user lookup below runs only when the caller
        // lacks sysadmin, because && stops after the role test.
        MedicalAid aid = medicalAidService.fetch(id);
        // The applicant's Sys_user is loaded by aid.getUser_id(), and its unionid is compared with
        // Vi.getUnionId(), the same value pageData filters on.
        if (!ShiroUtil.hasAnyRoles("sysadmin") && !Vi.getUnionId().equals(medicalAidService.dao().fetch(Sys_user.class, aid.getUser_id()).getUnionid())) {
            // The exception leaves the controller method before doEdit, so nothing is saved, and
            // in a batch the transaction is rolled back.
            throw new IllegalArgumentException("只能审核本分工会的申请");
        }
        return aid;
    }
}
