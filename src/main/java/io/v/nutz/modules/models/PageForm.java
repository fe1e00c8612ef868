/*
 * Defaults to page 1 with 10 rows; the search and order fields stay null until set.
 */
package io.v.nutz.modules.models;

import lombok.Data;

/**
 * 列表页的分页、搜索与排序参数
 */
@Data
public class PageForm {
    private int pageNumber = 1;
    private int pageSize = 10;
    private String searchName;
    private String searchKeyword;
    private String pageOrderName;
    private String pageOrderBy;
}
