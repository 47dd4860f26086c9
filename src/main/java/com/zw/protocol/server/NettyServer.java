/*
 * Starts the listeners once Spring startup has finished: one device port for each
 * JttProtocolTypeEnum value, then one web port, all sharing a single boss group and a single
 * worker group. Device channels decode 808 frames, encode replies and pass messages to
 * StreamServerHandler through T808Handler; web channels exchange newline-delimited JSON Message
 * objects. Bind addresses come from netty.host and the port properties, and both groups are shut
 * down when the bean is destroyed.
 */
package com.zw.protocol.server;

import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.StreamServerHandler;
import com.zw.handle.SubPackageDataManager;
import com.zw.handle.web.WebServerHandler;
import com.zw.protocol.t808.coder.factory.T808Decoder;
import com.zw.protocol.t808.coder.factory.T808MsgEncoder;
import com.zw.protocol.t808.server.T808Handler;
import com.zw.protocol.web.server.WebHandler;
import com.zw.protocol.web.server.WebMessageCodec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 开启终端监听（每种协议类型一个端口）与WEB监听
 */
@Component
public class NettyServer implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(NettyServer.class);

    /**
     * One boss thread accepts connections for every listener, while workerGroup uses Netty's
     * default thread count.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    @Autowired
    private Environment env;
    @Autowired
    private SubPackageDataManager subPackageDataManager;
    @Autowired
    private StreamServerHandler streamServerHandler;
    @Autowired
    private WebServerHandler webServerHandler;

    @Override
    public void run(ApplicationArguments args) throws InterruptedException {
        for (JttProtocolTypeEnum type : JttProtocolTypeEnum.values()) {
            // Port keys follow the type string, for example device.port.jtt808 and
            // device.port.beijing2019.
            bind("终端(" + type.getType() + ")", "device.port." + type.getType(), ch -> initDevice(ch, type));
        }
        bind("WEB", "web.port", this::initWeb);
    }

    private void bind(String name, String portKey, Consumer<Channel> initializer) throws InterruptedException {
        // sync waits for the bind to finish, so a missing property or a busy port throws out of
        // run and the listeners after it are not started.
        Channel channel = new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        initializer.accept(ch);
                    }
                })
                .bind(env.getRequiredProperty("netty.host"), env.getRequiredProperty(portKey, Integer.class)).sync().channel();
        log.info("附件服务{}监听已开启:{}", name, channel.localAddress());
    }

    public void initDevice(Channel ch, JttProtocolTypeEnum type) {
        // Each device channel gets new decoder, encoder and handler instances, while
        // SubPackageDataManager and StreamServerHandler are shared beans.
        ch.pipeline().addLast(new T808Decoder(subPackageDataManager, type), new T808MsgEncoder(),
                new T808Handler(streamServerHandler));
    }

    public void initWeb(Channel ch) {
        // Web pipeline order: writer-idle events after web.writer-idle-seconds, line splitting
        // with a 1 MiB limit, UTF-8 decoding, JSON conversion to Message, and then WebHandler.
        ch.pipeline().addLast(new IdleStateHandler(0, env.getRequiredProperty("web.writer-idle-seconds", Integer.class), 0),
                new LineBasedFrameDecoder(1024 * 1024), new StringDecoder(StandardCharsets.UTF_8), new WebMessageCodec(),
                new WebHandler(webServerHandler));
    }

    @PreDestroy
    public void stop() {
        // shutdownGracefully returns at once and does not wait for the groups to terminate.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
