/*
 * Maps medicalaid_disease_type rows, each pairing a type code with its display name, keyed by a
 * uuid generated before insert.
 */
package io.v.nutz.diseaseaid.model;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 疾病类型，A 为普通疾病
 */
@Data
@Table("medicalaid_disease_type")
public class MedicalAidDiseaseType {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String typeCode;
    private String typeName;
}
