/*
 * Netty inbound handler for the attachment service's web connections. Each inbound message is cast
 * to Message and passed to the shared WebServerHandler. Any exception closes the channel. An
 * inactive channel is removed from WebClientManager, keyed by its remote address string. A
 * writer-idle event closes the channel, which in turn leads to that removal.
 */
package com.zw.protocol.web.server;

import com.zw.common.domain.message.Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.handle.web.WebClientManager;
import com.zw.handle.web.WebServerHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 附件服务WEB连接处理
 */
public class WebHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(WebHandler.class);

    private final WebServerHandler handler;

    public WebHandler(WebServerHandler handler) {
        this.handler = handler;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // An earlier pipeline stage must already produce Message objects. Any other type throws
        // here, and Netty passes that exception to exceptionCaught.
        Message message = (Message) msg;
        this.handler.handle(ctx, message);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        ConstantUtil.linkErrorColse("附件服务(WEB)", context.channel().toString(), cause);
        context.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        WebClientManager.removeClient(ctx.channel().remoteAddress().toString());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // Only writer idle closes the connection; reader-idle and all-idle events are ignored.
            if (e.state() == IdleState.WRITER_IDLE) {
                ctx.channel().close();
                LOG.debug("{}---No data was sent for a while.write time out... ...", ctx.channel().remoteAddress());
            }
        }
    }
}
