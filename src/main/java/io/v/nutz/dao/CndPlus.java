/*
 * Extends Nutz Cnd with chainable helpers that add a page form's search and sort, and that skip
 * conditions whose value is empty.
 */
package io.v.nutz.dao;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;

import org.nutz.dao.Cnd;

public class CndPlus extends Cnd {

    public static CndPlus create() {
        return new CndPlus();
    }

    /**
     * 追加 PageForm 的搜索与排序，列名只接受普通标识符
     */
    public CndPlus and(PageForm pageForm) {
        String searchName = pageForm.getSearchName();
        // The search needs both a name and a keyword. The name must also pass the identifier
        // check, because it is placed into SQL as written.
        if (Vi.isNotBlank(searchName, pageForm.getSearchKeyword()) && Vi.isColumnName(searchName)) {
            where().andLike(searchName, pageForm.getSearchKeyword());
        }
        String orderName = pageForm.getPageOrderName();
        String orderBy = pageForm.getPageOrderBy();
        // Sorting is applied only for an identifier column with asc or desc in any case. Anything
        // else is silently dropped.
        if (Vi.isNotBlank(orderName, orderBy) && Vi.isColumnName(orderName) && Vi.isOrderDirection(orderBy)) {
            orderBy(orderName, orderBy);
        }
        return this;
    }

    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        Vi.cndPlus(this, name, op, value);
        return this;
    }
}
