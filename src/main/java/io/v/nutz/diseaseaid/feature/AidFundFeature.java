/*
 * Holds the fund page types: a filter that adds user-column conditions to a query, Excel row
 * shapes mapped by header name, and a check of whether today falls inside the configured
 * application window read from Globals.MyConfig.
 */
package io.v.nutz.diseaseaid.feature;

import cn.afterturn.easypoi.excel.annotation.Excel;

import io.v.nutz.dao.CndPlus;
import io.v.nutz.web.commons.base.Globals;

import java.time.LocalDate;
import java.util.Date;

import lombok.Data;

public class AidFundFeature {

    public static class Condition {

        /**
         * 基金页面列表的筛选条件，对应联表的 user u 的列
         */
        @Data
        public static class PageParam {
            private String username;
            private String loginname;
            private String unionid;
            private String unitid;
            private String userState;
            private String personType;

            /**
             * Username and login name become LIKE matches. The other four fields become equality
             * tests. Each condition is added only when its value is non-blank, and every column
             * assumes the query gives the user table the alias u.
             */
            public void participate(CndPlus cnd) {
                if (username != null && !username.isBlank()) {
                    cnd.where().andLike("u.username", username);
                }
                if (loginname != null && !loginname.isBlank()) {
                    cnd.where().andLike("u.loginname", loginname);
                }
                cnd.andExcludeEmpty("u.unionid", "=", unionid);
                cnd.andExcludeEmpty("u.unitid", "=", unitid);
                cnd.andExcludeEmpty("u.userState", "=", userState);
                cnd.andExcludeEmpty("u.personType", "=", personType);
            }
        }
    }

    @Data
    public static class UserStateChangeRecord {
        @Excel(name = "工号")
        private String jobNumber;
        @Excel(name = "人员状态")
        private String userState;
    }

    @Data
    public static class Member {
        @Excel(name = "工号", width = 15)
        private String loginname;
        @Excel(name = "姓名", width = 15)
        private String username;
        @Excel(name = "性别")
        private String sex;
        @Excel(name = "部门", width = 25)
        private String unitname;
        @Excel(name = "分工会", width = 25)
        private String unionname;
        @Excel(name = "人员状态")
        private String userState;
        @Excel(name = "人员类别")
        private String personType;
        @Excel(name = "入会时间", format = "yyyy-MM-dd", width = 15)
        private Date aidFundMemberJoinTime;
    }

    @Data
    public static class pay {
        @Excel(name = "工号")
        private String loginname;
        private String idcard;
        private String username;
        private String unitname;
        private String unionname;
        private String userState;
        private String personType;
        private Date aidFundMemberJoinTime;
        private String aidYear;
        private Double money;
        @Excel(name = "年份")
        private String year;
    }

    /**
     * 今天是否在申请时间范围内（配置 aidfund.apply.start / aidfund.apply.end，格式 MM-dd）
     */
    public static boolean inApplyTimeRang() {
        // Drops the first five characters of today's ISO yyyy-MM-dd date, which leaves MM-dd.
        String today = LocalDate.now().toString().substring(5);
        // Zero-padded MM-dd strings sort in date order, so string comparison works. With start
        // 03-01 and end 04-30, 03-15 passes and 05-02 fails. Both ends are inclusive, and the
        // defaults cover the whole year.
        return today.compareTo(Globals.MyConfig.getString("aidfund.apply.start", "01-01")) >= 0
                && today.compareTo(Globals.MyConfig.getString("aidfund.apply.end", "12-31")) <= 0;
    }
}
