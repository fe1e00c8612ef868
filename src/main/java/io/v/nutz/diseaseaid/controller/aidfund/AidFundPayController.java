/*
 * Serves the payment page of the fund membership. It covers a paged list of payment rows with
 * their users' profile columns, an Excel import that marks rows as paid, a per-row paid toggle, a
 * per-year delete of payment and application records, and a template-based Excel export. Payment
 * rows in aid_fund_member_pay are tied to a user by userId and to a period by year. The import and
 * the export both work by user and year. Reads are raw SQL whose $condition placeholder is filled
 * from a CndPlus. Writes go through the service as Chain column updates.
 */
package io.v.nutz.diseaseaid.controller.aidfund;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.entity.ImportParams;
import cn.afterturn.easypoi.excel.entity.TemplateExportParams;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.diseaseaid.feature.AidFundFeature;
import io.v.nutz.diseaseaid.model.AidFundMemberPay;
import io.v.nutz.diseaseaid.service.AidFundMemberAuditRecordService;
import io.v.nutz.diseaseaid.service.AidFundMemberPayService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

@IocBean
@Ok("json:full")
@At("/platform/aidfund/pay")
public class AidFundPayController {
    @Inject
    private AidFundMemberPayService aidFundMemberPayService;
    @Inject
    private AidFundMemberAuditRecordService aidFundMemberAuditRecordService;
    @Inject
    private SysUserService sysUserService;

    @At("")
    @Ok("beetl:platform/diseaseaid/aidfund/pay.html")
    @RequiresPermissions("aidfund.pay")
    public void index() {
    }


