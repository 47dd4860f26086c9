/*
 * Static helpers for building 808 messages: one replies to a device on its channel, the other
 * wraps a message for web clients.
 */
package com.zw.common.utils;

import com.zw.common.domain.message.Message;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgBody;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.PlatformGeAck;

import io.netty.channel.Channel;

public final class T808Util {

    private T808Util() {
    }

    /**
     * 平台通用应答 0x8001
     */
    public static void commonAck(Channel channel, T808MsgHead head, int result) {
        // The reply carries the device's mobile, version and deviceType, so it uses the same
        // identity and layout; its own serial is fixed at 0.
        T808MsgHead ackHead = new T808MsgHead();
        ackHead.setMsgID(0x8001);
        ackHead.setMsgSN(0);
        ackHead.setMobile(head.getMobile());
        ackHead.setVersion(head.getVersion());
        ackHead.setDeviceType(head.getDeviceType());
        // The body echoes the request's serial and ID, which ties the reply to the message being
        // answered.
        channel.writeAndFlush(new T808Message<>(ackHead, new PlatformGeAck(head.getMsgSN(), head.getMsgID(), result)));
    }

    /**
     * The web envelope's message ID is copied from the header's msgID.
     */
    public static Message getToClbsT808Msg(T808MsgHead head, T808MsgBody body) {
        return new Message(head.getMsgID(), new T808Message<>(head, body));
    }
}
