package io.v.nutz.diseaseaid.service;

import io.v.nutz.diseaseaid.model.MedicalAid;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class MedicalAidService extends ViService<MedicalAid> {

    public MedicalAidService(Dao dao) {
        super(dao);
    }

    public MedicalAid doAdd(MedicalAid data) {
        return insert(data);
    }

    public int doEdit(MedicalAid data) {
        return updateIgnoreNull(data);
    }

    public Double getTotalGrant(String id) {
        return fetch(id).getTotal_grant();
    }
}
