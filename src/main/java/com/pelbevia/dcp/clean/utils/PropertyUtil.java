package com.pelbevia.dcp.clean.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtil {

    private static final Logger log = LoggerFactory.getLogger(PropertyUtil.class);

    /**
     * Reads config/application.properties from the sibling of the working directory, the same
     * folder XmlUtil reads clean.xml from. Returns null if the file or the key is missing.
     */
    public static String getProperty(String key) {
        String basePath = StringUtils.substringBeforeLast(System.getProperty("user.dir"), File.separator);
        File file = new File(basePath + File.separator + "config" + File.separator + "application.properties");
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("读取配置文件异常", e);
        }
        return properties.getProperty(key);
    }
}
