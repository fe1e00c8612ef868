/*
 * Serves the shared medical-aid endpoints: loading one application with all its joined details,
 * editing or deleting the caller's own application, exporting an application as a Word document,
 * and searching fund members. queryOne is the common loader. Both findOne and exportDoc read its
 * row. exportDoc then adds template-only keys to that row (bill count, tick marks, signature
 * pictures, and for serious-illness claims the per-band grant amounts) before rendering it into a
 * docx template chosen by the application type. doEdit and doDelete check ownership through the
 * service before they change anything.
 */
package io.v.nutz.diseaseaid.controller.medical;

import cn.wizzer.framework.base.Result;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.data.PictureRenderData;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.diseaseaid.mode.AidFundMemberMode;
import io.v.nutz.diseaseaid.model.MedicalAid;
import io.v.nutz.diseaseaid.model.MedicalaidUserYear;
import io.v.nutz.diseaseaid.service.MedicalAidService;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.web.commons.base.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/fw/medicalAid/common")
@IocBean
@RequiresAuthentication
@Ok("json:full")
public class MedicalAidCommonCon {
    @Inject
    private MedicalAidService medicalAidService;
    @Inject
    private Vi vi;

    /**
     * Builds a single row from medicalaid plus the applicant, state, disease type, seven reviewer
     * users and eight signature rows, all as LEFT JOINs so missing reviewers or signatures just
     * yield null columns. Aliases such as ur_username or cr_s keep the repeated sys_user and
     * sys_signature columns apart, and exportDoc reads the *_s aliases by name.
     */
    private Record queryOne(String id) {
        Sql sql = Sqls.create("SELECT\n" +
                "\tmed.*,\n" +
                "\ttype.typeName,\n" +
                "\ts.state_name,\n" +
                "\ts.state_color,\n" +
                "\t`user`.loginname,\n" +
                "\t`user`.sex,\n" +
                "\t`user`.userState as zzzt,\n" +
                "\tu_r.username ur_username,\n" +
                "\tu_r.loginname ur_loginname,\n" +
                "\to_r.username or_username,\n" +
                "\to_r.loginname or_loginname,\n" +
                "\ta_r.username ar_username,\n" +
                "\ta_r.loginname ar_loginname,\n" +
                "\tvc_r.username vcr_username,\n" +
                "\tvc_r.loginname vcr_loginname,\n" +
                "\tch_r.username chr_username,\n" +
                "\tch_r.loginname chr_loginname,\n" +
                "\tca_r.username car_username,\n" +
                "\tca_r.loginname car_loginname,\n" +
                "\tret_r.username retr_username,\n" +
                "\tret_r.loginname retr_loginname,\n" +
                "\tapp_s.`data` app_s,\n" +
                "\tur_s.`data` ur_s,\n" +
                "\tor_s.`data` or_s,\n" +
                "\tar_s.`data` ar_s,\n" +
                "\tvcr_s.`data` vcr_s,\n" +
                "\tcr_s.`data` cr_s,\n" +
                "\tca_s.`data` ca_s,\n" +
                "\tret_s.`data` ret_s\n" +
                "FROM\n" +
                "\t`medicalaid` med\n" +
                "\tLEFT JOIN sys_user user ON med.user_id = user.id\n" +
                "\tLEFT JOIN state s ON med.state_id = s.state_id\n" +
                "\tLEFT JOIN medicalaid_disease_type type ON type.typeCode=med.disease_type_code\n" +
                "\tLEFT JOIN sys_user u_r ON u_r.id = med.unit_reviewer\n" +
                "\tLEFT JOIN sys_user o_r ON o_r.id = med.opc_reviewer\n" +
                "\tLEFT JOIN sys_user a_r ON a_r.id = med.accountant_reviewer\n" +
                "\tLEFT JOIN sys_user vc_r ON vc_r.id = med.vice_chairman_reviewer\n" +
                "\tLEFT JOIN sys_user ch_r ON ch_r.id = med.chairman_reviewer\n" +
                "\tLEFT JOIN sys_user ca_r ON ca_r.id = med.cashier_reviewer\n" +
                "\tLEFT JOIN sys_user ret_r ON ret_r.id = med.retirement_reviewer\n" +
                "\tLEFT JOIN sys_signature app_s ON app_s.id = med.applicant_signature\n" +
                "\tLEFT JOIN sys_signature ur_s ON ur_s.id = med.unit_review_signature\n" +
                "\tLEFT JOIN sys_signature or_s ON or_s.id = med.opc_review_signature\n" +
                "\tLEFT JOIN sys_signature ar_s ON ar_s.id = med.accountant_review_signature\n" +
                "\tLEFT JOIN sys_signature vcr_s ON vcr_s.id = med.vice_chairman_review_signature\n" +
                "\tLEFT JOIN sys_signature cr_s ON cr_s.id = med.chairman_review_signature\n" +
                "\tLEFT JOIN sys_signature ca_s ON ca_s.id = med.cashier_review_signature\n" +
                "\tLEFT JOIN sys_signature ret_s ON ret_s.id = med.retirement_review_signature where med.id = @id\n").setParam("id", id);
        // The id is bound as a parameter. When nothing matches, the list is empty and null is
        // returned instead of a row.
        List<Record> list = medicalAidService.list(sql);
        return list.size() > 0 ? list.get(0) : null;
    }


