/*
 * Maps aid_fund_history_member rows, each linking a user id to a year. Each row is keyed by a
 * generated uuid, not by user and year.
 */
package io.v.nutz.diseaseaid.model;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 历史会员台账：某年备份的会员
 */
@Data
@Table("aid_fund_history_member")
public class AidFundHistoryMember {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String userId;
    private Integer year;
}
