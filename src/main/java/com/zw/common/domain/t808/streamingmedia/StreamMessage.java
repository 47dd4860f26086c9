/*
 * Decoded raw data frame: the target file name, the byte offset of this chunk, and the chunk's
 * length and bytes.
 */
package com.zw.common.domain.t808.streamingmedia;

import com.zw.common.domain.t808.T808MsgBody;

import lombok.Data;

/**
 * 文件数据帧
 */
@Data
public class StreamMessage implements T808MsgBody {
    private String fileName;
    private Long offset;
    private Long streamLength;
    private byte[] streaming;
}
