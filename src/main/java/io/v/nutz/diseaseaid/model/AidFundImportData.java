/*
 * Excel row matched by the headers 工号 and 姓名; remark has no @Excel, so no column fills it.
 */
package io.v.nutz.diseaseaid.model;

import cn.afterturn.easypoi.excel.annotation.Excel;

import lombok.Data;

/**
 * 基金会员导入的 Excel 行
 */
@Data
public class AidFundImportData {
    @Excel(name = "工号")
    private String loginName;
    @Excel(name = "姓名")
    private String userName;
    private String remark;
}
