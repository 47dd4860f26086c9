/*
 * Static registry of connected web-client channels keyed by remote address, used to broadcast a
 * message to each active one.
 */
package com.zw.handle.web;

import com.zw.common.domain.message.Message;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 已连接的平台，以远端地址为键
 */
@Component
public class WebClientManager {

    /**
     * A ConcurrentHashMap lets registration and broadcast run on different threads without extra
     * locking.
     */
    private static final Map<String, Channel> CLIENTS = new ConcurrentHashMap<>();

    public static void addClient(String key, Channel channel) {
        CLIENTS.put(key, channel);
    }

    public static void removeClient(String key) {
        CLIENTS.remove(key);
    }

    public static void sendMsgToAll(Message message) {
        // Inactive channels are skipped, but they stay in the map until removeClient is called.
        for (Channel channel : CLIENTS.values()) {
            if (channel.isActive()) {
                channel.writeAndFlush(message);
            }
        }
    }
}
