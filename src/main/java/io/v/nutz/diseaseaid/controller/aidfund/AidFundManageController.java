/*
 * Administers current aid-fund members: listing and exporting them, importing new members and
 * user-state changes from Excel, recording removals or unit transfers, and generating pay lists.
 * The listing and export endpoints share one filter over the user table. It keeps members whose
 * aidFundMember equals the NORMAL code, restricts them to the caller's union unless the caller
 * holds sysadmin or A06, and is placed into the $condition slot of a SQL template. The import
 * endpoints parse uploaded spreadsheets with easypoi and then update user rows by login name.
 */
package io.v.nutz.diseaseaid.controller.aidfund;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.ImportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.date.DateUtil;

import io.v.nutz.annontation.ViReturn;
import cn.wizzer.framework.base.Result;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.data.constant.UserChangeType;
import io.v.nutz.data.model.UserHistory;
import io.v.nutz.data.service.HistoryUserService;
import io.v.nutz.diseaseaid.feature.AidFundFeature;
import io.v.nutz.diseaseaid.mode.AidFundMemberMode;
import io.v.nutz.diseaseaid.model.AidFundImportData;
import io.v.nutz.diseaseaid.model.AidFundMemberAuditRecord;
import io.v.nutz.diseaseaid.service.AidFundMemberAuditRecordService;
import io.v.nutz.diseaseaid.service.AidFundMemberPayService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;
import org.springframework.beans.BeanUtils;

@IocBean
@Ok("json")
@At("/platform/aid/fund/manage")
public class AidFundManageController {
    @Inject
    private AidFundMemberPayService aidFundMemberPayService;
    @Inject
    private AidFundMemberAuditRecordService auditRecordService;
    @Inject
    private SysUserService sysUserService;
    @Inject
    private HistoryUserService historyUserService;

