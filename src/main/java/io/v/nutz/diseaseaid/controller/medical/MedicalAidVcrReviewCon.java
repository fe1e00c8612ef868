/*
 * Serves a review page and JSON endpoints for medical aid records that have reached state 400 or
 * beyond. pageData builds a joined query over the record, its user, unit, disease type and state,
 * narrows it by request filters, and pages it. doReview and doBatchReview stamp the same review
 * fields onto one or many records: the new state, the current user as reviewer, the time, the idea
 * and an optional signature.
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
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@At("/platform/fw/medicalAid/vcr/review")
@IocBean
@RequiresAuthentication
@Ok("json")
public class MedicalAidVcrReviewCon {

    @Inject
    private MedicalAidService medicalAidService;
    @Inject
    private BaseService baseService;
    @Inject
    private SysSignatureService sysSignatureService;

    @At("")
    @Ok("beetl:/platform/diseaseaid/medical/review/vcr.html")
    @RequiresPermissions("fw.medicalAid.review.vcr")
    public void index() {
    }


    @At
    @ViReturn
    public Object pageData(
            String unionId, String unitId,
            String audit, // 1:全部;2:已审议;其他:待审议
            Integer type, Integer year, String searchName, String searchKeyword,
            int pageNumber, int pageSize,
            String pageOrderName, String pageOrderBy) {
        // The $condition placeholder is filled by the Cnd set on the query below. The LEFT JOINs
        // keep records even when the user, type or state row is absent.
        Sql sql = Sqls.create("SELECT\n" +
                "\tmed.*,\n" +
                "\tu.loginname,\n" +
                "\ts.state_name,\n" +
                "\ts.state_color, \n" +
                "\ttype.typeName \n" +
                "FROM\n" +
                "\t`medicalaid` med\n" +
                "\tLEFT JOIN sys_user u ON med.user_id = u.id\n" +
                "\tLEFT JOIN sys_unit un ON u.unitid = un.id\n" +
                "\tLEFT JOIN medicalaid_disease_type type ON type.typeCode = med.disease_type_code\n" +
                "\tLEFT JOIN state s ON med.state_id = s.state_id $condition");
        Cnd cnd = Cnd.NEW();
        cnd.and("med.state_id", ">=", 400);
        Vi.cndPlus(cnd, "med.year", "=", year);
        Vi.cndPlus(cnd, "med.type", "=", type);
        Vi.cndPlus(cnd, "un.unionid", "=", unionId);
        Vi.cndPlus(cnd, "un.id", "=", unitId);
        // audit "1" applies no reviewer filter. "2" keeps rows whose reviewer is set. Any other
        // value, including null, keeps rows with no reviewer yet.
        if (!"1".equals(audit)) {
            cnd.and("med.vice_chairman_reviewer", "2".equals(audit) ? "IS NOT" : "IS", null);
        }
        // Both search values must be non-blank, and the trimmed name must pass Vi.isColumnName,
        // before the LIKE clause is added. Otherwise the search is ignored.
        if (Vi.isNotBlank(searchName, searchKeyword) && Vi.isColumnName(searchName.trim())) {
            cnd.where().andLike(searchName, searchKeyword);   //模糊搜索
        }
        if (Vi.isNotBlank(pageOrderName, pageOrderBy) && Vi.isColumnName(pageOrderName.trim())) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            // By default, lower states come first, then the newest application time, then type in
            // descending order.
            cnd.asc("state_id").desc("med.apply_time").desc("med.type");
        }
        sql.setCondition(cnd);
        return medicalAidService.listPageMap(pageNumber, pageSize, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.review.vcr")
    public Object doReview(String id, String idea, String sign, Boolean flag) {
        MedicalAid aid = medicalAidService.fetch(id);
        // flag true moves the record to 500 and false moves it to 450. A null flag fails on
        // unboxing, so callers must send it.
        aid.setState_id(flag ? "500" : "450");
        // The reviewer id comes from the logged-in Shiro principal's "id" property.
        aid.setVice_chairman_reviewer(ShiroUtil.getPrincipalProperty("id").toString());
        aid.setVice_chairman_review_time(DateUtil.getDate());
        aid.setVice_chairman_review_idea(idea);
        // A signature row is inserted only for a non-blank sign. A blank sign leaves any earlier
        // signature id on the record.
        if (Strings.isNotBlank(sign))
            aid.setVice_chairman_review_signature(sysSignatureService.insert(new Sys_signature(sign)).getId());
        medicalAidService.doEdit(aid);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.review.vcr")
    public Object doBatchReview(@Param("ids") String[] ids, String idea, String sign, Boolean flag) {
        // The whole loop runs in one transaction, so an exception on any id undoes the edits
        // already made in this batch.
        Trans.exec(() -> {
            for (String id : ids) {
                MedicalAid aid = medicalAidService.fetch(id);
                aid.setState_id(flag ? "500" : "450");
                aid.setVice_chairman_reviewer(ShiroUtil.getPrincipalProperty("id").toString());
                aid.setVice_chairman_review_time(DateUtil.getDate());
                aid.setVice_chairman_review_idea(idea);
                if (Strings.isNotBlank(sign))
                    aid.setVice_chairman_review_signature(sysSignatureService.insert(new Sys_signature(sign)).getId());
                medicalAidService.doEdit(aid);
            }
        });
        return null;
    }
}
