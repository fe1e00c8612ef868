/*
 * Maps sys_file: an uploaded file's id, name and disk path, which Vi.deleteSysFiles uses to delete
 * the file.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * 上传文件记录
 */
@Data
@Table("sys_file")
public class Sys_file {
    @Name
    private String id;
    private String name;
    private String path;
}
