/*
 * Membership states with integer codes: NONE is 0, NORMAL is 1, matched against
 * user.aidFundMember.
 */
package io.v.nutz.diseaseaid.mode;

/**
 * 基金会员状态
 */
public enum AidFundMemberMode {
    NONE(0), NORMAL(1);

    private final int code;

    AidFundMemberMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
