/*
 * Reads the shared upload-finished fields through the parent, then the one-byte status and the
 * 32-byte NUL-padded token that follow them.
 */
package com.zw.protocol.t808.coder.decode.body;

import com.zw.common.domain.t808.streamingmedia.AlarmUploadFinish;

import io.netty.buffer.ByteBuf;

/**
 * 北京2019版文件上传完成 0x1503：在0x1212之后带状态（0为完成）与token
 */
public class DeBeiJinAlarmUploadFinish extends DeAlarmUploadFinish {

    public DeBeiJinAlarmUploadFinish(ByteBuf buf) {
        super(buf);
        AlarmUploadFinish finish = (AlarmUploadFinish) body;
        finish.setStatus((int) buf.readUnsignedByte());
        finish.setToken(readString(buf, 32));
    }
}
