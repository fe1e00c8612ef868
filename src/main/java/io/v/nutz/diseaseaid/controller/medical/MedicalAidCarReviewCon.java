/*
 * Serves the review step for medical aid applications that wait in state 600: it lists and exports
 * them and moves chosen ones to state 700. pageData and DoExport both build their query through
 * getSql, so the page and the spreadsheet share the same filters and order. doReview writes the
 * review fields, an optional signature and per-user yearly totals in one transaction, and hands
 * the grouped major cases to addMedicalaidUserYear. Users is a plain row holder whose @Excel
 * fields set the spreadsheet columns.
 */
package io.v.nutz.diseaseaid.controller.medical;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.hutool.core.util.NumberUtil;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.diseaseaid.model.MedicalAid;
import io.v.nutz.diseaseaid.model.MedicalaidUserYear;
import io.v.nutz.diseaseaid.service.MedicalAidService;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.util.ShiroUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Atom;
import org.nutz.trans.Trans;

/**
 * @Description 医疗补助申请信息接口
 */
@At("/platform/fw/medicalAid/car/review")
@IocBean
@RequiresAuthentication
@Ok("json")
public class MedicalAidCarReviewCon {

    @Inject
    private MedicalAidService medicalAidService;
    @Inject
    private Vi vi;
    @Inject
    private BaseService baseService;
    @Inject
    private SysSignatureService sysSignatureService;

    /**
     * resolved by the IoC bean name MedicalaidUserYear rather than by type; doReview and
     * addMedicalaidUserYear store the new yearly-total rows through it.
     */
    @Inject("MedicalaidUserYear")
    private ViService<MedicalaidUserYear> medicalaidUserYearViService;

    /**
     * renders the review page; the data for it comes from pageData.
     */
    @At("")
    @Ok("beetl:/platform/diseaseaid/medical/review/car.html")
    @RequiresPermissions("fw.medicalAid.review.car")
    public void index() {

    }

    @At
    @ViReturn
    public Object pageData(String unionId, String unitId, String isDisease, Integer type, Integer year, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
        // the paging values go straight to listPageMap together with the filtered query from
        // getSql.
        return medicalAidService.listPageMap(pageNumber, pageSize, getSql(unionId, unitId, isDisease, type, year, searchName, searchKeyword, pageOrderName, pageOrderBy, true));
    }

