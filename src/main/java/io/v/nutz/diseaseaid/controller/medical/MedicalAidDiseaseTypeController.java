/*
 * Manages the disease-type list used to classify medical-aid applications, whose typeCode is
 * joined against their disease_type_code. Paged listing, saving and deleting go through one
 * injected ViService, and saving inserts or updates depending on whether the id is blank. findAll
 * returns every type ordered by typeCode and needs only authentication, while the page, save and
 * delete endpoints also need the medicalAid.disease.type permission.
 */
package io.v.nutz.diseaseaid.controller.medical;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.diseaseaid.model.MedicalAidDiseaseType;
import io.v.nutz.service.ViService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json")
@RequiresAuthentication
@At("/platform/fw/medicalAid/disease/type")
public class MedicalAidDiseaseTypeController {

    /**
     * Injected by the bean name "MedicalAidDiseaseType".
     */
    @Inject("MedicalAidDiseaseType")
    private ViService<MedicalAidDiseaseType> medicalAidDiseaseTypeViService;


    @At("")
    @Ok("beetl:/platform/diseaseaid/medical/DiseaseType.html")
    @RequiresPermissions("medicalAid.disease.type")
    public void index(){

    }

    @At
    @ViReturn
    public Object pageData(String searchName,
                                 String searchKeyword,
                                 int pageNumber,
                                 int pageSize,
                                 String pageOrderName,
                                 String pageOrderBy) {
        Cnd cnd = Cnd.NEW();
        // The search column is used only after isColumnName accepts it.
        if (Vi.isNotBlank(searchName, searchKeyword) && Vi.isColumnName(searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (Vi.isNotBlank(pageOrderName, pageOrderBy) && Vi.isColumnName(pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            // Without a valid sort request, types are listed by typeCode ascending.
            cnd.asc("typeCode");
        }
        return medicalAidDiseaseTypeViService.listPage(pageNumber, pageSize, cnd);
    }

    @At
    @ViReturn
    @RequiresPermissions("medicalAid.disease.type")
    public Object addAndModify(@Param("data") MedicalAidDiseaseType data) {
        // A blank id means a new type and is inserted. Any other id updates that record.
        if (Strings.isBlank(data.getId())) {
            medicalAidDiseaseTypeViService.insert(data);
        } else {
            medicalAidDiseaseTypeViService.update(data);
        }
        return null;
    }
    @At
    @ViReturn
    @RequiresPermissions("medicalAid.disease.type")
    public Object doDelete(String id) {
        medicalAidDiseaseTypeViService.delete(id);
        return null;
    }
    @At
    @ViReturn
    public Object findAll() {
        // Returns every type, unpaged, ordered by typeCode.
        return this.medicalAidDiseaseTypeViService.query(Cnd.orderBy().asc("typeCode"));
    }
}
