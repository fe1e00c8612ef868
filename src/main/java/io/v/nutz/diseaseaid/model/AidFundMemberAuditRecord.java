/*
 * Maps aid_fund_member_audit_record. Each row holds the applicant's details, the application state
 * and source, and the ids of its review records. Setters return this, so calls can be chained.
 */
package io.v.nutz.diseaseaid.model;

import io.v.nutz.modules.models.Audit;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.One;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 基金会员入会/退会申请记录
 */
@Data
@Accessors(chain = true)
@Table("aid_fund_member_audit_record")
public class AidFundMemberAuditRecord {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String userId;
    private Integer stateId;
    /**
     * Defaults to false, so a record reads as not a join request unless this is set.
     */
    private Boolean isJoin = false;
    private Integer source;
    private Date applyTime;
    private String applySign;
    private String comeSchoolDate;
    private String workDate;
    private String unionAuditId;
    private String retirementAuditId;
    private String fundAuditId;
    private String userName;
    private String loginName;
    private String sex;
    private String mobile;
    private String unitId;
    private String unitName;
    private String unionId;
    private String unionName;
    /**
     * Filled before insert by the currentUserId() function registered at startup.
     */
    @Prev(els = @EL("currentUserId()"))
    private String createdBy;
    /**
     * unionAudit and fundAudit are loaded from the audit table by these id fields only when links
     * are fetched, as AidFundMemberAuditRecordService.fetchLinks does.
     */
    @One(field = "unionAuditId")
    private Audit unionAudit;
    @One(field = "fundAuditId")
    private Audit fundAudit;
}
