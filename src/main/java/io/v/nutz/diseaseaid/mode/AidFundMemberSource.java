/*
 * Application sources with integer codes: PERSONAL is 1, BATCH is 2, read through getCode.
 */
package io.v.nutz.diseaseaid.mode;

/**
 * 入会申请来源：个人申请 / 批量加入
 */
public enum AidFundMemberSource {
    PERSONAL(1), BATCH(2);

    private final int code;

    AidFundMemberSource(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