    @At("")
    @Ok("beetl:/platform/diseaseaid/aidfund/Manage.html")
    @RequiresPermissions("aid.fund.manage")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm pageForm,
                           AidFundFeature.Condition.PageParam pageParam) {
        Sql sql = Sqls.create("select * from user u $condition");
        CndPlus cnd = CndPlus.create();
        // Callers holding neither sysadmin nor A06 are limited to users of their own union.
        if (!ShiroUtil.hasAnyRoles("sysadmin, A06")) {
            cnd.and("u.unionId", "=", Vi.getUnionId());
        }
        cnd.and("aidFundMember", "=", AidFundMemberMode.NORMAL.getCode());
        cnd.and(pageForm);
        pageParam.participate(cnd);
        sql.setCondition(cnd);
        return aidFundMemberPayService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("aid.fund.manage")
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    @Aop(value = "txREAD_COMMITTED")
    public Object importUserStateChangeRecords(TempFile file) {
        // The method runs in a READ_COMMITTED transaction through the Aop interceptor, so all
        // per-row updates share one transaction. Each row sets userState on the user whose
        // loginname equals the row's job number. A job number with no matching user updates
        // nothing and is not reported.
        List<AidFundFeature.UserStateChangeRecord> records = ExcelImportUtil.importExcel(file.getFile(), AidFundFeature.UserStateChangeRecord.class, new ImportParams());
        for (AidFundFeature.UserStateChangeRecord record : records) {
            sysUserService.update(Chain.make("userState", record.getUserState()), Cnd.where("loginname", "=", record.getJobNumber()));
        }
        return null;
    }

    @At
    @Ok("void")
    @RequiresAuthentication
    public void exportNewMember(HttpServletResponse response) throws IOException {
        ViTool.excelResponse(response, Calendar.getInstance().get(Calendar.YEAR) + "新会员名单.xls");
        Sql sql = Sqls.create("select * from user $condition");
        CndPlus cnd = CndPlus.create();
        if (!ShiroUtil.hasAnyRoles("sysadmin, A06")) {
            cnd.and("unionId", "=", Vi.getUnionId());
        }
        cnd.and("aidFundMember", "=", AidFundMemberMode.NORMAL.getCode());
        // The Static clause compares the join year with the database's current year, while the
        // file name uses the JVM's calendar year.
        cnd.and(new Static("YEAR(aidFundMemberJoinTime) = YEAR(NOW())"));
        cnd.desc("aidFundMemberJoinTime");
        sql.setCondition(cnd);
        List<AidFundFeature.Member> members = aidFundMemberPayService.listEntity(sql, AidFundFeature.Member.class);
        Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), AidFundFeature.Member.class, members);
        workbook.write(response.getOutputStream());
    }

    @At
    @ViReturn
    @RequiresPermissions("aid.fund.manage")
    @Aop(value = "txREAD_COMMITTED")
    public Object memberChange(String id, Integer changeType, String changeUnit, String userState) {
        // Types 1, 3 and 4 remove the member: they log an audit record with isJoin false and state
        // 3030, then reset aidFundMember to NONE. Types 3 and 4 first also write the supplied
        // userState. Type 2 is a unit transfer, and any other value only clears the cache.
        if (changeType == 1 || changeType == 3 || changeType == 4) {
            if (changeType == 3 || changeType == 4) {
                sysUserService.update(Chain.make("userState", userState), Cnd.where("id", "=", id));
            }
            AidFundMemberAuditRecord record = new AidFundMemberAuditRecord().setUserId(id).setApplyTime(new Date()).setIsJoin(false).setStateId(3030);
            auditRecordService.insert(record);
            sysUserService.update(Chain.make("aidFundMember", AidFundMemberMode.NONE.getCode()), Cnd.where("id", "=", id));
        } else if (changeType == 2) {
            Sys_user user = sysUserService.fetch(id);
            // A transfer to the unit the user already belongs to returns early, skipping both the
            // update and the cache eviction.
            if (changeUnit.equals(user.getUnitid())) {
                return null;
            }
            sysUserService.update(Chain.make("unitid", changeUnit), Cnd.where("id", "=", id));
            //插入旧单位到历史
            UserHistory history = new UserHistory();
            // The user was fetched before the update, so the copied history row keeps the old
            // unitid, stamped with the change time and the UNIT_CHANGE type.
            BeanUtils.copyProperties(user, history);
            history.setChangeTime(new Date());
            history.setChangeType(UserChangeType.UNIT_CHANGE.getCode());
            historyUserService.insert(history);
        }
        // Evicts the cached user entry for this id once the row changes above are done.
        sysUserService.deleteCache(id);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("aid.fund.manage")
    public Object createPayList() {
        aidFundMemberPayService.createMemberPayList();
        return null;
    }

    @At
    @Ok("void")
    @RequiresAuthentication
    public void downloadImport(HttpServletResponse response) {
        try {
            ViTool.excelResponse(response, "基金会员导入模版.xlsx");
            ExportParams exportParams = new ExportParams();
            List<ExcelExportEntity> list = new ArrayList<>();
            // The template has two columns, 工号 bound to loginName and 姓名 bound to userName, each
            // 20 wide, and no data rows. These match the loginName and userName that doImport
            // reads back.
            list.add(new ExcelExportEntity("工号", "loginName", 20));
            list.add(new ExcelExportEntity("姓名", "userName", 20));
            exportParams.setType(ExcelType.XSSF);
            Workbook workbook = ExcelExportUtil.exportExcel(exportParams, list, new ArrayList<>());
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            // Failures are only printed, and the client gets whatever part of the response was
            // already written.
            e.printStackTrace();
        }
    }

    @At
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    @RequiresPermissions("aid.fund.manage")
    public Object doImport(TempFile file, boolean isFlag) {
        try {
            List<AidFundImportData> importDataList = ExcelImportUtil.importExcel(file.getFile(), AidFundImportData.class, new ImportParams());
            // Every user is loaded to collect the known login names. Each imported login name is
            // trimmed before the lookup, so stray spaces in the sheet do not cause a miss.
            List<Sys_user> users = sysUserService.dao().query(Sys_user.class, Cnd.NEW());
            List<String> allUserList = users.stream().map(Sys_user::getLoginname).collect(Collectors.toList());
            List<AidFundImportData> errorInfos = new ArrayList<>();
            List<String> insertUserIds = new ArrayList<>();
            //依次遍历
            importDataList.forEach(v -> {
                if (allUserList.contains(v.getLoginName().trim())) {
                    insertUserIds.add(v.getLoginName().trim());
                } else {
                    v.setRemark("获取不到该用户的工号，请检查工号是否正确！");
                    errorInfos.add(v);
                }
            });
            int i = 0;
            if (Lang.isNotEmpty(insertUserIds)) { //更新为基金会员
                // Matched users are flagged as members, with the current time as join time, in a
                // single IN update. i is the number of rows the update changed, so a login name
                // listed twice in the sheet counts once here.
                i = sysUserService.update(Chain.make("aidFundMember", true).add("aidFundMemberJoinTime", DateUtil.date()), Cnd.where("loginname", "in", insertUserIds));
            }
            // When any row is unmatched, the success Result carries totals and per-row reasons.
            // For example, 10 rows with 2 unknown login names give totalCount 10, errorCount 2,
            // and successCount equal to the updated row count. With no unmatched rows the Result
            // is a bare success.
            if (Lang.isNotEmpty(errorInfos)) { //返回错误明细
                NutMap nutMap = NutMap.NEW();
                nutMap.setv("totalCount", importDataList.size());
                nutMap.setv("successCount", i);
                nutMap.setv("errorCount", errorInfos.size());
                nutMap.setv("errorList", errorInfos.stream()
                        .map(v -> NutMap.NEW()
                                .addv("工号", v.getLoginName())
                                .addv("姓名", v.getUserName())
                                .addv("错误原因", v.getRemark())
                        ).collect(Collectors.toList()));
                return Result.success(nutMap);
            }
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when parsing or the database work threw, after the stack trace is printed.
        return Result.error();
    }

    @At
    @Ok("void")
    @RequiresAuthentication
    public void exportExcel(PageForm pageForm,
                            AidFundFeature.Condition.PageParam pageParam, @Param("months") String[] months, HttpServletResponse response) throws IOException {
        Sql sql = Sqls.create("select * from user u $condition");
        CndPlus cnd = CndPlus.create();
        if (!ShiroUtil.hasAnyRoles("sysadmin, A06")) {
            cnd.and("u.unionId", "=", Vi.getUnionId());
        }
        cnd.and("aidFundMember", "=", AidFundMemberMode.NORMAL.getCode());
        cnd.and(pageForm);
        pageParam.participate(cnd);
        // Each selected month adds one LIKE match on aidFundMemberJoinTime, and the matches are
        // ORed inside a single group. An absent or empty months array adds no join-time filter.
        if (months != null && months.length > 0) {
            SqlExpressionGroup seg = new SqlExpressionGroup();
            for (String month : months) {
                seg.orLikeL("aidFundMemberJoinTime", month);
            }
            cnd.and(seg);
        }
        sql.setCondition(cnd);
        System.out.println(cnd);
        ViTool.excelResponse(response, "基金会员名单.xls");
        List<AidFundFeature.Member> members = aidFundMemberPayService.listEntity(sql, AidFundFeature.Member.class);
        Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), AidFundFeature.Member.class, members);
        workbook.write(response.getOutputStream());
    }
}
