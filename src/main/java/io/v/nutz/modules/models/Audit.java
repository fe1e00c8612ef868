/*
 * Maps the audit table: one reviewer's decision with login name, display name, time, opinion and
 * signature, keyed by a generated uuid. auditSign is a TEXT column, so it can hold long values.
 */
package io.v.nutz.modules.models;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 审核意见
 */
@Data
@Accessors(chain = true)
@Table("audit")
public class Audit {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String loginname;
    private String username;
    private Date auditTime;
    private String auditOpinion;
    @ColDefine(type = ColType.TEXT)
    private String auditSign;
}