    @At
    @ViReturn
    public Object findOne(String id) {
        // Passes queryOne's row through unchanged, so an unknown id yields null.
        return this.queryOne(id);
    }

    @At
    @ViReturn
    public Object doEdit(@Param("data") MedicalAid data) {
        // When the service reports the application as someone else's, the error result is returned
        // and nothing is written.
        if (medicalAidService.isOthers(data.getId())) {
            return Result.error("只能修改本人的申请");
        }
        medicalAidService.doEdit(data);
        return null;
    }

    @At
    @ViReturn
    public Object doDelete(String id) {
        if (medicalAidService.isOthers(id)) {
            return Result.error("只能修改本人的申请");
        }
        //删除关联文件
        MedicalAid medicalAid = medicalAidService.fetch(id);
        vi.deleteSysFiles(medicalAid.getFiles_invoice());
        vi.deleteSysFiles(medicalAid.getFiles_medical_certificate());
        vi.deleteSysFiles(medicalAid.getFiles_medicare_settlement());
        vi.deleteSysFiles(medicalAid.getFiles_summary_discharge());
        medicalAidService.delete(id);
        return null;
    }

    /**
     * base64签名转图片对象
     *
     * @param base64 data URL 形式的签名
     * @return 模板图片对象
     */
    private PictureRenderData getImg(String base64) throws IOException {
        // Takes the text after the first comma of a data URL, so input without a comma fails with
        // ArrayIndexOutOfBoundsException. The decoded bytes become a 70×30 PNG picture for the
        // template.
        String s = base64.split(",")[1];
        final byte[] bytes = Base64.getDecoder().decode(s);
        return new PictureRenderData(70, 30, ".png", bytes);
    }

