/*
 * Parses an alarm attachment notice whose field widths depend on the header version, producing an
 * AlarmEncosure with one entry for each listed file.
 */
package com.zw.protocol.t808.coder.decode.body;

import com.zw.common.domain.t808.streamingmedia.AlarmEncosure;
import com.zw.common.domain.t808.streamingmedia.Encosure;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 报警附件信息 0x0210|0x1210：终端ID、报警标识号、报警编号、信息类型、附件列表
 */
public class DeAlarmEncosure extends AbstractDeCodeBody {

    public DeAlarmEncosure(ByteBuf buf, int protocolType) {
        boolean v2019 = protocolType == 2019;
        AlarmEncosure alarmEncosure = new AlarmEncosure();
        // 2019 bodies use a 30-byte device ID and a 39-byte identification block, 2013 bodies 7
        // and 16 bytes; the identification block is kept as hex.
        alarmEncosure.setDeviceId(readString(buf, v2019 ? 30 : 7));
        alarmEncosure.setIdentificationNo(ByteBufUtil.hexDump(buf.readSlice(v2019 ? 39 : 16)));
        alarmEncosure.setAlarmNumber(readString(buf, 32));
        // The one-byte info type is skipped and not stored.
        buf.skipBytes(1);
        int count = buf.readUnsignedByte();
        List<Encosure> encosures = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Encosure encosure = new Encosure();
            // Each entry is a one-byte name length, the name, then a four-byte unsigned size.
            encosure.setFileName(readString(buf, buf.readUnsignedByte()));
            encosure.setFileSize(buf.readUnsignedInt());
            encosures.add(encosure);
        }
        alarmEncosure.setEncosures(encosures);
        body = alarmEncosure;
    }
}
