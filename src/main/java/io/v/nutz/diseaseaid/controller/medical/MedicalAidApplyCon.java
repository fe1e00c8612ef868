/*
 * Handles the applicant side of the common medical aid application. It provides the page, a submit
 * action, a draft save and a paged list. Both save actions stamp the current calendar year, type 1
 * and the apply time. They default the applicant to the current user and persist with
 * insertOrUpdate, so one call creates or updates by id. Submitting also checks that the invoice
 * number is unique and sets state 155 or 100 from the applicant's unit. Drafts get state 90. The
 * list shows type 1 applications, limited to the caller's own unless they are sysadmin.
 */
package io.v.nutz.diseaseaid.controller.medical;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.diseaseaid.model.MedicalAid;
import io.v.nutz.diseaseaid.service.MedicalAidService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user;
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

@At("/platform/fw/medicalAid/common/apply")
@IocBean
@RequiresAuthentication
@Ok("json")
public class MedicalAidApplyCon {

    @Inject
    private Vi vi;

    @Inject
    private MedicalAidService medicalAidService;

    @Inject
    private SysSignatureService sysSignatureService;

    @At("")
    @Ok("beetl:/platform/diseaseaid/medical/apply/common.html")
    @RequiresPermissions("fw.medicalAid.common.apply")
    public void index() {
    }

    /**
     * 保存申请
     */
    @At
    @ViReturn
    public Object doAdd(@Param("data") MedicalAid data, String sign) {
        String invoice_num = data.getInvoice_num();
        // Counts other applications with the same invoice number. The id != clause leaves out the
        // record being edited. Example: resubmitting application A, the only one with invoice X,
        // gives 0 and passes.
        int count = medicalAidService.count(Vi.cndPlus(Cnd.where("invoice_num", "=", invoice_num), "id", "!=", data.getId()));
        if (count > 0) return Result.error("重复的发票号码");
        // Returns the "own applications only" error when medicalAidService.isOthers is true for
        // this id.
        if (medicalAidService.isOthers(data.getId())) return Result.error("只能修改本人的申请");

        if (Strings.isNotBlank(sign)) {
            // The signature is stored as its own Sys_signature row, and only its id is kept on the
            // application.
            data.setApplicant_signature(sysSignatureService.insert(new Sys_signature(sign)).getId());
        }
        // The year is overwritten on every save with the year at save time, not the year the
        // application was created.
        data.setYear(Calendar.getInstance().get(Calendar.YEAR));
        data.setType(1);
        // A user_id that is already set is kept. The current principal is used only when it is
        // blank.
        if (StrUtil.isBlank(data.getUser_id()))
            data.setUser_id(ShiroUtil.getPrincipalProperty("id").toString());
        // The lookup runs after the default above, so user_id is set. The applicant's unitid then
        // picks the initial state: "005001" gives 155, and any other unit gives 100.
        Sys_user user = medicalAidService.dao().fetch(Sys_user.class, Cnd.where("id", "=", data.getUser_id()));
        //单位005001的申请进入155状态,其余待部门工会主席审核
        data.setState_id(user.getUnitid().equals("005001") ? "155" : "100");

        // apply_time is reset on every submit, so a resubmitted application sorts as new.
        data.setApply_time(DateUtil.getDateTime());
        // insertOrUpdate decides between insert and update by the record itself.
        medicalAidService.insertOrUpdate(data);
        return null;
    }

    /**
     * 保存草稿申请
     */
    @At
    @ViReturn
    public Object doSave(@Param("data") MedicalAid data, String sign) {
        // Drafts skip the duplicate invoice check, so the number is only checked once the
        // application is submitted with doAdd.
        if (medicalAidService.isOthers(data.getId())) return Result.error("只能修改本人的申请");
        if (Strings.isNotBlank(sign)) {
            data.setApplicant_signature(sysSignatureService.insert(new Sys_signature(sign)).getId());
        }
        data.setYear(Calendar.getInstance().get(Calendar.YEAR));
        data.setType(1);
        //草稿状态
        data.setState_id("90");
        data.setApply_time(DateUtil.getDateTime());
        if (StrUtil.isBlank(data.getUser_id()))
            data.setUser_id(ShiroUtil.getPrincipalProperty("id").toString());
        medicalAidService.insertOrUpdate(data);
        return null;
    }

    /**
     * 分页数据
     */
    @At
    @ViReturn
    public Object pageData(Integer year, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
        // Only the applicant's login name and the state's name and color are joined. Unit and
        // disease type are not joined here.
        Sql sql = Sqls.create("SELECT med.*,u.loginname,s.state_name,s.state_color FROM `medicalaid` med left join sys_user u on med.user_id = u.id left join state s on med.state_id = s.state_id $condition");

        Cnd cnd = Cnd.NEW();
        // Only type 1 applications are listed, matching the type both save actions set.
        cnd.and("med.type", "=", 1);

        if (!ShiroUtil.hasAnyRoles("sysadmin")) {
            // Non-admins are limited to their own applications by the principal's id.
            cnd.and("med.user_id", "=", ShiroUtil.getPrincipalProperty("id"));
        }

        vi.cndPlus(cnd, "med.year", "=", year);

        if (vi.isNotBlank(searchName, searchKeyword) && Vi.isColumnName(searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }

        if (vi.isNotBlank(pageOrderName, pageOrderBy) && Vi.isColumnName(pageOrderName) && Vi.isOrderDirection(pageOrderBy)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            // Default sort puts the newest applications first, with ties broken by the higher
            // state id.
            cnd.desc("med.apply_time").desc("med.state_id");
        }
        sql.setCondition(cnd);

        // Paging and the query itself are left to MedicalAidService.listPage.
        return medicalAidService.listPage(pageNumber, pageSize, sql);
    }


}
