/*
 * Maps the medicalaid table. Each row is one aid application holding the applicant's details, bill
 * amounts and uploaded file references. It also holds the reviewer, time, opinion and signature
 * for each of seven review steps: unit, retirement, opc, accountant, vice chairman, chairman and
 * cashier. getSelfPayMoney derives the applicant's own share from four of the amount fields.
 */
package io.v.nutz.diseaseaid.model;

import java.util.Objects;
import java.util.stream.Stream;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 医疗补助申请：1 住院(普通) 2 重大疾病 3 特殊门诊
 */
@Data
@Table("medicalaid")
public class MedicalAid {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /**
     * Owner id that MedicalAidService.isOthers compares with the logged-in user.
     */
    private String user_id;
    private String user_name;
    private String unit_name;
    private String mobile;
    private String bank_account;
    private Boolean on_job;
    private Integer type;
    private Integer year;
    private String state_id;
    private String apply_time;
    private String invoice_num;
    private String hospital_time;
    private String disease_diagnosis;
    private String disease_type_code;
    private Double total_medical_expenses;
    private Double overall_fund_payment;
    private Double individual_pay;
    private Double overall_individual_pay;
    private Double deductible;
    private Double materials;
    private Double insured_amount;
    private Double already_total_medical_expenses;
    private Double already_overall_fund_payment;
    /**
     * Read on its own by MedicalAidService.getTotalGrant.
     */
    private Double total_grant;
    /**
     * Id of a MedicalaidUserYear row, the per-user yearly total.
     */
    private String medicalaid_user_year_id;
    private String files_invoice;
    private String files_medical_certificate;
    private String files_medicare_settlement;
    private String files_summary_discharge;
    private String applicant_signature;
    private String unit_reviewer;
    private String unit_review_time;
    private String unit_review_idea;
    private String unit_review_signature;
    private String retirement_reviewer;
    private String retirement_review_time;
    private String retirement_review_idea;
    private String retirement_review_signature;
    private String opc_reviewer;
    private String opc_review_time;
    private String opc_review_idea;
    private String opc_review_signature;
    private String accountant_reviewer;
    private String accountant_review_time;
    private String accountant_review_idea;
    private String accountant_review_signature;
    private String vice_chairman_reviewer;
    private String vice_chairman_review_time;
    private String vice_chairman_review_idea;
    private String vice_chairman_review_signature;
    private String chairman_reviewer;
    private String chairman_review_time;
    private String chairman_review_idea;
    private String chairman_review_signature;
    private String cashier_reviewer;
    private String cashier_review_time;
    private String cashier_review_idea;
    private String cashier_review_signature;

    /**
     * 个人自付：政策部分自付 + 比例自付 + 起付线 + 内置材料和自费药费
     */
    public double getSelfPayMoney() {
        // Null parts are skipped instead of causing an unboxing error. For example, individual_pay
        // 100.5 and deductible 800 with the other two null give 900.5. All four null give 0.0.
        return Stream.of(individual_pay, overall_individual_pay, deductible, materials).filter(Objects::nonNull).mapToDouble(Double::doubleValue).sum();
    }
}
