/*
 * Abstracts a file store addressed by path strings: listing with type and time filters, existence
 * checks, metadata, streams, directory creation, deletion and unzipping. The constants FILE_ONLY
 * (0), DIR_ONLY (1) and ALL (2) are the type codes listFileInfo takes to select files, directories
 * or both. CleanFileUtils and CleanServer rely on isExit, getFileInfoByPath, listFileInfo, rmFile
 * and clean.
 */
package com.pelbevia.dcp.clean.utils;

import com.pelbevia.dcp.clean.entity.file.FileInfo;
import com.pelbevia.dcp.clean.entity.file.FileTimeVo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public interface FileUtil {

    // 标识 只取文件
    public static final Integer FILE_ONLY = 0;
    // 只取目录
    public static final Integer DIR_ONLY = 1;
    // 全部
    public static final Integer ALL = 2;

    public boolean isInitSuccess();

    public List<String> listFile(String path);

    /**
     * Callers here always pass one of the three type constants, never a raw number.
     */
    public List<FileInfo> listFileInfo(String path, FileTimeVo fileTimeVo, Integer type);

    public FileInfo getFileInfoByPath(String path);

    public boolean isFile(String path);

    public InputStream getInputStream(String path);

    public OutputStream getOutputStream(String path);

    public void unLoadFile(InputStream inputStream, String path);

    public String getIP();

    public Integer getPort();

    public Date getLastChangeTime(String path);

    public void clean();

    public boolean isExit(String path);

    public boolean mkDir(String path);

    public boolean mkDirs(String path);

    /**
     * CleanServer counts a file and adds its size only when this returns true.
     */
    public boolean rmFile(String path);

    public void deleteTimeoutFile(String path, int days) throws Exception;

    public List<String> unzipFile(String zipPath, String destPath);

    public boolean downLoadFile(String path, OutputStream outputStream) throws Exception;

}
