/*
 * Read-only endpoints that return one member's aid-fund data, and one that exports a filled Word
 * application form. The data covers the user profile, an audit record, the application history,
 * yearly payments and the linked audit flow. Every endpoint first works out whose data is involved
 * and passes that user id through canSee, which admits the owner or any caller holding one of a
 * fixed set of roles. Denied calls get an error Result, or HTTP 403 for the export. For id-based
 * lookups the record is loaded first so that its userId can be checked.
 */
package io.v.nutz.diseaseaid.controller.aidfund;

import cn.hutool.core.date.DateUtil;
import cn.wizzer.framework.base.Result;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.diseaseaid.model.AidFundMemberAuditRecord;
import io.v.nutz.diseaseaid.service.AidFundMemberAuditRecordService;
import io.v.nutz.diseaseaid.service.AidFundMemberPayService;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.base.Globals;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json")
@At("/platform/aid/fund/common")
@RequiresAuthentication
public class AidFundCommonController {
    @Inject
    private AidFundMemberAuditRecordService aidFundMemberAuditRecordService;
    @Inject
    private AidFundMemberPayService aidFundMemberPayService;
    @Inject
    private AuditService auditService;

    /**
     * 会员的资料与记录只给本人和基金会员管理的角色查看
     */
    private boolean canSee(String userId) {
        // Access is granted when the caller is the member themselves or holds at least one role
        // from the comma-separated list. Because || short-circuits, the role check only runs when
        // the ids differ.
        return ShiroUtil.getUserId().equals(userId) || ShiroUtil.hasAnyRoles("sysadmin,H04,H06,gh01,ltxgbc,HZ,A06");
    }

    @At
    @ViReturn
    public Object findOneUser(String userId) {
        if (!canSee(userId)) {
            return Result.error("无权查看该会员的信息");
        }
        return aidFundMemberAuditRecordService.findOneUser(userId);
    }

    /**
     * 获取会员信息
     *
     * @param id
     */
    @At
    @ViReturn
    public Object findOne(String id) {
        NutMap one = aidFundMemberAuditRecordService.findOne(id);
        // A missing record is returned as null without a permission check, since there is no owner
        // to compare. Otherwise the owner's userId from the map decides between the data and the
        // error.
        return one == null || canSee(one.getString("userId")) ? one : Result.error("无权查看该会员的信息");
    }

    @At
    @ViReturn
    public Object appRecords(String userId) {
        if (!canSee(userId)) {
            return Result.error("无权查看该会员的信息");
        }
        // Lists every audit record of the user together with their username and the colour and
        // name of each record's audit state. userId is bound through the @userId parameter instead
        // of being concatenated into the SQL text.
        Sql sql = Sqls.create("SELECT\n" +
                "\tafmar.*,\n" +
                "\tu.username,\n" +
                "\tst.stateColor,\n" +
                "\tst.stateName\n" +
                "FROM\n" +
                "\t`aid_fund_member_audit_record` afmar\n" +
                "\tLEFT JOIN `user` u ON afmar.userId = u.id\n" +
                "\tLEFT JOIN audit_state st ON st.stateId = afmar.stateId where afmar.userId=@userId\n"
        ).setParam("userId", userId);
        return aidFundMemberAuditRecordService.listMap(sql);
    }

    @At
    @ViReturn
    public Object getPayRecords(String userId) {
        if (!canSee(userId)) {
            return Result.error("无权查看该会员的信息");
        }
        // Payment rows are sorted by year ascending, so the oldest contribution comes first.
        return aidFundMemberPayService.query(Cnd.where("userId", "=", userId).asc("year"));
    }


    /**
     * 查看当前记录对应的审核流程
     *
     * @param id
     */
    @At
    @ViReturn
    public Object findChangeApplyInfo(String id) {
        // fetchLinks returns the record with its linked audits, the same union and fund audits
        // that exportApply reads.
        AidFundMemberAuditRecord aidFundMemberAuditRecord = aidFundMemberAuditRecordService.fetchLinks(id);
        return aidFundMemberAuditRecord == null || canSee(aidFundMemberAuditRecord.getUserId()) ? aidFundMemberAuditRecord : Result.error("无权查看该会员的信息");
    }

    /**
     * 导出申请表
     *
     * @param response
     * @param id
     */
    @At
    @Ok("void")
    public void exportApply(HttpServletResponse response, String id) {
        // Both the servlet output stream and the classpath .docx template are closed by
        // try-with-resources. Any IOException raised inside is rethrown as an unchecked
        // RuntimeException.
        try (ServletOutputStream os = response.getOutputStream();
             InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/aidFundMember/aidFundMemberApply.docx")) {
            // Download headers are set before the permission check, so a denied request is still
            // answered with 403 through sendError.
            ViTool.excelResponse(response, Globals.schoolName + "教职工爱心互助入会申请表.docx");
            //1.查询申请信息
            AidFundMemberAuditRecord aidFundMemberAuditRecord = aidFundMemberAuditRecordService.fetchLinks(id);
            if (!canSee(aidFundMemberAuditRecord.getUserId())) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // The record's fields become the template's data map. The keys added below supply
            // formatted dates and audit details that the template reads by name, with dates
            // rendered in the yyyy年MM月dd日 pattern.
            NutMap aidMap = Lang.obj2nutmap(aidFundMemberAuditRecord);
            //2.填充申请信息
            aidMap.put("applyDate", DateUtil.format(aidFundMemberAuditRecord.getApplyTime(), "yyyy年MM月dd日"));
            // The union and fund sections are filled only when that audit exists, and the
            // signature image only when a signature is stored. An unaudited application therefore
            // leaves those template fields unset.
            if (aidFundMemberAuditRecord.getUnionAudit() != null) {
                aidMap.put("unionAuditOpinion", aidFundMemberAuditRecord.getUnionAudit().getAuditOpinion());
                if (aidFundMemberAuditRecord.getUnionAudit().getAuditSign() != null) {
                    aidMap.put("unionAuditSign", ViTool.poiBase64Image7030(aidFundMemberAuditRecord.getUnionAudit().getAuditSign()));
                }
                aidMap.put("unionAuditTime", DateUtil.format(aidFundMemberAuditRecord.getUnionAudit().getAuditTime(), "yyyy年MM月dd日"));
            }
            if (aidFundMemberAuditRecord.getFundAudit() != null) {
                aidMap.put("fundAuditOpinion", aidFundMemberAuditRecord.getFundAudit().getAuditOpinion());
                if (aidFundMemberAuditRecord.getFundAudit().getAuditSign() != null) {
                    aidMap.put("fundAuditSign", ViTool.poiBase64Image7030(aidFundMemberAuditRecord.getFundAudit().getAuditSign()));
                }
                aidMap.put("fundAuditTime", DateUtil.format(aidFundMemberAuditRecord.getFundAudit().getAuditTime(), "yyyy年MM月dd日"));
            }
            Configure config = Configure.newBuilder().build();
            // The template is compiled with a default Configure, rendered with aidMap and written
            // straight to the response stream.
            XWPFTemplate.compile(is, config).render(aidMap).writeAndClose(os);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
