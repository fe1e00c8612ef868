/*
 * Handles type 2 applications, which are entered directly and already carry an accountant review.
 * doAdd saves the record at state_id 400, with the applicant and accountant review fields filled
 * from one request by the logged-in user. pageData lists one row per medicalaid_user_year entry,
 * together with its type 2 application for that year if one exists. getAlready sums a user's state
 * 700 records for a year.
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

import java.util.Calendar;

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

@At("/platform/fw/medicalAid/serious/apply")
@IocBean
@RequiresAuthentication
@Ok("json")
public class MedicalAidSeriousApplyCon {
    @Inject
    private Vi vi;
    @Inject
    private MedicalAidService medicalAidService;
    @Inject
    private SysSignatureService sysSignatureService;

    @At("")
    @Ok("beetl:/platform/diseaseaid/medical/apply/serious.html")
    @RequiresPermissions("fw.medicalAid.serious.apply")
    public void index() {
    }


    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.serious.apply")
    public Object doAdd(@Param("data") MedicalAid data, String sign, String idea, Double total_grant) {
        // The signature is inserted once and the same id is set as both the applicant and the
        // accountant review signature.
        if (Strings.isNotBlank(sign)) {
            String id = sysSignatureService.insert(new Sys_signature(sign)).getId();
            data.setApplicant_signature(id);
            data.setAccountant_review_signature(id);
        }
        // year comes from the server clock at save time, not from the request; for example, a
        // record saved in early January counts toward the new year.
        data.setYear(Calendar.getInstance().get(Calendar.YEAR));
        data.setType(2);
        // The record starts at 400, not at 100 as on the type 3 path, and the unit and OPC lists
        // accept only types 1 and 3, so it never shows up in either.
        data.setState_id("400");
        data.setApply_time(DateUtil.getDateTime());

        // The accountant reviewer is the logged-in user, while user_id is not set here and comes
        // from the bound data, so the applicant can be a different member.
        data.setAccountant_reviewer(ShiroUtil.getPrincipalProperty("id").toString());
        data.setAccountant_review_idea(idea);
        data.setAccountant_review_time(DateUtil.getDate());
        // total_grant is a separate request parameter and replaces any value bound into data, even
        // when it is null.
        data.setTotal_grant(total_grant);
        medicalAidService.doAdd(data);
        return null;
    }

    @At
    @ViReturn
    public Object pageData(Integer year, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
        // The year and type tests sit in the ON clause so that users without a matching
        // application still give a row with null med columns; putting them in WHERE would drop
        // those users.
        Sql sql = Sqls.create("""
                SELECT
                    muy.id muy_id,
                	muy.`year`,
                	muy.user_id,
                	muy.disease_diagnosis,
                	muy.total,
                	muy.disease_type_code,
                	u.username,
                	u.loginname,
                	med.id,
                	med.`type`,
                	med.apply_time,
                	med.state_id,
                	state.state_name,
                	state.state_color
                FROM
                	medicalaid_user_year muy
                	LEFT JOIN `user` u ON muy.user_id = u.id
                	LEFT JOIN medicalaid med ON ( muy.id = med.medicalaid_user_year_id AND YEAR ( med.apply_time )= @year AND med.type = 2 )
                	LEFT JOIN state state ON med.state_id = state.state_id
                	$condition
                """).setParam("year", year);

        Cnd cnd = Cnd.NEW();
        Vi.cndPlus(cnd, "muy.`year`", "=", year);
        if (Vi.isNotBlank(searchName, searchKeyword) && Vi.isColumnName(searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (Vi.isNotBlank(pageOrderName, pageOrderBy) && Vi.isColumnName(pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            // In MySQL an ascending sort puts NULL first, so users with no application for the
            // year are listed before any application.
            cnd.asc("med.state_id");
        }
        sql.setCondition(cnd);
        return medicalAidService.listPage(pageNumber, pageSize, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.serious.apply")
    public Object getAlready(String userid, Integer year) {
        // Only state 700 records count, and the muy.id test in WHERE makes that LEFT JOIN act as
        // an inner join, so records without a user-year link are left out of the sums.
        Sql sql = Sqls.create("""
                SELECT
                	IFNULL( sum( med.total_medical_expenses ), 0 ) already_total_medical_expenses,
                	IFNULL( sum( med.overall_fund_payment ), 0 ) already_overall_fund_payment,
                	IFNULL( sum( med.total_grant ), 0 ) already_subsidized,
                	u.id user_id,
                	u.username user_name,
                	u.unitname unit_name,
                	u.sex,
                	u.birthday,
                	u.mobile,
                	u.bankNumber bank_account,
                	u.userState
                FROM
                	medicalaid med
                	LEFT JOIN `user` u ON med.user_id = u.id
                	LEFT JOIN medicalaid_user_year muy ON muy.id = med.medicalaid_user_year_id
                WHERE
                	med.user_id = @id
                	AND muy.id = med.medicalaid_user_year_id
                	AND med.state_id = 700
                	AND med.YEAR = @year
                """).setParam("id", userid).setParam("year", year);

        // An aggregate with no GROUP BY yields a single row even when nothing matches; in that
        // case IFNULL turns the sums into 0 and the user columns are null, so get(0) has a row to
        // read.
        return medicalAidService.list(sql).get(0);
    }
}
