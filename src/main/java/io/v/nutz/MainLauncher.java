/*
 * Starts the Nutz Boot application. When the container creates this bean it calls init, which does
 * three things. It copies every configuration property into the shared Globals.MyConfig map and
 * stores schoolName. It registers a currentUserId() expression function. If the user table does
 * not yet exist, it runs the bundled /db/init.sql script statement by statement.
 */
package io.v.nutz;

import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.base.Globals;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.List;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.el.opt.RunMethod;
import org.nutz.el.opt.custom.CustomMake;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Streams;
import org.nutz.lang.util.NutMap;

@IocBean(create = "init")
public class MainLauncher {

    @Inject
    private Dao dao;

    @Inject
    private PropertiesProxy conf;

    public void init() {
        Globals.MyConfig = new NutMap();
        Globals.MyConfig.putAll(conf.toMap());
        Globals.schoolName = conf.get("schoolName");
        // Entities use currentUserId() in @Prev expressions, for example
        // AidFundMemberAuditRecord.createdBy, so this function has to be registered before such
        // inserts run.
        CustomMake.me().register("currentUserId", new RunMethod() {
            public Object run(List<Object> params) {
                return ShiroUtil.getUserId();
            }

            public String fetchSelf() {
                return "currentUserId";
            }
        });
        // 首次启动时建表并写入初始数据
        if (!dao.exists("user")) {
            String script = Streams.readAndClose(new InputStreamReader(getClass().getResourceAsStream("/db/init.sql"), StandardCharsets.UTF_8));
            dao.run(conn -> {
                try (Statement statement = conn.createStatement()) {
                    // Splits at a semicolon followed by optional whitespace and a newline, so a
                    // semicolon inside a line stays in its statement. Blank pieces, such as the
                    // text after the last semicolon, are skipped.
                    for (String sql : script.split(";\\s*\\n")) {
                        if (!sql.isBlank()) {
                            statement.execute(sql);
                        }
                    }
                }
            });
        }
    }

    public static void main(String[] args) throws Exception {
        new NbApp().setArgs(args).run();
    }
}
