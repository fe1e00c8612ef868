/*
 * Lets a user file type 3 applications and list them. doAdd rejects an invoice number already on
 * file, then saves the record for the logged-in user at state_id 100, the state the unit review
 * list shows as waiting. pageData lists type 3 records, limited to the caller's own unless they
 * hold sysadmin.
 */
package io.v.nutz.diseaseaid.controller.medical;

import cn.wizzer.framework.base.Result;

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

@At("/platform/fw/medicalAid/special/apply")
@IocBean
@RequiresAuthentication
@Ok("json")
public class MedicalAidSpecialApplyCon {
    @Inject
    private Vi vi;
    @Inject
    private MedicalAidService medicalAidService;
    @Inject
    private SysSignatureService sysSignatureService;

    @At("")
    @Ok("beetl:/platform/diseaseaid/medical/apply/special.html")
    @RequiresPermissions("fw.medicalAid.special.apply")
    public void index() {
    }


    @At
    @ViReturn
    public Object doAdd(@Param("data") MedicalAid data, String sign) {
        String invoice_num = data.getInvoice_num();
        // The count covers the whole table, across all types, years and states, so an invoice
        // number already stored cannot be filed again here, even if its earlier application was
        // rejected.
        int count = medicalAidService.count(Cnd.where("invoice_num", "=", invoice_num));
        if (count > 0)
            return Result.error("重复的发票号码");

        if (Strings.isNotBlank(sign)) {
            data.setApplicant_signature(sysSignatureService.insert(new Sys_signature(sign)).getId());
        }
        // The year is taken from the server clock at save time, not from the submitted data.
        data.setYear(Calendar.getInstance().get(Calendar.YEAR));
        data.setType(3);
        data.setState_id("100");
        data.setApply_time(DateUtil.getDate());
        // user_id is set unconditionally to the caller, which replaces any user_id bound into
        // data.
        data.setUser_id(ShiroUtil.getPrincipalProperty("id").toString());
        medicalAidService.doAdd(data);
        return null;
    }

    @At
    @ViReturn
    public Object pageData(Integer type, Integer year, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
        // $condition receives the WHERE and ORDER BY built in cnd through setCondition below.
        Sql sql = Sqls.create("SELECT med.*,u.loginname,s.state_name,s.state_color FROM `medicalaid` med left join sys_user u on med.user_id = u.id left join state s on med.state_id = s.state_id $condition");
        Cnd cnd = Cnd.NEW();
        cnd.and("med.type", "=", 3);
        // Without the sysadmin role, rows are limited to med.user_id equal to the caller's id,
        // which is the value doAdd stores.
        if (!ShiroUtil.hasAnyRoles("sysadmin")) {
            cnd.and("med.user_id", "=", ShiroUtil.getPrincipalProperty("id"));
        }
        Vi.cndPlus(cnd, "med.year", "=", year);
        Vi.cndPlus(cnd, "med.type", "=", type);
        if (Vi.isNotBlank(searchName, searchKeyword) && Vi.isColumnName(searchName)) {
            // searchName becomes a column name in the SQL, so it is used only after
            // Vi.isColumnName accepts it.
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (Vi.isNotBlank(pageOrderName, pageOrderBy) && Vi.isColumnName(pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            // Default order is newest application first.
            cnd.desc("med.apply_time");
        }
        sql.setCondition(cnd);
        return medicalAidService.listPage(pageNumber, pageSize, sql);
    }
}
