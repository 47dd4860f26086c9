/*
 * Reply to an upload-finished message; packages lists the byte ranges still to be resent, and
 * packageSum is written as its own count byte before that list.
 */
package com.zw.common.domain.t808.streamingmedia;

import com.zw.common.domain.t808.T808MsgBody;

import java.util.List;

import lombok.Data;

/**
 * 文件上传完成应答 0x8212|0x9212
 */
@Data
public class AlarmUploadFinishAck implements T808MsgBody {
    private String fileName;
    private Integer fileType;
    private Integer result;
    private Integer packageSum;
    private List<UploadFilePackage> packages;
}
