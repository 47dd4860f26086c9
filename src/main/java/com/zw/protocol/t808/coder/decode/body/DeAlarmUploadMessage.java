/*
 * Decodes file-info bodies; the static read fills any AlarmUploadMessage subtype, so the
 * upload-finished decoders share this layout.
 */
package com.zw.protocol.t808.coder.decode.body;

import com.zw.common.domain.t808.streamingmedia.AlarmUploadMessage;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 文件信息上传 0x0211|0x1211：文件名、文件类型、文件大小
 */
public class DeAlarmUploadMessage extends AbstractDeCodeBody {

    public DeAlarmUploadMessage(ByteBuf buf) {
        body = read(buf, new AlarmUploadMessage());
    }

    /**
     * Layout: name length byte, name, type byte, four-byte unsigned size; a length byte of 5 reads
     * a 5-character name.
     */
    static AlarmUploadMessage read(ByteBuf buf, AlarmUploadMessage message) {
        message.setFileName(readString(buf, buf.readUnsignedByte()));
        message.setFileType((int) buf.readUnsignedByte());
        message.setFileSize(buf.readUnsignedInt());
        return message;
    }
}
