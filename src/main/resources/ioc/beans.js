var ioc = {
    fileUpload: {
        type: "org.nutz.mvc.upload.UploadAdaptor",
        singleton: false,
        args: [{
            type: "org.nutz.mvc.upload.UploadingContext",
            args: [{type: "org.nutz.filepool.NutFilePool", args: ["~/.diseaseaid/upload", 1000]}]
        }]
    },
    AidFundMemberAuditRecord: {
        type: "io.v.nutz.service.ViService",
        args: [{refer: "dao"}, "io.v.nutz.diseaseaid.model.AidFundMemberAuditRecord"]
    },
    MedicalaidUserYear: {
        type: "io.v.nutz.service.ViService",
        args: [{refer: "dao"}, "io.v.nutz.diseaseaid.model.MedicalaidUserYear"]
    },
    MedicalAidDiseaseType: {
        type: "io.v.nutz.service.ViService",
        args: [{refer: "dao"}, "io.v.nutz.diseaseaid.model.MedicalAidDiseaseType"]
    }
};
