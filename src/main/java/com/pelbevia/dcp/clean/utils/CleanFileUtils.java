/*
 * Resolves a path pattern into the FileInfo entries a FileUtil holds beneath it. getBasePath trims
 * the path back to its longest existing prefix, and the rest is split on the platform separator
 * into segments. Each segment narrows a working list one directory level at a time. A segment is
 * tried as a literal child first; when it is wrapped in < > or no such child exists, the parent is
 * listed and names are matched against it as a regex, with ".*" taking every entry. With recursion
 * on, matched directories are walked and all files below them collected; getFilePathss is an older
 * variant built on listFile.
 */
package com.pelbevia.dcp.clean.utils;

import com.pelbevia.dcp.clean.entity.file.FileInfo;
import com.pelbevia.dcp.clean.entity.file.FileTimeVo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanFileUtils {

    private static final Logger log = LoggerFactory.getLogger(CleanFileUtils.class);

    /**
     * @param getFile
     *            获取到的路径是否作为文件类型过滤 因为无法区分 / 属于目录还是 文件 如/aa/bb , bb 如果是 目录 则应该保留, 如果是文件则 应该过滤
     */
    @Deprecated
    public List<FileInfo> getFilePathss(FileUtil fileUtil, String path, FileTimeVo fileTimeVo, boolean getFile) {
        String basePath = getBasePath(fileUtil, path);
        String filePathRegular = StringUtils.substringAfter(path, basePath);
        log.info("filePathRegular: {}", filePathRegular);
        // 定义1个基础列表， 先放入basePath
        List<FileInfo> correctPathList = new ArrayList<FileInfo>();
        correctPathList.add(fileUtil.getFileInfoByPath(basePath));
        // 对filePathRegular 进行 分割
        String[] filePathRegArr = splitFilePathRegular(filePathRegular);
        if (correctPathList.size() == 0) {
            log.error("未获取到基础文件路径!");
            return null;
        }
        // 开始对 filePathRegArr 遍历
        for (int i = 0; i < filePathRegArr.length; i++) {
            String filePathReg = filePathRegArr[i];
            // 声明 一个 新列表 tmpInfoList
            List<FileInfo> tmpInfoList = new ArrayList<FileInfo>();
            // -) 判断filePathReg 是否是正则, 正则就是匹配 且保存子目录
            // )filePathReg不是正则， 代表指定哪些子目录， 0 则只调用1次 listFile, 结果 加入 tmpInfoList
            boolean isRegular = filePathReg.indexOf("<") != -1 && filePathReg.indexOf(">") != -1;
            if (isRegular) {
                filePathReg = filePathReg.replace("<", "").replace(">", "");
            }
            boolean isAllLevel = filePathReg.equals(".*");// 是否是.*
            // )遍历 correctPathList
            for (FileInfo correctPath : correctPathList) {
                // 拼接 正确路径 correctPath filePathReg
                String tmpFilePath = correctPath.getFilePath() + File.separator + filePathReg;
                // 判断是否存在
                if (!isRegular && fileUtil.isExit(tmpFilePath)) {
                    log.info("非正则添加文件");
                    tmpInfoList.add(fileUtil.getFileInfoByPath(tmpFilePath));
                } else {
                    // 不存在 listFile(fileUtil, path, getFile, fileTimeVo)
                    List<FileInfo> fileInfoList = listFile(fileUtil, correctPath.getFilePath(),
                            getFile && i == filePathRegArr.length - 1, fileTimeVo);
                    for (FileInfo fileInfo : fileInfoList) {
                        if (isAllLevel) {
                            log.info(".* 文件全部添加");
                            tmpInfoList.add(fileInfo);
                        } else {
                            // 判断正则
                            if (isMatch(fileInfo.getFileName(), filePathReg)) {
                                log.info("匹配到文件： " + fileInfo.getFileName());
                                tmpInfoList.add(fileInfo);
                            }
                        }
                    }
                }
            }
            // 把新列表 复制给 correctPathList
            correctPathList.clear();
            // The next segment is applied to the entries this one produced.
            correctPathList = tmpInfoList;
            tmpInfoList = null;
            // 把新列表 指向 null
        }
        // correctPathList则作为目录后者文件之一(回调的时候需要判断)
        return correctPathList;
    }

    /**
     * Seeds the result with the base path's own entry. With a non-blank remainder the first level
     * replaces it; otherwise it stays, so a path naming an existing file yields that file.
     */
    public List<FileInfo> getFilePaths(FileUtil fileUtil, String path, FileTimeVo fileTimeVo, boolean recursionb) {
        List<FileInfo> result = new ArrayList<>();
        String basePath = getBasePath(fileUtil, path);
        log.info("basePath: {}", basePath);
        // Appending the separator keeps the remainder free of a leading separator. For
        // "/data/logs/<.*\.log>" with "/data/logs" existing, the remainder is "<.*\.log>". When
        // path itself exists, the separator is not found and substringAfter returns an empty
        // remainder.
        String filePathRegular = StringUtils.substringAfter(path, basePath + File.separator);
        log.info("filePathRegular: {}", filePathRegular);
        FileInfo fileInfo = fileUtil.getFileInfoByPath(basePath);
        result.add(fileInfo);
        getFilePath(fileUtil, basePath, filePathRegular, fileTimeVo, recursionb, result);
        return result;
    }

    /**
     * @param recursionb
     *            是否保留目录(获取到目录下所有文件)
     */
    public List<FileInfo> getFilePath(FileUtil fileUtil,
                                      String basePath,
                                      String filePathRegular,
                                      FileTimeVo fileTimeVo,
                                      boolean recursionb,
                                      List<FileInfo> result) {
        String[] filePathRegArr = splitFilePathRegular(filePathRegular);
        if (StringUtils.isNotBlank(filePathRegular)) {
            for (int i = 0; i < filePathRegArr.length; i++) {
                String filePathReg = filePathRegArr[i];
                // 声明 一个 新列表 tmpInfoList
                List<FileInfo> tmpInfoList = new ArrayList<FileInfo>();
                // -) 判断filePathReg 是否是正则, 正则就是匹配 且保存子目录
                // )filePathReg不是正则， 代表指定哪些子目录， 0 则只调用1次 listFile, 结果 加入 tmpInfoList
                boolean isRegular = filePathReg.indexOf("<") != -1 && filePathReg.indexOf(">") != -1;
                if (isRegular) {
                    filePathReg = filePathReg.replace("<", "").replace(">", "");
                }
                boolean isAllLevel = filePathReg.equals(".*");// 是否是.*
                // )遍历 result
                for (FileInfo correctPath : result) {
                    // 拼接 正确路径 correctPath filePathReg
                    String tmpFilePath = correctPath.getFilePath() + File.separator + filePathReg;
                    // 判断是否存在
                    if (!isRegular && fileUtil.isExit(tmpFilePath)) {
                        log.info("非正则添加文件");
                        tmpInfoList.add(fileUtil.getFileInfoByPath(tmpFilePath));
                    } else {
                        // 不存在 fileUtil.listFileInfo: intermediate levels take directories only, the last level both
                        List<FileInfo> fileInfoList = fileUtil.listFileInfo(correctPath.getFilePath(),
                                                                            fileTimeVo,
                                                                            i == filePathRegArr.length - 1 ? FileUtil.ALL : FileUtil.DIR_ONLY);
                        for (FileInfo fileInfo : fileInfoList) {
                            if (isAllLevel) {
                                log.info(".* 文件全部添加");
                                tmpInfoList.add(fileInfo);
                            } else {
                                // 判断正则
                                if (isMatch(fileInfo.getFileName(), filePathReg)) {
                                    log.info("匹配到文件： {}", fileInfo.getFilePath());
                                    tmpInfoList.add(fileInfo);
                                }
                            }

                        }
                    }
                }
                // result is cleared and refilled instead of reassigned because it is the same list
                // getFilePaths returns to its caller. An empty tmpInfoList empties it, and later
                // segments then find nothing.
                result.clear();
                result.addAll(tmpInfoList);
                //如果需要获取目录下所有文件，则调用getFilePath来获取目录下所有文件
                if (recursionb && i == filePathRegArr.length - 1) {
                    // The loop walks tmpInfoList, not result, because the recursive calls append
                    // to result while it runs; the matched directories themselves stay in result.
                    for (FileInfo fileInfo : tmpInfoList) {
                        if (fileInfo.isDir()) {
                            // An empty remainder sends the call straight to the blank-remainder
                            // branch below.
                            getFilePath(fileUtil, fileInfo.getFilePath(), "", fileTimeVo, recursionb, result);
                        }
                    }
                }
            }
        }
        // With a blank remainder and recursion on, files are appended, while directories are not
        // added but descended into. The whole subtree's files thus end up in result, depth-first.
        if (recursionb && StringUtils.isBlank(filePathRegular)) {
            List<FileInfo> fileInfos = fileUtil.listFileInfo(basePath, fileTimeVo, FileUtil.ALL);
            log.info("recursionb fileInfos size {}", fileInfos.size());
            for (FileInfo fileInfo : fileInfos) {
                if (fileInfo.isDir()) {
                    getFilePath(fileUtil, fileInfo.getFilePath(), "", fileTimeVo, recursionb, result);
                } else {
                    log.info("匹配到文件： {}", fileInfo.getFilePath());
                    result.add(fileInfo);
                }
            }
        }

        return result;
    }

    /**
     * Drops trailing segments one at a time until fileUtil reports the path exists, or no
     * separator is left to drop.
     */
    private String getBasePath(FileUtil fileUtil, String path) {
        // 检测 path 是否存在, 存在则返回, 不存在则拆分上1个 "/"；
        if (!fileUtil.isExit(path) && path.contains(File.separator)) {
            // 拆分上一级路径
            String subPath = StringUtils.substringBeforeLast(path, File.separator);
            log.info("目录{}不存在，拆分上一级目录{}", path, subPath);
            // For "/data/logs/<a>/b" with only "/data/logs" existing, the full path is checked,
            // then "/data/logs/<a>", and "/data/logs" is returned; each dropped segment costs one
            // recursive call.
            return getBasePath(fileUtil, subPath);
        }
        return path;
    }

    /**
     * Splits on the platform separator, an escaped backslash on Windows and "/" elsewhere;
     * String.split drops trailing empty strings, and an empty input gives a single empty segment.
     */
    private String[] splitFilePathRegular(String filePathRegular) {
        String[] filePathRegArr;
        String separator = File.separator;
        if (separator.equals("\\")) {
            filePathRegArr = filePathRegular.split("\\\\");
        } else {
            filePathRegArr = filePathRegular.split("/");
        }
        return filePathRegArr;
    }

    // 判断是否匹配成功
    private boolean isMatch(String fileName, String regular) {
        // The regex is compiled on each call and must match the whole name, not just part of it:
        // "log" does not match "app.log" but ".*\.log" does. A malformed segment throws
        // PatternSyntaxException up through the scan.
        Pattern pattern = Pattern.compile(regular);
        Matcher matcher = pattern.matcher(fileName);
        return matcher.matches();
    }

    /**
     * Used only by getFilePathss.
     */
    private List<FileInfo> listFile(FileUtil fileUtil, String path, boolean isLastLevel, FileTimeVo fileTimeVo) {
        List<FileInfo> rtInfo;
        if (isLastLevel) {
            // 只取文件
            rtInfo = fileUtil.listFileInfo(path, fileTimeVo, FileUtil.FILE_ONLY);
        } else {
            // 只取目录
            rtInfo = fileUtil.listFileInfo(path, fileTimeVo, FileUtil.DIR_ONLY);
        }
        return rtInfo;
    }

}
