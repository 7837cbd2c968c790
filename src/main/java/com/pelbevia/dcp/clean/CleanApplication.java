/*
 * Runs a cleanup job: takes the task id from the -taskId argument, loads the task list via
 * CleanServer, and for each task gets a FileUtil from the factory, executes the task, then closes
 * that FileUtil before the next one. Start and end times and the status go into a CallBackEntity
 * posted to the URL in the dcp.log.api.url property.
 */
package com.pelbevia.dcp.clean;

import com.pelbevia.dcp.clean.entity.CallBackEntity;
import com.pelbevia.dcp.clean.entity.CleanTaskVo;
import com.pelbevia.dcp.clean.service.CleanServer;
import com.pelbevia.dcp.clean.utils.ArgsHelper;
import com.pelbevia.dcp.clean.utils.FileUtil;
import com.pelbevia.dcp.clean.utils.FileUtilFactory;
import com.pelbevia.dcp.clean.utils.HttpUtil;
import com.pelbevia.dcp.clean.utils.PropertyUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CleanApplication {
    public static void main(String[] args) {
        String taskId = ArgsHelper.getArgsValue(args, "-taskId");
        CallBackEntity callBackEntity = new CallBackEntity();
        callBackEntity.setTaskId(taskId);
        callBackEntity.setTaskStartTime(now());

        CleanServer cleanServer = new CleanServer();
        List<CleanTaskVo> cleanTaskVoList = cleanServer.getXmlEntity();

        FileUtilFactory fileUtilFactory = new FileUtilFactory();
        for (CleanTaskVo cleanTaskVo : cleanTaskVoList) {
            FileUtil fileUtil = fileUtilFactory.getFileUtil(cleanTaskVo);
            cleanServer.execute(fileUtil, cleanTaskVo);
            cleanServer.close(fileUtil);
        }

        callBackEntity.setTaskEndTime(now());
        // Set only after the loop completes, so an exception thrown in any task ends main before
        // this line and before the callback is posted.
        callBackEntity.setTaskExecutionStatus(true);

        HttpUtil httpUtil = new HttpUtil();
        String url = PropertyUtil.getProperty("dcp.log.api.url");
        httpUtil.postJSON(url, callBackEntity);
    }

    public static String now() {
        Date now = new Date(System.currentTimeMillis());
        // Uses the JVM's default time zone and a 24-hour clock, at second precision.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(now);
    }
}
