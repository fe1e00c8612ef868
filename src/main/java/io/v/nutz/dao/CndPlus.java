package io.v.nutz.dao;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;

import java.util.regex.Pattern;

import org.nutz.dao.Cnd;

public class CndPlus extends Cnd {

    private static final Pattern COLUMN_NAME = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?$");

    public static CndPlus create() {
        return new CndPlus();
    }

    /**
     * 追加 PageForm 的搜索与排序，列名只接受普通标识符
     */
    public CndPlus and(PageForm pageForm) {
        String searchName = pageForm.getSearchName();
        if (Vi.isNotBlank(searchName, pageForm.getSearchKeyword()) && COLUMN_NAME.matcher(searchName).matches()) {
            where().andLike(searchName, pageForm.getSearchKeyword());
        }
        String orderName = pageForm.getPageOrderName();
        String orderBy = pageForm.getPageOrderBy();
        if (Vi.isNotBlank(orderName, orderBy) && COLUMN_NAME.matcher(orderName).matches()
                && ("asc".equalsIgnoreCase(orderBy) || "desc".equalsIgnoreCase(orderBy))) {
            orderBy(orderName, orderBy);
        }
        return this;
    }

    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        Vi.cndPlus(this, name, op, value);
        return this;
    }
}
