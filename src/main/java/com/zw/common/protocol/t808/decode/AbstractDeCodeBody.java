/*
 * Base for body decoders: each subclass constructor parses the buffer and stores the result in
 * body.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.T808MsgBody;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * 消息体解析
 */
public abstract class AbstractDeCodeBody {

    protected T808MsgBody body;

    public T808MsgBody getBody() {
        return body;
    }

    /**
     * Consumes exactly length bytes as ASCII and strips NUL padding at both ends, so a 4-byte
     * field holding AB and two NULs yields AB.
     */
    public static String readString(ByteBuf buf, int length) {
        return StringUtils.strip(buf.readCharSequence(length, StandardCharsets.US_ASCII).toString(), "\0");
    }
}
