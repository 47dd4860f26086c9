/*
 * Encodes the upload-finished reply: a length-prefixed ASCII file name, then type, result and
 * count bytes, then eight bytes for each range to resend.
 */
package com.zw.protocol.t808.coder.encode.body;

import com.zw.common.domain.t808.streamingmedia.AlarmUploadFinishAck;
import com.zw.common.domain.t808.streamingmedia.UploadFilePackage;
import com.zw.protocol.t808.coder.encode.AbstractT808EnCodeBody;

import java.nio.charset.StandardCharsets;

/**
 * 文件上传完成应答 0x8212|0x9212：文件名、类型、结果、补传包数及各包偏移与长度
 */
public class EnAlarmUploadFinishAck extends AbstractT808EnCodeBody {

    public EnAlarmUploadFinishAck(AlarmUploadFinishAck ack) {
        byte[] name = ack.getFileName().getBytes(StandardCharsets.US_ASCII);
        buf.writeByte(name.length);
        buf.writeBytes(name);
        buf.writeByte(ack.getFileType());
        buf.writeByte(ack.getResult());
        buf.writeByte(ack.getPackageSum());
        for (UploadFilePackage pack : ack.getPackages()) {
            // Offsets and lengths are cast to int and written as four big-endian bytes each, so
            // values up to 4294967295 keep their unsigned bit pattern.
            buf.writeInt((int) pack.getOffset());
            buf.writeInt((int) pack.getLength());
        }
    }
}
