/*
 * Serves a summary of medical aid records as a page, a paged JSON listing and an Excel download.
 * Both queries join medicalaid with a user table and the state table, keep only state_id 700, and
 * go through limitToOwn so that restricted roles see only their union's or their own rows.
 * pageData lets the client filter, search and sort, then pages the result through
 * MedicalAidService. download fixes the order, maps each record into a CollectRow and streams a
 * workbook whose columns come from CollectRow's @Excel annotations.
 */
package io.v.nutz.diseaseaid.controller.medical;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.diseaseaid.service.MedicalAidService;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.util.ShiroUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 疾病救助汇总控件
 *
 */
@At("/platform/fw/medicalAid/collect")
@IocBean
@RequiresAuthentication
@Ok("json")
public class MedicalAidCollectCon {
    @Inject
    private  Vi vi;
    @Inject
    private MedicalAidService medicalAidService;
    @Inject
    private SysSignatureService sysSignatureService;

    /**
     * Renders the collect.html template and is reachable only with the fw.medicalAid.collect
     * permission.
     */
    @At("")
    @Ok("beetl:/platform/diseaseaid/medical/collect.html")
    @RequiresPermissions("fw.medicalAid.collect")
    public void index() {
    }

    /**
     * Builds a Cnd, seeded by limitToOwn and fixed to state 700, adds the type, year and unit
     * filters through vi.cndPlus, and hands the SQL to listPage with the client's page number and
     * size.
     */
    @At
    @ViReturn
    public Object pageData(Integer year,Integer type,String unitid,String searchName, String searchKeyword, int pageNumber, int pageSize,
            String pageOrderName, String pageOrderBy) {

        // The $condition placeholder is filled by setCondition further down, so the condition must
        // be complete before that call.
        Sql sql = Sqls.create("SELECT med.*,u.loginname,s.state_name,s.state_color FROM `medicalaid` med "
                + "left join `user` u on med.user_id = u.id "
                + "left join state s on med.state_id = s.state_id "
                + "$condition");
        Cnd cnd = Cnd.NEW();
        // limitToOwn runs first so the role restriction is ANDed with every later filter.
        limitToOwn(cnd);

        cnd.and("med.state_id", "=", 700);
        vi.cndPlus(cnd, "med.type", "=", type);
        vi.cndPlus(cnd, "med.year", "=", year);
        vi.cndPlus(cnd, "u.unitid", "=", unitid);

        // Client-supplied column names are used for LIKE search or ordering only when
        // Vi.isColumnName accepts them.
        if (vi.isNotBlank(searchName, searchKeyword) && Vi.isColumnName(searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (vi.isNotBlank(pageOrderName, pageOrderBy) && Vi.isColumnName(pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            // Default order groups rows by user, newest application first within each user.
            cnd.asc("user_id").desc("med.apply_time");
        }

        sql.setCondition(cnd);
        return medicalAidService.listPage(pageNumber, pageSize, sql);
    }

    /**
     * Writes the workbook straight to the response output stream, which is why the result view is
     * void; rows are ordered by unit, user and type so each department's rows sit together.
     */
    @At
    @Ok("void")
    @SuppressWarnings("deprecation")
    public void download(Integer year,Boolean on_job,HttpServletResponse response) throws IOException {
        Sql sql = Sqls.create("SELECT med.*,u.loginname,s.state_name,s.state_color FROM `medicalaid` med "
                + "left join sys_user u on med.user_id = u.id "
                + "left join state s on med.state_id = s.state_id "
                + "$condition");
        Cnd cnd = Cnd.NEW();
        limitToOwn(cnd);
        Vi.cndPlus(cnd, "med.on_job", "=", on_job);
        Vi.cndPlus(cnd, "med.year", "=", year);
        cnd.and("med.state_id", "=", 700);
        cnd.asc("u.unitid").asc("user_id").asc("med.type");
        sql.setCondition(cnd);

        List<Record> list = medicalAidService.list(sql);

        List<CollectRow> rows = new ArrayList<>();
        // Running counter so the index column numbers rows from 1 in query order.
        int i = 0;
        for (Record record : list) {
            i +=1;
            CollectRow row = new CollectRow();
            row.setIndex(i);
            row.setUnit(record.getString("unit_name"));
            row.setUser(record.getString("user_name"));
            row.setDisease_diagnosis(record.getString("disease_diagnosis"));
            // Type 1 fills the ordinary expense breakdown and puts total_grant under
            // ordinaryGrant; type 2 reads the already_ columns and puts total_grant under
            // majorGrant; any other type leaves the expense columns null.
            switch (record.getInt("type")) {
                case 1 -> {
                    row.setTotal_medical_expenses(record.getDouble("total_medical_expenses"));
                    row.setOverall_fund_payment(record.getDouble("overall_fund_payment"));
                    row.setIndividual_pay(record.getDouble("individual_pay"));
                    row.setOverall_individual_pay(record.getDouble("overall_individual_pay"));
                    row.setDeductible(record.getDouble("deductible"));
                    row.setMaterials(record.getDouble("materials"));
                    row.setOrdinaryGrant(record.getDouble("total_grant"));
                }
                case 2 -> {
                    row.setTotal_medical_expenses(record.getDouble("already_total_medical_expenses"));
                    row.setOverall_fund_payment(record.getDouble("already_overall_fund_payment"));
                    row.setMajorGrant(record.getDouble("total_grant"));
                }
            }
            // total takes total_grant for every type, so a type 1 record with total_grant 500
            // shows 500 both as ordinaryGrant and as total.
            row.setTotal(record.getDouble("total_grant"));
            row.setReimbursement_time(record.getString("cashier_review_time"));
            rows.add(row);
        }

        response.setContentType("application/octet-stream");
        // The filename is the fixed label, then the year if given, then 在职 for on_job true, 退休 for
        // false and nothing for null; its UTF-8 bytes are reread as ISO8859-1 so the header
        // carries the raw UTF-8 bytes.
        response.setHeader("Content-Disposition",
                "attachment;filename=" +
                        new String(("示例单位"
                                + (year == null ? "" : year)
                                + (on_job == null ? ""
                                        : on_job
                                                ? "在职"
                                                : "退休")
                                + "教职工病伤医疗互助基金补助费汇总表.xls")
                                .getBytes("utf-8"),
                        "ISO8859-1"));
        // Default ExportParams; headers, widths and column order come from the @Excel annotations
        // on CollectRow.
        Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), CollectRow.class, rows);
        workbook.write(response.getOutputStream());
    }

    /**
     * Roles outside the first list get one extra clause: H04 or gh01 holders match u.unionid
     * against Vi.getUnionId(), everyone else matches med.user_id against the principal's id.
     */
    private static void limitToOwn(Cnd cnd) {
        // roles outside this list only see their own unit's or their own records
        if (!ShiroUtil.hasAnyRoles("sysadmin,xghkj,xghcn,wyh03,wyh02,wyh01,opc")) {
            // The group holds a single clause; wrapping it keeps it parenthesised when ANDed onto
            // the condition.
            SqlExpressionGroup group = new SqlExpressionGroup();
            if (ShiroUtil.hasAnyRoles("H04,gh01")) {
                group.or("u.unionid", "=", Vi.getUnionId());
            } else {
                group.or("med.user_id", "=", ShiroUtil.getPrincipalProperty("id"));
            }
            cnd.and(group);
        }
    }

    @Data
    public class CollectRow {
        @Excel(name = "序号", width = 10)
        private int index;
        @Excel(name = "部门", width = 25)
        private String unit;
        @Excel(name = "姓名", width = 20)
        private String user;
        @Excel(name = "疾病诊断", width = 30)
        private String disease_diagnosis;
        @Excel(name = "住院医疗总费用", width = 20)
        private Double total_medical_expenses;
        @Excel(name = "统筹支付总额", width = 20)
        private Double overall_fund_payment;
        @Excel(name = "政策部分自付费", width = 20)
        private Double individual_pay;
        @Excel(name = "比例自付费", width = 20)
        private Double overall_individual_pay;
        @Excel(name = "应付起付线（门槛费）", width = 20)
        private Double deductible;
        @Excel(name = "完全政策自付中内置材料和自费药费", width = 20)
        private Double materials;
        @Excel(name = "住院医疗互助补助总额", width = 20)
        private Double ordinaryGrant;
        /**
         * Filled only for type 2 records.
         */
        @Excel(name = "重大病伤部分医疗互助补助", width = 20)
        private Double majorGrant;
        @Excel(name = "合 计", width = 20)
        private Double total;
        @Excel(name = "报销时间", width = 20)
        private String reimbursement_time;
        @Excel(name = "备注", width = 20)
        private String remarks;
    }
}
