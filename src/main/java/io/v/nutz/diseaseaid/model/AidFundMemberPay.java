/*
 * Maps aid_fund_member_pay: one fee row per user and year with an amount and a paid flag.
 * AidFundMemberPayService inserts these rows unpaid.
 */
package io.v.nutz.diseaseaid.model;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 基金会员年度缴费
 */
@Data
@Table("aid_fund_member_pay")
public class AidFundMemberPay {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String userId;
    private Integer year;
    private Double money;
    private Boolean payed;
}
