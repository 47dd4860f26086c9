/*
 * Renders a buffer's readable bytes as lowercase hex text without moving its reader index.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

public final class ConverUtil {

    private ConverUtil() {
    }

    public static String getHexBuf(ByteBuf buf) {
        return ByteBufUtil.hexDump(buf);
    }
}
