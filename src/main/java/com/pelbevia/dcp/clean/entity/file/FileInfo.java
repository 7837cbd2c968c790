package com.pelbevia.dcp.clean.entity.file;

import lombok.Data;

/**
 * One remote file or directory as FileUtil reports it; lastChangeTime is the later of atime and
 * mtime, in milliseconds.
 */
@Data
public class FileInfo {
    private String filePath;
    private String fileName;
    private long size;
    private boolean dir;
    private long lastChangeTime;
}
