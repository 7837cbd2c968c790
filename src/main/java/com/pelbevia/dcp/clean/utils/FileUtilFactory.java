/*
 * Builds a FileUtil from a clean task. Only login type "sftp", matched case-insensitively, yields
 * an instance: an SFTPFileUtilImpl over the task's host, port and user, with the stored password
 * passed through EncryptPwd.decodePWD and "utf-8" as encoding. Any other type, or an instance
 * whose isInitSuccess is false, gives null, so callers must check for null.
 */
package com.pelbevia.dcp.clean.utils;

import com.pelbevia.dcp.clean.entity.CleanTaskVo;
import com.pelbevia.dcp.clean.utils.impl.SFTPFileUtilImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtilFactory {

    private static final Logger log = LoggerFactory.getLogger(FileUtilFactory.class);

    public FileUtil getFileUtil(CleanTaskVo cleanTaskVo) {
        // A null login type throws NullPointerException here.
        if (cleanTaskVo.getLoginType().equalsIgnoreCase("sftp")) {
            EncryptPwd encryptPwd = new EncryptPwd();
            SFTPFileUtilImpl fileUtil = new SFTPFileUtilImpl(cleanTaskVo.getHost(),
                                                             cleanTaskVo.getPort(),
                                                             cleanTaskVo.getLoginUsername(),
                                                             encryptPwd.decodePWD(cleanTaskVo.getLoginPassword()),
                                                             "utf-8",
                                                             log);
            if (!fileUtil.isInitSuccess()) {
                log.error("初始化sftp失败");
                return null;
            }
            return fileUtil;
        }
        return null;
    }

}
