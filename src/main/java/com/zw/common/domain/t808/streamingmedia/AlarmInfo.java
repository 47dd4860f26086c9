/*
 * Plain holder for a registered alarm attachment's file name, size and type, together with its
 * alarm and device identifiers.
 */
package com.zw.common.domain.t808.streamingmedia;

import lombok.Data;

/**
 * 已注册的报警附件
 */
@Data
public class AlarmInfo {
    private String fileName;
    private String alarmNumber;
    private String deviceId;
    private String identificationNo;
    private Long fileSize;
    private Integer fileType;
}
