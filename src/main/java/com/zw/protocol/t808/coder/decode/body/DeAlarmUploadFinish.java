/*
 * Decodes an upload-finished body with the file-info layout, but into an AlarmUploadFinish so
 * subclasses can append status and token.
 */
package com.zw.protocol.t808.coder.decode.body;

import com.zw.common.domain.t808.streamingmedia.AlarmUploadFinish;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 文件上传完成 0x0212|0x1212
 */
public class DeAlarmUploadFinish extends AbstractDeCodeBody {

    public DeAlarmUploadFinish(ByteBuf buf) {
        body = DeAlarmUploadMessage.read(buf, new AlarmUploadFinish());
    }
}
