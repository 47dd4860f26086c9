/*
 * Converts between JSON text lines and Message objects with fastjson; on output it appends a
 * newline, so each Message occupies exactly one line.
 */
package com.zw.protocol.web.server;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 每行一个JSON对象（UTF-8）与Message互转
 */
public class WebMessageCodec extends MessageToMessageCodec<String, Message> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Message msg, List<Object> out) {
        out.add(Unpooled.copiedBuffer(JSON.toJSONString(msg) + "\n", StandardCharsets.UTF_8));
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, String line, List<Object> out) {
        // A line that is not valid JSON makes fastjson throw, so that line yields no Message.
        out.add(JSON.parseObject(line, Message.class));
    }
}
