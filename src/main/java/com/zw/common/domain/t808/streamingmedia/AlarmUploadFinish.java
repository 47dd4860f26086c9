/*
 * Upload-finished body that reuses the file-info fields; status and token stay null unless the
 * 0x1503 decoder fills them.
 */
package com.zw.common.domain.t808.streamingmedia;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 文件上传完成 0x0212|0x1212|0x1503，状态与token仅0x1503携带
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AlarmUploadFinish extends AlarmUploadMessage {
    private Integer status;
    private String token;
}
