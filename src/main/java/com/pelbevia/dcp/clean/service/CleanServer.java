/*
 * Deletes the files that a clean task's paths resolve to, using a time line placed daysAgo days
 * before now. execute turns daysAgo into an instant and scans every comma-separated path through
 * CleanFileUtils.getFilePaths with that instant and the task's recursion flag. It then drops
 * entries whose path repeats, removes each non-directory through the given FileUtil, and logs the
 * count and summed size. close hands the same FileUtil to clean, so it belongs after execute.
 */
package com.pelbevia.dcp.clean.service;

import com.pelbevia.dcp.clean.entity.CleanTaskVo;
import com.pelbevia.dcp.clean.entity.file.FileInfo;
import com.pelbevia.dcp.clean.entity.file.FileTimeVo;
import com.pelbevia.dcp.clean.utils.CleanFileUtils;
import com.pelbevia.dcp.clean.utils.FileUtil;
import com.pelbevia.dcp.clean.utils.XmlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanServer {

    private static final Logger log = LoggerFactory.getLogger(CleanServer.class);
    
    public void execute(FileUtil fileUtil, CleanTaskVo cleanTaskVo) {
        CleanFileUtils cleanFileUtils = new CleanFileUtils();
        int daysAgo = cleanTaskVo.getDaysAgo();
        // Days become milliseconds: daysAgo 3 gives 3 × 86,400,000 = 259,200,000, so timeLine is
        // now minus three days.
        long time =  daysAgo * 24*60*60*1000L;
        long now = System.currentTimeMillis();
        long timeLine = now - time;
        log.info("当前时间:"+now);
        FileTimeVo fileTimeVo = new FileTimeVo();
        fileTimeVo.setTimeType("timeLine");
        // The instant is stored in fileTimeVo as its start time, marked with type "timeLine", and
        // that object goes to every listing call of the scan.
        fileTimeVo.setStartTime(new Date(timeLine));
        List<FileInfo> fileInfos = new ArrayList<>();
        // 1.获取待清理文件
        String recursion = cleanTaskVo.getRecursion();
        boolean recursionb = false;
        try {
            // Boolean.valueOf gives true only for "true" in any letter case; any other text, null
            // included, leaves recursion off.
            recursionb = Boolean.valueOf(recursion);
        } catch (Exception e) {
            log.warn("请配置recursion参数为true或false");
        }
        // Each comma-separated entry is resolved on its own, so overlapping entries can yield the
        // same file more than once.
        for (String path : cleanTaskVo.getCleanPath().split(",")) {
            List<FileInfo> pathFileInfos = cleanFileUtils.getFilePaths(fileUtil, path, fileTimeVo, recursionb);
            log.info("扫描到文件数: {}", pathFileInfos.size());
            fileInfos.addAll(pathFileInfos);
        }
        // 2.对列表去重
        for (int i = 0; i < fileInfos.size() - 1; i++) {
            // Keeps the first occurrence of each path: j runs from the end, so a removal never
            // shifts an index still to be checked. For paths a,b,a,c,b the pass with i=0 drops
            // index 2 and the pass with i=1 drops the last b, leaving a,b,c.
            for (int j = fileInfos.size() - 1; j > i; j--) {
                if (fileInfos.get(j).getFilePath().equals(fileInfos.get(i).getFilePath())) {
                    fileInfos.remove(j);
                }
            }
        }
        log.info("扫描到的文件数去重后: {}", fileInfos.size());
        // 3.统计待删除文件
        int count = 0;
        long size = 0;
        // Directories are left out; each file is removed, and only the removed ones are counted.
        for (FileInfo fileInfo : fileInfos) {
            // Because of the &&, rmFile is never called on a directory.
            if (!fileInfo.isDir() && fileUtil.rmFile(fileInfo.getFilePath())) {
                log.info("删除文件: {}, 文件大小: {}", fileInfo.getFilePath(), fileInfo.getSize());
                count ++;
                // Size is the sum of getSize over the removed files, in whatever unit FileInfo
                // reports.
                size += fileInfo.getSize();
            }
        }
        log.info("删除文件数: {} , 释放磁盘空间: {}", count, size);
    }
    
    public void close(FileUtil fileUtil) {
        fileUtil.clean();
    }
    
    public List<CleanTaskVo> getXmlEntity() {
        XmlUtil xmlUtil = new XmlUtil();
        return xmlUtil.getCleanVo();
    }
    
}
