/*
 * Small web and document helpers. One marks a servlet response as a file download, and the other
 * turns a base64 data URL into picture data for a document template.
 */
package io.v.nutz.util;

import com.deepoove.poi.data.PictureRenderData;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletResponse;

public class ViTool {

    public static void excelResponse(HttpServletResponse response, String fileName) {
        response.setContentType("application/octet-stream");
        // filename* with percent-encoding carries non-ASCII names. URLEncoder writes spaces as +,
        // so those are turned into %20.
        response.setHeader("Content-Disposition", "attachment;filename*=UTF-8''"
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
    }

    /**
     * data URL 形式的签名转为 70x30 的模板图片
     */
    public static PictureRenderData poiBase64Image7030(String dataUrl) {
        // Everything after the first comma is taken as the base64 body. With no comma, indexOf
        // gives -1 and the whole string is decoded.
        byte[] bytes = Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1));
        return new PictureRenderData(70, 30, ".png", bytes);
    }
}
