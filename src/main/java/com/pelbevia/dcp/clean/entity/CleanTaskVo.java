/*
 * Holds one cleanup task's connection, login, path, daysAgo and recursion values with Lombok-made
 * accessors, plus a check that all of them are filled.
 */
package com.pelbevia.dcp.clean.entity;

import lombok.Data;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class CleanTaskVo {
    private static final Logger log = LoggerFactory.getLogger(CleanTaskVo.class);
    private String host;
    private Integer port;
    private String loginType;
    private String loginUsername;
    // kept out of toString so the password never reaches the logs
    @ToString.Exclude
    private String loginPassword;
    private String cleanPath;
    private Integer daysAgo;
    private String recursion;

    public boolean checkNotNull(){
        // Strings count as missing when null, empty or whitespace, and the two Integers only when
        // null; any missing value logs the object at warn level, with the password left out, and
        // returns false.
        if (!StringUtils.isBlank(host) && port != null && !StringUtils.isBlank(loginType)
                && !StringUtils.isBlank(loginUsername) && !StringUtils.isBlank(loginPassword)
                && !StringUtils.isBlank(cleanPath) && daysAgo != null
                && !StringUtils.isBlank(recursion)) {
            return true;
        } else {
            log.warn("配置中存在空值，请检查配置： {}", this.toString());
            return false;
        }
    }
}
