/*
 * Decoded alarm attachment notice: device and alarm identifiers plus one Encosure entry for each
 * announced file name and size.
 */
package com.zw.common.domain.t808.streamingmedia;

import com.zw.common.domain.t808.T808MsgBody;

import java.util.List;

import lombok.Data;

/**
 * 报警附件信息 0x0210|0x1210
 */
@Data
public class AlarmEncosure implements T808MsgBody {
    private String deviceId;
    private String identificationNo;
    private String alarmNumber;
    private List<Encosure> encosures;
}
