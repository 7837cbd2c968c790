/*
 * Carries the run report that CleanApplication posts through postJSON, and @Data generates
 * accessors, equals, hashCode and toString. The runner fills only taskId, both task times and the
 * status, while the other fields stay null and dataPeriod stays 0.
 */
package com.pelbevia.dcp.clean.entity;

import lombok.Data;

@Data
public class CallBackEntity {
    private String taskId;
    private String specialty;
    private String netType;
    private String dataType;
    private String dataSourceName;
    private String startTime;
    private String dataCollectGranularity;
    private String taskStartTime;
    private String taskEndTime;
    private Boolean taskExecutionStatus;
    private String notificationMessageGenerationTime;
    private String orderNo;
    private String fileName;
    private int dataPeriod;
    private String count;
    private String dataTime;
}
