/*
 * Base for body encoders: subclass constructors write fields into buf, and getBuf hands that
 * buffer out.
 */
package com.zw.protocol.t808.coder.encode;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 消息体编码
 */
public abstract class AbstractT808EnCodeBody {

    protected final ByteBuf buf = Unpooled.buffer();

    public ByteBuf getBuf() {
        return buf;
    }
}
