/*
 * Maps the user table with chained setters. It is also the Shiro principal stored at login, and
 * union links to Sys_union by unionid.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.One;
import org.nutz.dao.entity.annotation.Table;

@Data
@Accessors(chain = true)
@Table("user")
public class Sys_user implements Serializable {
    @Name
    private String id;
    private String loginname;
    private String username;
    /**
     * The salted SHA-256 hash that UserRealm checks on each login.
     */
    private String password;
    private String salt;
    private String sex;
    private String mobile;
    private String email;
    private String idcard;
    private String birthday;
    private String bankNumber;
    private String unitid;
    private String unitname;
    private String unionid;
    private String unionname;
    private String userState;
    private String personType;
    private String schoolTime;
    private String workDate;
    /**
     * Holds an AidFundMemberMode code; AidFundMemberPayService matches NORMAL against it.
     */
    private Integer aidFundMember;
    private Date aidFundMemberJoinTime;
    private Date aidFundMemberQuitTime;
    @One(field = "unionid")
    private Sys_union union;
}
