/*
 * Builds outgoing 808 frames: getHeadBuf serializes a header, then getMsgBuf joins it with an
 * encoded body, appends the XOR check byte, escapes everything and wraps it in 0x7E flags. A
 * non-null version selects the 2019 layout; a non-null packageSum adds the split fields.
 */
package com.zw.common.protocol.t808.encode;

import com.zw.common.domain.t808.T808MsgHead;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 808消息头编码与组帧（校验码、转义、标识位）
 */
public final class T808Encoder {

    private T808Encoder() {
    }

    public static ByteBuf getHeadBuf(T808MsgHead head) {
        boolean v2019 = head.getVersion() != null;
        boolean split = head.getPackageSum() != null;
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(head.getMsgID());
        // Only the low 10 bits of bodySize fit the properties word, and a null bodySize counts as
        // 0.
        buf.writeShort((Objects.requireNonNullElse(head.getBodySize(), 0) & 0x3FF) | (split ? 0x2000 : 0) | (v2019 ? 0x4000 : 0));
        if (v2019) {
            buf.writeByte(head.getVersion());
        }
        // The mobile is left-padded with zeros to 12 or 20 hex digits and only the last that many
        // are decoded, so 123 becomes the 6 bytes 00 00 00 00 01 23.
        int digits = v2019 ? 20 : 12;
        String mobile = StringUtils.leftPad(StringUtils.defaultString(head.getMobile()), digits, '0');
        buf.writeBytes(ByteBufUtil.decodeHexDump(mobile, mobile.length() - digits, digits));
        buf.writeShort(Objects.requireNonNullElse(head.getMsgSN(), 0));
        if (split) {
            buf.writeShort(head.getPackageSum());
            buf.writeShort(head.getPackageNO());
        }
        return buf;
    }

    public static ByteBuf getMsgBuf(ByteBuf head, ByteBuf body) {
        ByteBuf content = body == null ? head : Unpooled.wrappedBuffer(head, body);
        ByteBuf out = Unpooled.buffer(content.readableBytes() + 4);
        out.writeByte(0x7E);
        byte check = 0;
        // The check byte is the XOR of all unescaped header and body bytes, so it is taken before
        // each byte is escaped.
        for (int i = content.readerIndex(); i < content.writerIndex(); i++) {
            check ^= content.getByte(i);
            escape(out, content.getByte(i));
        }
        escape(out, check);
        out.writeByte(0x7E);
        return out;
    }

    /**
     * Escapes 0x7E as 0x7D 0x02 and 0x7D as 0x7D 0x01, so the flag byte cannot appear between the
     * two flags.
     */
    private static void escape(ByteBuf out, byte b) {
        if (b == 0x7E || b == 0x7D) {
            out.writeByte(0x7D);
            out.writeByte(b == 0x7E ? 0x02 : 0x01);
        } else {
            out.writeByte(b);
        }
    }
}
