/*
 * File-info body with name, one-byte type code and four-byte unsigned size in bytes;
 * AlarmUploadFinish extends it with status and token.
 */
package com.zw.common.domain.t808.streamingmedia;

import com.zw.common.domain.t808.T808MsgBody;

import lombok.Data;

/**
 * 文件信息上传 0x0211|0x1211
 */
@Data
public class AlarmUploadMessage implements T808MsgBody {
    private String fileName;
    private Integer fileType;
    private Long fileSize;
}
