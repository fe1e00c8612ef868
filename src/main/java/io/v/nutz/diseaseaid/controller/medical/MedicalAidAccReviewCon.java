/*
 * Runs the accountant review stage for medical aid applications. It serves an index page, a paged
 * list of applications whose state id is 300 or above, and a review action that moves one
 * application to state 400 or 350. The review action also records the reviewer, time, opinion,
 * total grant and an optional signature. pageData fills the $condition placeholder of a raw joined
 * query with a Cnd built from the request filters, then pages it through MedicalAidService.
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

@At("/platform/fw/medicalAid/acc/review")
@IocBean
@RequiresAuthentication
@Ok("json")
public class MedicalAidAccReviewCon {

    @Inject
    private MedicalAidService medicalAidService;
    @Inject
    private Vi vi;
    @Inject
    private BaseService baseService;
    @Inject
    private SysSignatureService sysSignatureService;

    @At("")
    @Ok("beetl:/platform/diseaseaid/medical/review/acc.html")
    @RequiresPermissions("fw.medicalAid.review.acc")
    public void index() {
    }

    /**
     * 分页数据
     */
    @At
    @ViReturn
    public Object pageData(String unionId, String unitId, String audit, Integer type, Integer year, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {

        // The left joins keep an application in the result even when its user, unit, state or
        // disease type row is missing. $condition receives both the WHERE and ORDER BY parts of
        // the Cnd set below.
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
                "\tLEFT JOIN state s ON med.state_id = s.state_id\n" +
                "\tLEFT JOIN medicalaid_disease_type type ON type.typeCode = med.disease_type_code $condition");

        Cnd cnd = Cnd.NEW();

        // Only applications that have reached state 300 or a later state are listed.
        cnd.and("med.state_id", ">=", 300);

        vi.cndPlus(cnd, "med.year", "=", year);
        vi.cndPlus(cnd, "med.type", "=", type);
        vi.cndPlus(cnd, "un.unionid", "=", unionId);
        vi.cndPlus(cnd, "un.id", "=", unitId);
        //审核状态(1:全部,2:已有会计审核人,其他:无会计审核人)
        if (!"1".equals(audit)) {
            // For audit "2" this adds accountant_reviewer IS NOT NULL. For any value other than
            // "1" or "2", including null, it adds IS NULL, so only unreviewed rows remain.
            cnd.and("med.accountant_reviewer", "2".equals(audit) ? "IS NOT" : "IS", null);
        }

        // searchName is placed into the SQL as a column identifier, so the LIKE filter is added
        // only when Vi.isColumnName accepts it.
        if (vi.isNotBlank(searchName, searchKeyword) && Vi.isColumnName(searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }

        if (vi.isNotBlank(pageOrderName, pageOrderBy) && Vi.isColumnName(pageOrderName) && Vi.isOrderDirection(pageOrderBy)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            // Default sort puts the lowest state first, then the newest applications within each
            // state.
            cnd.asc("state_id").desc("med.apply_time");
        }

        sql.setCondition(cnd);

        return medicalAidService.listPageMap(pageNumber, pageSize, sql);
    }

    /**
     * 会计审核
     *
     * @param id
     * @param idea        审核意见
     * @param sign        签字签名
     * @param flag        true审核通过/false审核不通过
     * @param total_grant 总资助金额
     */
    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.review.acc")
    public Object doReview(String id, String idea, String sign, Boolean flag, Double total_grant) {
        MedicalAid aid = medicalAidService.fetch(id);
        // Approval sets state "400", the state MedicalAidAgentController counts as waiting for the
        // vice-chair. Rejection sets "350".
        aid.setState_id(flag ? "400" : "350");
        // The reviewer is the "id" property of the current Shiro principal.
        aid.setAccountant_reviewer(ShiroUtil.getPrincipalProperty("id").toString());
        aid.setAccountant_review_time(DateUtil.getDate());
        aid.setAccountant_review_idea(idea);
        aid.setTotal_grant(total_grant);
        if (Strings.isNotBlank(sign)) {
            // The signature is saved as its own Sys_signature row and only its id is stored. With
            // a blank sign, the fetched record keeps its earlier signature id.
            aid.setAccountant_review_signature(sysSignatureService.insert(new Sys_signature(sign)).getId());
        }
        // All the field changes above are saved together in one doEdit call.
        medicalAidService.doEdit(aid);
        return null;
    }


    /**
     * 根据ID获取总资助金额
     *
     * @param id
     */
    @At
    @ViReturn
    public Object getTotalGrant(String id) {
        // The lookup is left to MedicalAidService.getTotalGrant.
        return medicalAidService.getTotalGrant(id);
    }
}
