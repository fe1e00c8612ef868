/*
 * Backs the history-ledger page, where yearly snapshots of aid-fund membership are stored and
 * browsed. backupMember rewrites the snapshot for a given year from the users currently marked as
 * normal members. memberYear reports the latest snapshot year, and pageData pages through one
 * year's snapshot joined with current user details. Each endpoint except the page view requires
 * the aidfund.historyledger permission.
 */
package io.v.nutz.diseaseaid.controller.aidfund;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.diseaseaid.feature.AidFundFeature;
import io.v.nutz.diseaseaid.mode.AidFundMemberMode;
import io.v.nutz.diseaseaid.model.AidFundHistoryMember;
import io.v.nutz.diseaseaid.service.AidFundHistoryMemberService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/aidfund/historyledger")
public class AidFundHistoryLedgerController {
    @Inject
    private AidFundHistoryMemberService aidFundHistoryMemberService;
    @Inject
    private SysUserService sysUserService;

    @At("")
    @Ok("beetl:platform/diseaseaid/aidfund/historyLedger.html")
    @RequiresPermissions("aidfund.historyledger")
    public void index() {
    }

    /**
     * @param aidFundMemberJoinTime 备份年份
     * @return java.lang.Object
     * @MethodName pageData
     * @Description 历史会员台账列表分页查询
     * @Param [pageForm, pageParam, aidFundMemberJoinTime]
     * @Return java.lang.Object
     */
    @At
    @ViReturn
    @RequiresPermissions("aidfund.historyledger")
    public Object pageData(PageForm pageForm,
                           AidFundFeature.Condition.PageParam pageParam, String aidFundMemberJoinTime) {
        //使用CndPlus进行自助获取条件
        CndPlus cnd = CndPlus.create();
        // Only id, userId and year come from the history table. Name, unit, union, state and join
        // time are read from the live user row, so they show today's data rather than the data at
        // backup time.
        Sql sql = Sqls.create("SELECT\n" +
                "\taidm.id,\n" +
                "\taidm.userId,\n" +
                "\taidm.`year`,\n" +
                "\tu.username ,\n" +
                "\tu.loginname,\n" +
                "\tu.sex,\n" +
                "\tu.personType,\n" +
                "\tu.userState,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tu.aidFundMemberJoinTime\n" +
                "FROM\n" +
                "\t`aid_fund_history_member` aidm\n" +
                "\tLEFT JOIN `user` u ON u.id = aidm.userId $condition\n");
        cnd.and(pageForm);
        // The parameter named aidFundMemberJoinTime is matched against the snapshot year, not
        // against the user's join time.
        cnd.andExcludeEmpty("aidm.year", "=", aidFundMemberJoinTime);
        cnd.desc("u.loginname");
        pageParam.participate(cnd);
        //为sql语句设置条件
        sql.setCondition(cnd);

        return aidFundHistoryMemberService.list(pageForm, sql);
    }

    /**
     * @return java.lang.Object
     * @MethodName memberYear
     * @Description 最后一次备份会员的年份
     * @Param []
     **/

    @At
    @ViReturn
    @RequiresPermissions("aidfund.historyledger")
    public Object memberYear() {

        // Returns the highest snapshot year by running MAX(`year`) through the service's count
        // method.
        return aidFundHistoryMemberService.count(Sqls.create("SELECT max(`year`) from aid_fund_history_member"));
    }

    /**
     * @param year
     * @return java.lang.Object
     * @MethodName backupMember
     * @Description 备份当前的会员
     * @Param [year]
     * @Return java.lang.Object
     */
    @At
    @ViReturn
    @RequiresPermissions("aidfund.historyledger")
    public Object backupMember(Integer year) {
        // Existing rows for the year are cleared first, so running the backup twice for the same
        // year replaces the snapshot instead of duplicating it.
        aidFundHistoryMemberService.clear(Cnd.where("year", "=", year));
        List<AidFundHistoryMember> historyMemberArrayList = new ArrayList<>();
        // Only users whose aidFundMember column equals the NORMAL mode code are captured. Each one
        // becomes a row holding just userId and year.
        List<Sys_user> sysUserList = sysUserService.query(Cnd.where("aidFundMember", "=", AidFundMemberMode.NORMAL.getCode()));
        sysUserList.forEach(user -> {
            AidFundHistoryMember aidFundHistoryMember = new AidFundHistoryMember();
            aidFundHistoryMember.setUserId(user.getId());
            aidFundHistoryMember.setYear(year);
            historyMemberArrayList.add(aidFundHistoryMember);
        });

        // All rows are inserted as one list. When there are no current members, the year is left
        // with no rows after the clear.
        aidFundHistoryMemberService.dao().insert(historyMemberArrayList);
        return null;
    }
}
