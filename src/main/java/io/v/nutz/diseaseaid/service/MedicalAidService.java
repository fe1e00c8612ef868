/*
 * Wraps MedicalAid persistence: doAdd inserts, doEdit writes only non-null fields, getTotalGrant
 * reads one stored amount, and isOthers checks ownership.
 */
package io.v.nutz.diseaseaid.service;

import io.v.nutz.diseaseaid.model.MedicalAid;
import io.v.nutz.service.ViService;
import io.v.nutz.util.ShiroUtil;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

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

    /**
     * 申请记录存在且属于别人；系统管理员不受限
     */
    public boolean isOthers(String id) {
        // A blank id or the sysadmin role returns false at once. Otherwise the result is true only
        // when a row with this id has a different user_id, so an unknown id also gives false.
        return Strings.isNotBlank(id) && !ShiroUtil.hasRole("sysadmin")
                && count(Cnd.where("id", "=", id).and("user_id", "!=", ShiroUtil.getUserId())) > 0;
    }
}