    /**
     * Lists payment rows with user columns joined in. The LEFT JOIN keeps a payment row whose user
     * row is missing, with null user columns.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm pageForm, AidFundFeature.Condition.PageParam pageParam,Integer isAudit){
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("SELECT pay.*, u.loginname, u.username, u.sex, u.unitname, u.unionname, u.userState, u.personType, "
                + "u.aidFundMemberJoinTime FROM aid_fund_member_pay pay LEFT JOIN `user` u ON u.id = pay.userId $condition");
        cnd.and(pageForm);
        // isAudit is compared with the pay.payed column through andExcludeEmpty rather than a
        // plain and.
        cnd.andExcludeEmpty("pay.payed", "=", isAudit);
        // Newest year first, and within one year by login name.
        cnd.desc("pay.year");
        cnd.asc("u.loginname");
        // pageParam adds its own conditions to the same CndPlus before it is bound into
        // $condition.
        pageParam.participate(cnd);
        sql.setCondition(cnd);
        return aidFundMemberPayService.list(pageForm, sql);
    }
    @At
    @ViReturn
    @RequiresPermissions("aidfund.pay")
    @AdaptBy(type=UploadAdaptor.class, args="ioc:fileUpload")
    @Aop("txREAD_COMMITTED")
    public Object importUserpays(TempFile file){
        List<AidFundFeature.pay> pays = ExcelImportUtil.importExcel(file.getFile(), AidFundFeature.pay.class, new ImportParams());
        for (AidFundFeature.pay pay : pays) {
            // The placeholder user has a null id, so a row missing loginname or year fails the id
            // check below and is skipped without a query.
            Sys_user user = new Sys_user();
            if (pay.getLoginname()!=null&&pay.getYear()!=null){
                user = sysUserService.fetch(Cnd.where("loginname", "=", pay.getLoginname()));
            }
            // fetch gives null when no user has that login name, and such rows are skipped too, so
            // the import never reports unmatched rows.
            if (user!=null&&user.getId() != null) {
                // Only sets payed to true, and only on the existing row for that user and year. A
                // row with no matching payment record changes nothing and creates nothing.
                aidFundMemberPayService.update(Chain.make("payed", true), Cnd.where("userId", "=", user.getId()).and("year", "=", pay.getYear()));
            }
        }
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("aidfund.pay")
    public Object doPay(String year){
        aidFundMemberAuditRecordService.clear(Cnd.where("YEAR(applyTime)","=",year));
        aidFundMemberPayService.clear(Cnd.where("year", "=", year));
        return null;
    }
    @At
    @ViReturn
    @RequiresPermissions("aidfund.pay")
    public Object isPayed(String id) {
        AidFundMemberPay aidFundMemberPay = aidFundMemberPayService.fetch(id);

        boolean payed;
        if (aidFundMemberPay.getPayed()) {
            payed = false;
        } else {
            payed = true;
        }
        // Updates by id with a single-column Chain, so only payed is written and the other columns
        // of the fetched row are left untouched.
        aidFundMemberPayService.update(Chain.make("payed", payed),
                Cnd.where("id", "=", id));
        return null;
    }
    @At
    @Ok("void")
    @RequiresAuthentication
    public void download(Integer year, Boolean userState, HttpServletResponse response) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        // Stays an empty string if the sum query returns no row.
        String total = "";
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.loginname,\n" +
                "\tu.idcard,\n" +
                "\tu.username,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tu.userState,\n" +
                "\tu.personType,\n" +
                "\tu.aidFundMemberJoinTime,\n" +
                "\tYEAR ( u.aidFundMemberJoinTime ) aidYear,\n" +
                "\tpay.money,\n" +
                "\tpay.`year`\n" +
                "FROM\n" +
                "\t`user` u\n" +
                "\tLEFT JOIN aid_fund_member_pay pay ON pay.userId = u.id $condition\n");
        // Filtering on pay.year in the WHERE drops users who have no payment row for that year,
        // even though the join is a LEFT JOIN from user.
        cnd.and("pay.`year` ", "=", year);
        // true selects the label 在职 and false selects 退休. The sum query below uses the same
        // mapping, so the total covers the same people as the list.
        cnd.and("u.userState", "=", userState ? "在职" : "退休");
        cnd.desc("u.aidFundMemberJoinTime");
        sql.setCondition(cnd);
        // Named parameters @year and @userState are bound by setParam. SUM with no matching rows
        // still yields one row whose total is null.
        List<org.nutz.dao.entity.Record> records = aidFundMemberPayService.list(Sqls.create("select sum(pay.money) total from  aid_fund_member_pay pay left join `user` u on u.id=pay.userId where pay.year=@year and u.userState=@userState\n")
                .setParam("year", year)
                .setParam("userState", userState ? "在职" : "退休"));
        // A single row is expected. If there were more, the last one would win.
        for (org.nutz.dao.entity.Record v : records) {
            total = v.getString("total");
        }
        map.put("total",total);
        List<AidFundFeature.pay> payList= aidFundMemberPayService.listEntity(sql, AidFundFeature.pay.class);
        payList.forEach(v -> {
            // aidYear holds YEAR(aidFundMemberJoinTime) from the SQL. A member whose join year
            // equals the current year is labelled 新会员. Every other member, including one with no
            // join time, is labelled 老会员.
            if ((DateUtil.getYear()+"").equals(v.getAidYear())){
                v.setAidYear("新会员");
            }else {
                v.setAidYear("老会员");
            }
        });
        map.put("maplist",payList);
        response.setContentType("application/octet-stream");
        // The UTF-8 bytes of the file name are reread as ISO8859-1, so the header carries the raw
        // UTF-8 bytes of the non-ASCII name.
        response.setHeader("Content-Disposition",
                "attachment;filename=" + new String((year+"基金会员缴费名单.xls").getBytes("utf-8"),"ISO8859-1"));
        TemplateExportParams params = new TemplateExportParams(
                    "templates/diseaseaid/aidfund/pay.xls");
            // The template reads the map keys total and maplist.
            Workbook workbook = ExcelExportUtil.exportExcel(params, map);
        // The method is @Ok("void"), so the workbook written here is the whole response body.
        workbook.write(response.getOutputStream());
    }
}
