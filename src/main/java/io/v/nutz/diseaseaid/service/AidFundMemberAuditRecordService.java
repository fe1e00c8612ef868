/*
 * Reads fund application data. findOneUser and findOne return single rows as NutMap through
 * ViService.fetch. fetchLinks loads an AidFundMemberAuditRecord together with its related Audit
 * objects.
 */
package io.v.nutz.diseaseaid.service;

import io.v.nutz.diseaseaid.model.AidFundMemberAuditRecord;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

@IocBean(args = {"refer:dao"})
public class AidFundMemberAuditRecordService extends ViService<AidFundMemberAuditRecord> {

    public AidFundMemberAuditRecordService(Dao dao) {
        super(dao);
    }

    /**
     * 基金页面显示的用户资料
     */
    public NutMap findOneUser(String userId) {
        // Lists the user columns explicitly, so password and salt are not part of the returned
        // map.
        return fetch(Sqls.create("""
                SELECT id, loginname, username, sex, mobile, idcard, birthday, unitid, unitname, unionid, unionname,
                    userState, personType, schoolTime, workDate, aidFundMember, aidFundMemberJoinTime, aidFundMemberQuitTime
                FROM `user` WHERE id = @id
                """).setParam("id", userId));
    }

    /**
     * 申请记录及其用户和状态
     */
    public NutMap findOne(String id) {
        // The left joins keep the record even when its user or state row is missing; the joined
        // columns are then null.
        return fetch(Sqls.create("""
                SELECT afmar.*, u.idcard, u.userState, u.personType, st.stateName, st.stateColor
                FROM aid_fund_member_audit_record afmar
                    LEFT JOIN `user` u ON u.id = afmar.userId
                    LEFT JOIN audit_state st ON st.stateId = afmar.stateId
                WHERE afmar.id = @id
                """).setParam("id", id));
    }

    /**
     * 申请记录及其部门工会、基金会审核
     */
    public AidFundMemberAuditRecord fetchLinks(String id) {
        // A null link pattern loads every @One link, here unionAudit and fundAudit.
        return fetchLinks(fetch(id), null);
    }
}
