package com.pelbevia.dcp.clean.entity.file;

import lombok.Data;

import java.util.Date;

/**
 * timeType "timeLine" selects entries older than startTime; "timePart" those between startTime
 * and endTime.
 */
@Data
public class FileTimeVo {
    private String timeType;
    private Date startTime;
    private Date endTime;
}