    @At
    @Ok("void")
    public void exportDoc(String id, Boolean displayUser, HttpServletResponse response) throws IOException {
        // Loads the same joined row as findOne. Each step below adds or overwrites keys that the
        // docx template reads as tags.
        Record record = queryOne(id);
        // Each files_* column holds a JSON array of Sys_file. A blank column becomes an empty list
        // so the count below still works.
        List<Sys_file> files_medical_certificate = Strings.isNotBlank(record.getString("files_medical_certificate")) ? Json.fromJsonAsList(Sys_file.class, record.getString("files_medical_certificate")) : new ArrayList<>();
        List<Sys_file> files_medicare_settlement = Strings.isNotBlank(record.getString("files_medicare_settlement")) ? Json.fromJsonAsList(Sys_file.class, record.getString("files_medicare_settlement")) : new ArrayList<>();
        List<Sys_file> files_invoice = Strings.isNotBlank(record.getString("files_invoice")) ? Json.fromJsonAsList(Sys_file.class, record.getString("files_invoice")) : new ArrayList<>();
        List<Sys_file> files_summary_discharge = Strings.isNotBlank(record.getString("files_summary_discharge")) ? Json.fromJsonAsList(Sys_file.class, record.getString("files_summary_discharge")) : new ArrayList<>();
        // Total number of attached documents, e.g. 2 certificates + 1 settlement + 3 invoices + 0
        // summaries gives 6.
        record.set("bills_num", files_medical_certificate.size() + files_medicare_settlement.size() + files_invoice.size() + files_summary_discharge.size());
        // A grant above 200 is blanked so its template cell stays empty. Otherwise the value is
        // kept, e.g. 150 stays 150.0.
        record.set("total_grant", record.getDouble("total_grant") > 200 ? null : record.getDouble("total_grant", 0.0));
        // Ticks exactly one of job_on or job_of with "√". A null on_job leaves both unset.
        Boolean on_job = (Boolean) record.get("on_job");
        if (null != on_job) {
            record.set(on_job ? "job_on" : "job_of", "√");
        }
        // The stay is stored as "start,end" and is shown as "start ~ end".
        if (Vi.isNotBlank(record.getString("hospital_time"))) {
            record.set("hospital_time", record.getString("hospital_time").replace(",", " ~ "));
        }

        // 签名转图片模板对象
        if (Vi.isNotBlank(record.getString("app_s"))) {
            // Each present signature replaces the id column of the same name with a picture
            // object, so the template tag renders the image instead of the id.
            record.set("applicant_signature", getImg(record.getString("app_s")));
        }
        if (Vi.isNotBlank(record.getString("ur_s"))) {
            record.set("unit_review_signature", getImg(record.getString("ur_s")));
        }
        if (Vi.isNotBlank(record.getString("or_s"))) {
            record.set("opc_review_signature", getImg(record.getString("or_s")));
        }
        if (Vi.isNotBlank(record.getString("ar_s"))) {
            record.set("accountant_review_signature", getImg(record.getString("ar_s")));
        }
        if (Vi.isNotBlank(record.getString("vcr_s"))) {
            record.set("vice_chairman_review_signature", getImg(record.getString("vcr_s")));
        }
        if (Vi.isNotBlank(record.getString("cr_s"))) {
            record.set("chairman_review_signature", getImg(record.getString("cr_s")));
        }

        String fileName = "";
        String tempName = "";
        // The type selects both the download name and the template file. Any value other than 1, 2
        // or 3 leaves both names empty.
        int type = record.getInt("type");
        // The configured GxName prefixes every document title.
        String gxName = Globals.MyConfig.getString("GxName");
        switch (type) {
            case 1:
                fileName = gxName + "教职工住院医疗互助基金补助申请审核表";
                tempName = "common";
                break;
            case 2:
                fileName = gxName + "教职工重大疾病医疗互助补助金审批表";
                tempName = "serious";
                break;
            case 3:
                fileName = gxName + "教职工特殊门诊医疗互助补助金审批表";
                tempName = "special";
                break;
        }

        //重大疾病相关：按年度累计金额分段计算补助
        if (type == 2) {
            // Serious-illness grants depend on the applicant's cumulative total for the year,
            // loaded through medicalaid_user_year_id, not on this single claim.
            MedicalaidUserYear medicalaidUserYear = medicalAidService.dao().fetch(MedicalaidUserYear.class, Cnd.where("id", "=", record.getString("medicalaid_user_year_id")));
            Double money = medicalaidUserYear.getTotal();
            // Two fixed decimals, e.g. 7000 becomes "7000.00".
            DecimalFormat df = new DecimalFormat("#0.00");
            // The total is split into 30000-wide bands paid at 0.55, 0.6, 0.65, 0.7 and 0.75, with
            // 0.8 above 150000. Full bands get fixed amounts (30000×0.55=16500 …
            // 30000×0.75=22500), the band holding the total gets its remainder, and higher bands
            // get integer 0. For example, 100000 gives 9_12_money (100000−90000)×0.7 = "7000.00"
            // plus 19500, 18000 and 16500 below it. A total of exactly 150000 falls into the next
            // branch: 30000×0.75 = 22500.
            if (money > 150000) {
                record.set("15_no_money", df.format((money - 150000.00) * 0.8));
                record.set("12_15_money", df.format(22500.00));
                record.set("9_12_money", df.format(21000.00));
                record.set("6_9_money", df.format(19500.00));
                record.set("3_6_money", df.format(18000.00));
                record.set("0_3_money", df.format(16500.00));
            } else if (money > 120000) {
                record.set("15_no_money", 0);
                record.set("12_15_money", df.format((money - 120000.00) * 0.75));
                record.set("9_12_money", df.format(21000.00));
                record.set("6_9_money", df.format(19500.00));
                record.set("3_6_money", df.format(18000.00));
                record.set("0_3_money", df.format(16500.00));
            } else if (money > 90000) {
                record.set("15_no_money", 0);
                record.set("12_15_money", 0);
                record.set("9_12_money", df.format((money - 90000.00) * 0.7));
                record.set("6_9_money", df.format(19500.00));
                record.set("3_6_money", df.format(18000.00));
                record.set("0_3_money", df.format(16500.00));
            } else if (money > 60000) {
                record.set("15_no_money", 0);
                record.set("12_15_money", 0);
                record.set("9_12_money", 0);
                record.set("6_9_money", df.format((money - 60000.00) * 0.65));
                record.set("3_6_money", df.format(18000.00));
                record.set("0_3_money", df.format(16500.00));
            } else if (money > 30000) {
                record.set("15_no_money", 0);
                record.set("12_15_money", 0);
                record.set("9_12_money", 0);
                record.set("6_9_money", 0);
                record.set("3_6_money", df.format((money - 30000.00) * 0.6));
                record.set("0_3_money", df.format(16500.00));
            } else {
                record.set("15_no_money", 0);
                record.set("12_15_money", 0);
                record.set("9_12_money", 0);
                record.set("6_9_money", 0);
                record.set("3_6_money", 0);
                record.set("0_3_money", df.format(money * 0.55));
            }
        }

        // When displayUser is true, the applicant's name goes in front of the title, joined by an
        // em dash.
        if (displayUser != null && displayUser) fileName = record.getString("user_name") + "—" + fileName;
        response.addHeader("Content-Type", "application/octet-stream");
        // The UTF-8 bytes of the name are re-read as ISO-8859-1 so the header carries them
        // unchanged, which lets UTF-8-decoding browsers show the Chinese file name.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + ".docx\"");
        Configure config = Configure.newBuilder().build();
        // The template is read from the classpath at docTemplate/medicalaid/<tempName>.docx and
        // rendered directly into the response stream. try-with-resources closes the template
        // stream.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/medicalaid/" + tempName + ".docx")) {
            XWPFTemplate.compile(inputStream, config).render(record, response.getOutputStream());
        }
    }

    @At
    @ViReturn
    public Object findAidUser(String query) {
        // Returns the first 50 members whose aidFundMember equals the NORMAL code. user_age is the
        // count of full years from birthday to today.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.id,\n" +
                "\tu.username,\n" +
                "\tu.loginname,\n" +
                "\tu.mobile,\n" +
                "\tu.email,\n" +
                "\tunit.`name` unitname,\n" +
                "\tun.unionname,\n" +
                "\tu.sex,\n" +
                "\tu.userState,\n" +
                "\tTIMESTAMPDIFF(\n" +
                "\t\tYEAR,\n" +
                "\t\tbirthday,\n" +
                "\tCURDATE()) AS user_age,\n" +
                "\tu.bank_number\n" +
                "FROM\n" +
                "\tsys_user u\n" +
                "\tLEFT JOIN sys_unit unit ON u.unitid = unit.id\n" +
                "\tLEFT JOIN sys_union un ON unit.unionid = un.id\n" +
                "$condition\n");
        Cnd cnd = Cnd.NEW();
        cnd.and("u.aidFundMember", "=", AidFundMemberMode.NORMAL.getCode());
        if (Strings.isNotBlank(query)) {
            // The grouped ORs produce aidFundMember = … AND (username LIKE … OR loginname LIKE …),
            // so the OR cannot widen past the member filter.
            SqlExpressionGroup sqlExpressionGroup = new SqlExpressionGroup();
            sqlExpressionGroup.orLike("u.username", query);
            sqlExpressionGroup.orLike("u.loginname", query);
            cnd.and(sqlExpressionGroup);
        }
        sql.setCondition(cnd);
        return medicalAidService.listPage(1, 50, sql);
    }
}