    private Sql getSql(String unionId, String unitId, String isDisease, Integer type, Integer year, String searchName, String searchKeyword, String pageOrderName, String pageOrderBy, boolean view) {
        // the $condition placeholder is filled by the Cnd set at the end of this method, so every
        // filter and the order must be added to cnd before setCondition.
        Sql sql = Sqls.create("SELECT\n" +
                "\tmed.*,\n" +
                "\tmdt.typeName,\n" +
                "\tu.loginname,\n" +
                "\ts.state_name,\n" +
                "\ts.state_color\n" +
                "FROM\n" +
                "\tmedicalaid med\n" +
                "\tLEFT JOIN medicalaid_disease_type mdt ON med.disease_type_code = mdt.typeCode\n" +
                "\tLEFT JOIN sys_user u ON med.user_id = u.id\n" +
                "\tLEFT JOIN sys_unit un ON u.unitid = un.id\n" +
                "\tLEFT JOIN state s ON med.state_id = s.state_id\n" +
                "    $condition\n");

        Cnd cnd = Cnd.NEW();
        // only rows in state 600 are listed, which is the state doReview moves rows out of.
        cnd.and("med.state_id", "=", 600);
        Vi.cndPlus(cnd, "un.unionid", "=", unionId);
        Vi.cndPlus(cnd, "un.id", "=", unitId);
        Vi.cndPlus(cnd, "med.year", "=", year);
        Vi.cndPlus(cnd, "med.type", "=", type);
        // isDisease "1" keeps rows whose disease_type_code is not A, any other non-blank value
        // keeps only code A, and a blank value adds no filter.
        if (Strings.isNotBlank(isDisease)) cnd.and("med.disease_type_code", isDisease.equals("1") ? "!=" : "=", "A");
        // column names come from the request and are put into the SQL as is, so only plain identifiers are accepted
        if (Vi.isNotBlank(searchName, searchKeyword) && searchName.matches("[\\w.]+")) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        // the sort column gets the same identifier check as the search column, while the direction
        // is passed to orderBy as given.
        if (Vi.isNotBlank(pageOrderName, pageOrderBy) && pageOrderName.matches("[\\w.]+")) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            // default order is state_id ascending, then the newest application first.
            cnd.asc("state_id").desc("med.apply_time");
        }
        sql.setCondition(cnd);
        return sql;
    }

    /**
     * ids are the rows whose state changes; ordinaryList and majorList carry the amounts used for
     * the yearly totals.
     */
    @At
    @ViReturn
    @RequiresPermissions("fw.medicalAid.review.car")
    public Object doReview(@Param("ids") String[] ids, @Param("ordinaryList") MedicalAid[] ordinaryList, @Param("majorList") MedicalAid[] majorList, String idea, String sign) {
        // all writes below sit in one atom so that the state change, the signature and the yearly
        // rows commit or roll back together.
        Atom atom = () -> {
            // the reviewer id comes from the logged-in principal and the time from DateUtil.
            Chain chain = Chain.make("state_id", 700).add("cashier_reviewer", ShiroUtil.getPrincipalProperty("id")).add("cashier_review_idea", idea).add("cashier_review_time", DateUtil.getDate());
            if (Strings.isNotBlank(sign)) {
                // the signature is stored as its own row and the application keeps only that row's
                // id.
                chain.add("cashier_review_signature", sysSignatureService.insert(new Sys_signature(sign)).getId());

            }
            // the extra state_id = 600 condition leaves rows that already left state 600
            // unchanged.
            medicalAidService.update(chain, Cnd.where("id", "in", ids).and("state_id", "=", 600));
            //重大
            if (majorList.length > 0) {
                // major cases are grouped by user so that each user's applications are summed
                // together.
                Map<String, List<MedicalAid>> majors = Arrays.stream(majorList).collect(Collectors.groupingBy(MedicalAid::getUser_id));
                addMedicalaidUserYear(majors);
            }
            //普通
            if (ordinaryList.length > 0) {
                // ordinary cases are also grouped by user, but each application is checked on its
                // own total, not on a sum.
                Map<String, List<MedicalAid>> ordinarys = Arrays.stream(ordinaryList).collect(Collectors.groupingBy(MedicalAid::getUser_id));
                ordinarys.forEach((s, v) -> {
                    MedicalaidUserYear medicalaidUserYear = new MedicalaidUserYear();
                    v.forEach(v2 -> {
                        // for example, individual pay 6000, overall individual pay 3000, materials
                        // 1000, deductible 500 and total grant 500 give 10000, which reaches the
                        // threshold.
                        double total = v2.getIndividual_pay() + v2.getOverall_individual_pay() + v2.getMaterials() + v2.getDeductible() - v2.getTotal_grant();
                        if (total >= 10000) {
                            medicalaidUserYear.setUser_id(s).setDisease_type_code(v2.getDisease_type_code()).setYear(v2.getApply_time()).setDisease_diagnosis(v2.getDisease_diagnosis()).setTotal(total);
                            MedicalaidUserYear insert = medicalaidUserYearViService.insert(medicalaidUserYear);
                            // links the application to the yearly row just inserted.
                            medicalAidService.update(Chain.make("medicalaid_user_year_id", insert.getId()), Cnd.where("id", "=", v2.getId()));
                        }
                    });
                });
            }
        };
        // Trans.exec runs the atom in a transaction; an exception inside it rolls back every
        // write.
        Trans.exec(atom);
        return null;
    }

    // records one yearly total per user for the major cases when half of the uninsured self-paid amount reaches 10000
    private void addMedicalaidUserYear(Map<String, List<MedicalAid>> medicalAids) {
        medicalAids.forEach((s, v) -> {
            MedicalaidUserYear medicalaidUserYear = new MedicalaidUserYear();
            // for example, self pay 30000 and insured 8000 give 22000; half is 11000, which
            // reaches 10000, so a row is written; applications with a null insured amount add
            // nothing to that sum.
            double selfMoneySum = v.stream().mapToDouble(MedicalAid::getSelfPayMoney).sum();
            double insuredAmountSum = v.stream().filter(item -> item.getInsured_amount() != null).mapToDouble(MedicalAid::getInsured_amount).sum();
            // Hutool's NumberUtil.sub and mul compute through BigDecimal, which avoids double
            // rounding drift.
            double sub = NumberUtil.sub(selfMoneySum, insuredAmountSum);
            double total = NumberUtil.mul(sub, 0.5);
            if (total >= 10000) {
                ArrayList<String> list = new ArrayList<>();
                // distinct diagnoses of the user's cases are joined with commas, so two cases of A
                // and one of B give "A,B".
                String diseaseDiagnosis = v.stream().map(MedicalAid::getDisease_diagnosis).distinct().collect(Collectors.joining(","));
                v.forEach(v2 -> {
                    // the setters run once per application on the same object, so the type code
                    // and year kept are those of the last application in the group.
                    medicalaidUserYear.setUser_id(s).setDisease_type_code(v2.getDisease_type_code()).setYear(v2.getApply_time()).setDisease_diagnosis(diseaseDiagnosis).setTotal(total);
                    list.add(v2.getId());
                });
                // one yearly row per user; every application id gathered in list is linked to it.
                MedicalaidUserYear insert = medicalaidUserYearViService.insert(medicalaidUserYear);
                medicalAidService.update(Chain.make("medicalaid_user_year_id", insert.getId()), Cnd.where("id", "in", list));
            }
        });
    }

    /**
     * uses the same query as pageData without paging and writes an xls file straight to the
     * response.
     */
    @At
    @Ok("void")
    public void DoExport(String unionId, String unitId, String isDisease, Integer type, Integer year, String searchName, String searchKeyword, String pageOrderName, String pageOrderBy, HttpServletResponse response) throws IOException {

        response.setContentType("application/octet-stream");
        // the file name's UTF-8 bytes are re-read as ISO-8859-1 so the header carries those raw
        // bytes.
        response.setHeader("Content-Disposition", "attachment;filename=" + new String("待财务出纳人员名单".getBytes("utf-8"), "ISO8859-1") + ".xls");

        Sql sql = getSql(unionId, unitId, isDisease, type, year, searchName, searchKeyword, pageOrderName, pageOrderBy, false);
        List<org.nutz.dao.entity.Record> list = medicalAidService.list(sql);
        List<Users> users = new ArrayList<>();
        list.forEach(r -> {
            Users user = new Users();
            user.setLogin_name(r.getString("loginname"));
            user.setUser_name(r.getString("user_name"));
            user.setUnit_name(r.getString("unit_name"));
            user.setApply_time(r.getString("apply_time"));
            user.setDisease_diagnosis(r.getString("disease_diagnosis"));
            // type values other than 1, 2 or 3 leave the type cell empty.
            switch (r.getInt("type")) {
                case 1:
                    user.setType("医疗补助");
                    break;
                case 2:
                    user.setType("重疾补助");
                    break;
                case 3:
                    user.setType("特殊补助");
                    break;
            }
            user.setTotal_grant(r.getDouble("total_grant"));
            users.add(user);
        });

        // default ExportParams; the columns, headers and widths come from the @Excel fields of
        // Users.
        Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), Users.class, users);
        workbook.write(response.getOutputStream());
    }

    public class Users implements Serializable {
        @Excel(name = "工号", width = 20)
        private String login_name;
        @Excel(name = "姓名", width = 20)
        private String user_name;
        @Excel(name = "部门", width = 20)
        private String unit_name;
        @Excel(name = "申请时间", width = 20)
        private String apply_time;
        @Excel(name = "疾病诊断", width = 20)
        private String disease_diagnosis;
        @Excel(name = "补助类型", width = 20)
        private String type;
        @Excel(name = "补助金额", width = 20)
        private Double total_grant;

        public String getLogin_name() {
            return login_name;
        }

        public void setLogin_name(String login_name) {
            this.login_name = login_name;
        }

        public String getUser_name() {
            return user_name;
        }

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }

        public String getUnit_name() {
            return unit_name;
        }

        public void setUnit_name(String unit_name) {
            this.unit_name = unit_name;
        }

        public String getApply_time() {
            return apply_time;
        }

        public void setApply_time(String apply_time) {
            this.apply_time = apply_time;
        }

        public String getDisease_diagnosis() {
            return disease_diagnosis;
        }

        public void setDisease_diagnosis(String disease_diagnosis) {
            this.disease_diagnosis = disease_diagnosis;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Double getTotal_grant() {
            return total_grant;
        }

        public void setTotal_grant(Double total_grant) {
            this.total_grant = total_grant;
        }
    }

}
