/*
 * Maps medicalaid_user_year: a running total per user, disease type code and year, with chained
 * setters. Here year is a String, while the fund tables use Integer years.
 */
package io.v.nutz.diseaseaid.model;

import lombok.Data;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 重大疾病的年度累计
 */
@Data
@Accessors(chain = true)
@Table("medicalaid_user_year")
public class MedicalaidUserYear {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String user_id;
    private String disease_type_code;
    private String year;
    private String disease_diagnosis;
    private Double total;
}
