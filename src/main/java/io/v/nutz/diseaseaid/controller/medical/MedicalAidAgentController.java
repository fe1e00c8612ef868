/*
 * Builds the medical aid to-do list shown to reviewers. getAgenda picks entries by the caller's
 * Shiro roles: sysadmin gets all six stages, and any other user gets one entry per matching role.
 * Each entry is a map holding a shared title, the stage's review page path, an icon looked up from
 * that path, a label and a pending count. The counts come from the get*Count methods, which are
 * also exposed as endpoints. Each method counts applications in one state id: 100, 200, 300, 400,
 * 500 or 600.
 */
package io.v.nutz.diseaseaid.controller.medical;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.diseaseaid.service.MedicalAidService;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/medical/aid/agent")
public class MedicalAidAgentController {
    @Inject
    private Vi vi;
    @Inject
    private MedicalAidService medicalAidService;

    private static final String UNIT = "/platform/fw/medicalAid/unit/review";
    private static final String OPC = "/platform/fw/medicalAid/opc/review";
    private static final String ACC = "/platform/fw/medicalAid/acc/review";
    private static final String VCR = "/platform/fw/medicalAid/vcr/review";
    private static final String CR = "/platform/fw/medicalAid/cr/review";
    private static final String CAR = "/platform/fw/medicalAid/car/review";

    /**
     * 获取代办事项
     */
    @At
    @ViReturn
    public Object getAgenda() {
        // The same title is used for every entry.
        String title = "【医疗补助】";
        List<NutMap> result = new ArrayList<>();
        // For sysadmin all six entries are added and no other role checks run.
        if (ShiroUtil.hasAnyRoles("sysadmin")) { //超级管理员权限
            // Keys: title, url, iconClass, label and number. number is the live count from the
            // matching method.
            result.add(new NutMap().setv("title", title).setv("url", UNIT).setv("iconClass", vi.getIconByPath(UNIT)).setv("label", "待部门工会主席审核").setv("number", this.getUnitCount()));
            result.add(new NutMap().setv("title", title).setv("url", OPC).setv("iconClass", vi.getIconByPath(OPC)).setv("label", "待综合门诊部审核").setv("number", this.getOpcCount()));
            result.add(new NutMap().setv("title", title).setv("url", ACC).setv("iconClass", vi.getIconByPath(ACC)).setv("label", "待工会会计审核").setv("number", this.getAccCount()));
            result.add(new NutMap().setv("title", title).setv("url", VCR).setv("iconClass", vi.getIconByPath(VCR)).setv("label", "待工会副主席审核").setv("number", this.getVcrCount()));
            result.add(new NutMap().setv("title", title).setv("url", CR).setv("iconClass", vi.getIconByPath(CR)).setv("label", "待工会主席审核").setv("number", this.getCrCount()));
            result.add(new NutMap().setv("title", title).setv("url", CAR).setv("iconClass", vi.getIconByPath(CAR)).setv("label", "待财务出纳").setv("number", this.getCarCount()));
        } else {
            //部门工会
            if (ShiroUtil.hasAnyRoles("H04,gh01")) {
                // The role checks in this branch are independent. A user with several roles gets
                // several entries, in stage order from unit review to cashier.
                result.add(new NutMap().setv("title", title).setv("url", UNIT).setv("iconClass", vi.getIconByPath(UNIT)).setv("label", "待部门工会主席审核").setv("number", this.getUnitCount()));
            }
            //综合门诊部
            if (ShiroUtil.hasAnyRoles("opc")) {
                result.add(new NutMap().setv("title", title).setv("url", OPC).setv("iconClass", vi.getIconByPath(OPC)).setv("label", "待综合门诊部审核").setv("number", this.getOpcCount()));
            }
            //工会会计
            if (ShiroUtil.hasAnyRoles("xghkj")) {
                result.add(new NutMap().setv("title", title).setv("url", ACC).setv("iconClass", vi.getIconByPath(ACC)).setv("label", "待工会会计审核").setv("number", this.getAccCount()));
            }
            //工会副主席
            if (ShiroUtil.hasAnyRoles("wyh03")) {
                result.add(new NutMap().setv("title", title).setv("url", VCR).setv("iconClass", vi.getIconByPath(VCR)).setv("label", "待工会副主席审核").setv("number", this.getVcrCount()));
            }
            //工会主席
            if (ShiroUtil.hasAnyRoles("wyh02")) {
                result.add(new NutMap().setv("title", title).setv("url", CR).setv("iconClass", vi.getIconByPath(CR)).setv("label", "待工会主席审核").setv("number", this.getCrCount()));
            }
            //财务出纳
            if (ShiroUtil.hasAnyRoles("xghcn")) {
                result.add(new NutMap().setv("title", title).setv("url", CAR).setv("iconClass", vi.getIconByPath(CAR)).setv("label", "待财务出纳").setv("number", this.getCarCount()));
            }
        }
        return result;
    }

    /**
     * 获得部门工会主席相关待办数据量
     */
    @At
    public Integer getUnitCount() {
        // A raw query is used here because the union filter needs a join to the user table, which
        // the plain Cnd counts below cannot express.
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("SELECT COUNT(1) FROM medicalaid med LEFT JOIN `user` us ON med.user_id=us.id $condition\n");
        // This method and getOpcCount limit the count by type. The accountant and later counts do
        // not.
        cnd.and("med.type", "in", "1,3");
        // State 100 is what MedicalAidApplyCon.doAdd assigns to new submissions from any unit
        // other than "005001".
        cnd.and("med.state_id", "=", 100);
        if (!ShiroUtil.hasAnyRoles("sysadmin")) {
            // Non-admins see only applications whose applicant belongs to their own union, as
            // returned by Vi.getUnionId().
            cnd.and("us.unionid", "=", Vi.getUnionId());
        }
        sql.setCondition(cnd);
        return medicalAidService.count(sql);
    }

    /**
     * 获得综合门诊部相关待办数据量
     */
    @At
    public Integer getOpcCount() {
        // Counts applications in state 200 for the outpatient stage.
        return medicalAidService.count(Cnd.where("state_id", "=", 200).and("type", "in", "1,3"));
    }

    /**
     * 获得工会会计相关待办数据量
     */
    @At
    public Integer getAccCount() {
        // Counts exactly state 300. The accountant page lists state 300 and above, so a rejected
        // application in state 350 is listed there but not counted here.
        return medicalAidService.count(Cnd.where("state_id", "=", 300));
    }

    /**
     * 获得工会副主席相关待办数据量
     */
    @At
    public Integer getVcrCount() {
        // State 400 is what MedicalAidAccReviewCon.doReview sets on approval.
        return medicalAidService.count(Cnd.where("state_id", "=", 400));
    }

    /**
     * 获得工会主席相关待办数据量
     */
    @At
    public Integer getCrCount() {
        // Counts applications in state 500 for the chairman stage.
        return medicalAidService.count(Cnd.where("state_id", "=", 500));
    }

    /**
     * 获得财务出纳相关待办数据量
     */
    @At
    public Integer getCarCount() {
        // Counts applications in state 600 for the cashier stage.
        return medicalAidService.count(Cnd.where("state_id", "=", 600));
    }
}
