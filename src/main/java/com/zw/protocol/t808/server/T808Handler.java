/*
 * Last inbound stage of a device pipeline: passes each decoded T808Message to the shared
 * StreamServerHandler and closes the connection on any exception.
 */
package com.zw.protocol.t808.server;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.handle.StreamServerHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * 附件服务终端连接处理
 */
public class T808Handler extends ChannelInboundHandlerAdapter {

    private final StreamServerHandler handler;

    public T808Handler(StreamServerHandler handler) {
        this.handler = handler;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Anything reaching this point must be a T808Message, or the cast throws and
        // exceptionCaught closes the connection.
        this.handler.handle(ctx, (T808Message) msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        ConstantUtil.linkErrorColse("附件服务(终端)", context.channel().toString(), cause);
        context.close();
    }
}
