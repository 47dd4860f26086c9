/*
 * Encodes the general reply body as five bytes: two-byte answered serial, two-byte answered ID and
 * a one-byte result.
 */
package com.zw.protocol.t808.coder.encode.body;

import com.zw.common.domain.t808.body.PlatformGeAck;
import com.zw.protocol.t808.coder.encode.AbstractT808EnCodeBody;

/**
 * 平台通用应答 0x8001：应答流水号、应答ID、结果
 */
public class EnPlatformGeAck extends AbstractT808EnCodeBody {

    public EnPlatformGeAck(PlatformGeAck ack) {
        buf.writeShort(ack.getAnswerSN());
        buf.writeShort(ack.getAnswerID());
        buf.writeByte(ack.getResult());
    }
}
