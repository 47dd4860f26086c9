/*
 * Parses an 808 header from the buffer's current position and leaves the reader on the first body
 * byte.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.T808MsgHead;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * 808消息头：2019版带协议版本号与10字节手机号，分包时带包总数与包序号
 */
public class DeCodeHead extends T808MsgHead {

    public DeCodeHead(ByteBuf buf) {
        setMsgID(buf.readUnsignedShort());
        // The properties word packs the body length into its low 10 bits, the split-package flag
        // into bit 13 and the 2019-version flag into bit 14.
        int properties = buf.readUnsignedShort();
        setBodySize(properties & 0x3FF);
        if ((properties & 0x4000) != 0) {
            setVersion((int) buf.readUnsignedByte());
        }
        // The mobile becomes hex text: 6 bytes give 12 digits in 2013 framing, and 10 bytes give
        // 20 digits when a version byte was read.
        setMobile(ByteBufUtil.hexDump(buf.readSlice(getVersion() == null ? 6 : 10)));
        setMsgSN(buf.readUnsignedShort());
        if ((properties & 0x2000) != 0) {
            setPackageSum(buf.readUnsignedShort());
            setPackageNO(buf.readUnsignedShort());
        }
    }

    public int getProtocolType() {
        return getVersion() == null ? 2013 : 2019;
    }
}
