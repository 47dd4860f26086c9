/*
 * Registers the sending web client under its remote address on each message it sends, then writes
 * that same message back to it.
 */
package com.zw.handle.web;

import com.zw.common.domain.message.Message;

import io.netty.channel.ChannelHandlerContext;

import org.springframework.stereotype.Component;

@Component
public class WebServerHandler {

    /**
     * 登记平台连接并原样应答
     */
    public void handle(ChannelHandlerContext ctx, Message message) {
        WebClientManager.addClient(ctx.channel().remoteAddress().toString(), ctx.channel());
        ctx.writeAndFlush(message);
    }
}
