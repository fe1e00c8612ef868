/*
 * Maps the user_history table. Each row is a snapshot of a user's fields, keyed by its own
 * historyId, which uuid() generates before insert. Because of this, one user id can appear in many
 * rows, each with the change time and change type code.
 */
package io.v.nutz.data.model;

import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 用户变更前的记录，字段与 Sys_user 同名，id 为原用户的 id
 */
@Data
@Table("user_history")
public class UserHistory {
    @Name
    @Prev(els = @EL("uuid()"))
    private String historyId;
    private String id;
    private String loginname;
    private String username;
    private String unitid;
    private String unitname;
    private String unionid;
    private String unionname;
    private String userState;
    private String personType;
    private Date changeTime;
    private Integer changeType;
}
