/*
 * Maps sys_union: a union's id, name and code; Sys_user.union loads it by unionid.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("sys_union")
public class Sys_union {
    @Name
    private String id;
    private String unionname;
    private String unioncode;
}
