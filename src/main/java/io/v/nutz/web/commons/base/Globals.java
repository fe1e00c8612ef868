package io.v.nutz.web.commons.base;

import org.nutz.lang.util.NutMap;

/**
 * 全局配置，启动时由 MainLauncher 从 application.properties 填入
 */
public class Globals {

    public static String schoolName;

    public static NutMap MyConfig;
}
