/*
 * Upload result pushed to web clients: result 0 means the FastDFS upload succeeded and 1 that it
 * failed; resourceUrl holds the stored path.
 */
package com.zw.common.domain.t808.body;

import com.zw.common.domain.t808.T808MsgBody;

import lombok.Data;

/**
 * 附件上传结果，通知平台
 */
@Data
public class DeviceGeAck implements T808MsgBody {
    private String fileName;
    private Long fileSize;
    private String alarmNumber;
    private Integer fileType;
    private Integer result;
    private String resourceUrl;
}
