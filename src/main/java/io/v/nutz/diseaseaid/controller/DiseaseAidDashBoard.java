/*
 * Serves the aid dashboard page and the JSON endpoints that feed its charts and counters. Each
 * endpoint runs its own query against the user, dictionary, union or medicalaid tables. Five of
 * the seven data endpoints count only users whose aidFundMember equals AidFundMemberMode.NORMAL's
 * code. The endpoints share no state beyond the injected services, so the page may call them in
 * any order.
 */
package io.v.nutz.diseaseaid.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.diseaseaid.mode.AidFundMemberMode;
import io.v.nutz.diseaseaid.service.AidFundMemberAuditRecordService;
import io.v.nutz.diseaseaid.service.MedicalAidService;
import io.v.nutz.sys.services.SysUserService;

import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/aid/dashboard")
@Ok("json:full")
public class DiseaseAidDashBoard {

    @Inject
    private AidFundMemberAuditRecordService service;
    
    @Inject
    private MedicalAidService medicalAidService;
    
    @Inject
    private SysUserService memberService;

    /**
     * Renders the dashboard template; in this class, only this route carries a RequiresPermissions
     * check.
     */
    @At("")
    @Ok("beetl:/platform/diseaseaid/DashBoard.html")
    @RequiresPermissions("aid.dashboard")
    public void index() {
    }
  //疾病人互助人员信息分类统计表左
    @At
    @ViReturn
    public Object unionMember() {
        // The correlated subquery counts, for each union row, the users in that union whose
        // aidFundMember matches the bound @code parameter, so a union with no members still
        // appears with value 0. $order is plain text substitution rather than a bound parameter.
        String sqlTemplate = """
				SELECT
				    un.unionname,
				    un.unioncode,
					( SELECT count( 1 ) FROM `user` WHERE unionid = un.id and aidFundMember = @code ) `value`
				FROM
					sys_union un
				ORDER BY
					$order	
				""";
        // chartData and tableData are built from the same template with identical parameters, so
        // both lists hold the same rows ordered by unioncode.
        List<Record> chartData = service.list(Sqls.create(sqlTemplate).setParam("code", AidFundMemberMode.NORMAL.getCode()).setVar("order", "un.unioncode"));
        List<Record> tableData = service.list(Sqls.create(sqlTemplate).setParam("code", AidFundMemberMode.NORMAL.getCode()).setVar("order", "un.unioncode"));
        return Map.of("chartData", chartData, "tableData", tableData);
    }
  //疾病人互助人员信息分类统计表右
    @At
    @ViReturn
    public Object userStateMember() {
        // Lists the children of the dictionary entry coded 'UserState', limited to the codes 在职
        // and 退休. Each row carries the number of normal fund members whose userState equals that
        // code, and rows follow the dictionary's location order.
        Sql sql = Sqls.create("""
				SELECT
					dict.`name`,
					dict.`code` type,
					( SELECT COUNT( 1 ) FROM `user` WHERE userState = dict.`code` AND aidFundMember =@aidFundMember) value
				FROM
					sys_dict dict
					LEFT JOIN sys_dict parent ON dict.parentId = parent.id
				WHERE
					parent.`code` = 'UserState' AND (dict.`code`='在职' OR dict.`code` ='退休')
				ORDER BY
					dict.location
				""").setParam("aidFundMember", AidFundMemberMode.NORMAL.getCode());
        return memberService.list(sql);
    }
    //疾病人互助人员信息分类统计表下
    @At
    @ViReturn
    public Object personTypeMember() {
        // Same shape as userStateMember, but over every child of 'UserType', matching against
        // user.personType, with the code aliased as label.
        Sql sql = Sqls.create("""
				SELECT
					dict.`name`,
					dict.`code` label,
					( SELECT COUNT( 1 ) FROM `user` WHERE personType = dict.`code` AND aidFundMember =@aidFundMember) value
				FROM
					sys_dict dict
					LEFT JOIN sys_dict parent ON dict.parentId = parent.id
				WHERE
					parent.`code` = 'UserType'
				ORDER BY
					dict.location
				""").setParam("aidFundMember", AidFundMemberMode.NORMAL.getCode());

        return memberService.list(sql);
    }
    //疾病人互助总人员信息
    @At
    @ViReturn
    public Object getAidFundMember() {
        // Total number of users whose aidFundMember is the NORMAL code.
        return memberService.count(Cnd.where("aidFundMember", "=", AidFundMemberMode.NORMAL.getCode()));
    }
  //疾病人互助本年新增人员信息
    @At
    @ViReturn
    public Object getAidFundMemberYear() {
        // Adds a match of YEAR(aidFundMemberJoinTime) against DateUtil.getYear(), so normal
        // members who joined in earlier years are not counted.
        return memberService.count(Cnd.where("aidFundMember", "=", AidFundMemberMode.NORMAL.getCode()).and("YEAR(aidFundMemberJoinTime)", "=", DateUtil.getYear()));
    }
  //资金使用情况数量
    @At
    @ViReturn
    public Object getAidMedical() {	
        // Both scalar subqueries ignore the outer row, so every row of medicalaid repeats the same
        // pair of counts for type 1 and type 2. Only the first row is used.
        Sql sql = Sqls.create("""
				SELECT
					( SELECT COUNT( 1 ) FROM medicalaid WHERE type = 1 ) med,
					( SELECT COUNT( 1 ) FROM medicalaid WHERE type = 2 ) weightMed
				FROM
					`medicalaid`
				""");
        List<Record> list = medicalAidService.list(sql);
        if (list.size() > 0) {
            return medicalAidService.list(sql).get(0);
        }
        // Reached when medicalaid has no rows, because the outer FROM then yields nothing.
        return Map.of("med", 0, "weightmed", 0);
    }
  //资金使用情况金额
    @At
    @ViReturn
    public Object getAidMedicalMoney() {
        // Sums total_grant over the medicalaid rows whose state_id is 700, and the result is
        // returned through the service's count.
        Sql sql = Sqls.create("""
				SELECT
					SUM( total_grant ) total
				FROM
					`medicalaid`
				WHERE
					state_id = 700
				""");
        return medicalAidService.count(sql);
    }
}
