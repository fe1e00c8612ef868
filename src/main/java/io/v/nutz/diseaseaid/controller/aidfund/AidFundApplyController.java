/*
 * Lets a signed-in user submit a fund membership request and see where it stands. canApply decides
 * whether the apply button is disabled and what its label says, based on a pending record or on
 * the user's aidFundMember value. apply updates the user's school and work dates, stores an
 * optional signature, and inserts the audit record in the first review state. getUserInfo prefills
 * the form from the user's newest record or, when there is none, from the user row.
 */
package io.v.nutz.diseaseaid.controller.aidfund;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.diseaseaid.mode.AidFundMemberMode;
import io.v.nutz.diseaseaid.mode.AidFundMemberSource;
import io.v.nutz.diseaseaid.model.AidFundMemberAuditRecord;
import io.v.nutz.diseaseaid.service.AidFundMemberAuditRecordService;
import io.v.nutz.lang.Lang;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 疾病人互助会员申请
 */
@IocBean
@At("/platform/aid/fund/apply")
@Ok("json")
public class AidFundApplyController {

    @Inject
    private AidFundMemberAuditRecordService auditRecordService;
    @Inject
	private SysSignatureService sysSignatureService;
    @Inject
    private Dao dao;
    
	@Inject 
	private SysUserService userService;
	
    @At("")
    @Ok("beetl:/platform/diseaseaid/aidfund/Apply.html")
    @RequiresPermissions("aid.fund.apply")
    public void index() {
    }

	@At
	@ViReturn
	@RequiresPermissions("aid.fund.apply")
	public Object canApply() {
		// 3000, 3010 and 3020 are the three waiting stages that the agenda counts; any of them
		// means a request is still open.
		boolean applying = auditRecordService.count(Cnd.where("userId", "=", ShiroUtil.getUserId())
				.and("stateId", "in", List.of(3000, 3010, 3020))) > 0;
		if (applying) {
			// The label comes from the newest record by applyTime, whichever state that record is
			// in.
			Sql sql = Sqls.create(
					"""
							SELECT
								state.stateName
							FROM
								aid_fund_member_audit_record record
								LEFT JOIN audit_state state ON record.stateId = state.stateId
							WHERE
								record.userId = @id
							ORDER BY
								record.applyTime DESC
								LIMIT 1
							""").setParam("id", ShiroUtil.getUserId());
			NutMap fetch = auditRecordService.fetch(sql);
			return Map.of("disabled", true, "label", fetch.getString("stateName"));
		}else{
			Integer aidFundMember = auditRecordService.dao().fetch(Sys_user.class, ShiroUtil.getUserId()).getAidFundMember();
			// A null aidFundMember is treated as NONE, so such a user may apply to join.
			aidFundMember = Lang.defaultValue(aidFundMember, AidFundMemberMode.NONE.getCode());
			if (aidFundMember == AidFundMemberMode.NONE.getCode()) {
				return Map.of("disabled", false, "label", "申请加入");
			}
			return Map.of("disabled", true, "label", "正式会员");
		}
	}

	
	@At
	@ViReturn
	@RequiresPermissions("aid.fund.apply")
	@Aop("txREAD_COMMITTED")
	public Object apply(String sign, AidFundMemberAuditRecord record) {
		// The user id is always taken from the session, overriding any value in the submitted
		// record.
		record.setUserId(ShiroUtil.getUserId());
    	dao.update(Sys_user.class, Chain.make("schoolTime", record.getComeSchoolDate()).add("workDate", record.getWorkDate()), Cnd.where("id", "=", record.getUserId()));
		// A blank sign skips the signature insert and leaves applySign as submitted.
		if (Strings.isNotBlank(sign)) {
			record.setApplySign(sysSignatureService.insert(new Sys_signature(sign)).getId());
		}
		record.setApplyTime(new Date());
		// When the principal's aidFundMember is null or NONE, the request is forced to be a join.
		// Otherwise isJoin keeps the submitted value.
		if(Lang.defaultValue((Integer) ShiroUtil.getPrincipalProperty("aidFundMember"), AidFundMemberMode.NONE.getCode()) == AidFundMemberMode.NONE.getCode()) {
			record.setIsJoin(true);
		}
		record.setSource(AidFundMemberSource.PERSONAL.getCode());
		// A userState of 退休 routes the request to retirement review (3010); every other state goes
		// to department union review (3000).
		record.setStateId("退休".equals(ShiroUtil.getPrincipalProperty("userState")) ? 3010 : 3000);
		auditRecordService.insert(record);
		return null;
	}
	
	@At
	@ViReturn
	@RequiresPermissions("aid.fund.apply")
	public Object getUserInfo() {
		// dao.fetch with descending applyTime returns the user's newest record, if there is one.
		AidFundMemberAuditRecord record = dao.fetch(AidFundMemberAuditRecord.class, Cnd.where("userId", "=", ShiroUtil.getUserId()).desc("applyTime"));
		if (record != null) {
			return record;
		}
		// The aliases match the record's field names, and workDate and comeSchoolDate are forced
		// to null, so the form sees the same keys whichever branch answers.
		Sql sql = Sqls.create(
				"""
				SELECT
					id as userId,
					loginname AS loginName,
					username AS userName,
					sex,
					unitid AS unitId,
					unitname AS unitName,
					unionid AS unionId,
					unionname AS unionName,
					birthday,
					null as workDate,
					null as comeSchoolDate,
					mobile
				FROM
					`user`
				WHERE id = @id
				""");
		sql.setParam("id", ShiroUtil.getUserId());
		return Daos.query(dao, sql.toString(), Sqls.callback.map());
	}
}
