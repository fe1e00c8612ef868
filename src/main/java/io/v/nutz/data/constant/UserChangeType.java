/*
 * Change kinds with integer codes; UNIT_CHANGE has code 1.
 */
package io.v.nutz.data.constant;

public enum UserChangeType {
    UNIT_CHANGE(1);

    private final int code;

    UserChangeType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
