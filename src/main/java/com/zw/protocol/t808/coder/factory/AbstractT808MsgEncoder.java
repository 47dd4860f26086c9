/*
 * Turns outbound objects into bytes on a Netty channel. Raw byte arrays are written unchanged. A
 * T808Message has its body encoded by the subclass through convertBodyById, then gets a header and
 * framing from T808Encoder. A body of 1012 bytes or more is split into numbered sub-packages, each
 * framed with its own header. Each written frame is logged as hex, except some upload-finish acks
 * whose long package lists are logged as a short summary instead.
 */
package com.zw.protocol.t808.coder.factory;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.streamingmedia.AlarmUploadFinishAck;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.common.utils.ConverUtil;
import com.zw.protocol.t808.coder.encode.AbstractT808EnCodeBody;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public abstract class AbstractT808MsgEncoder extends MessageToByteEncoder<Object> {

    private Logger log = LoggerFactory.getLogger(AbstractT808MsgEncoder.class);

    /**
     * 将原始字节或T808消息编码写入缓冲
     * @param ctx Ctx
     * @param to Object
     * @param buf ByteBuf
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, Object to, ByteBuf buf) throws Exception {
        if (to instanceof byte[]) {
            buf.writeBytes((byte[]) to);
            return;
        }
        // Anything that is not a byte array is cast to T808Message, so other object types fail
        // here with a ClassCastException.
        T808Message<Object> msg = (T808Message) to;
        int msgID = msg.getMsgHead().getMsgID();
        String deviceType = msg.getMsgHead().getDeviceType();
        // The subclass may return null for a message with no body; writeOutMsg then sends a
        // header-only frame.
        AbstractT808EnCodeBody body = convertBodyById(msg.getMsgBody(), msgID, deviceType);
        try {
            writeOutMsg(body, msg, buf, ctx.channel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AbstractT808EnCodeBody body协议体
     * T808Message<Object> msg封装后的对象
     * ByteBuf buf写入的缓冲
     * 消息体超过1012字节时分包写出
     */
    private void writeOutMsg(AbstractT808EnCodeBody body, T808Message<Object> msg, ByteBuf buf, Channel channel) {
        Integer msgSn = 1;
        String logStr = null;
        T808MsgHead msgHead = msg.getMsgHead();
        if (Objects.nonNull(body)) {
            ByteBuf bodyBuf = body.getBuf();

            // Exactly 1012 bytes takes the split path: sum works out to 1, so one package goes out
            // marked 1 of 1 with sub-package fields set.
            if (bodyBuf.readableBytes() < 1012) {
                msgHead.setBodySize(bodyBuf.readableBytes());
                ByteBuf msgBuf = T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(msgHead), bodyBuf);
                logStr = ConverUtil.getHexBuf(msgBuf);
                buf.writeBytes(msgBuf);
                msgBuf.release();
                logStr = getLogStr(msgHead.getMsgID(), msg.getMsgBody(), logStr);
                log.info("[{}]T808Encode:{} ", channel.remoteAddress().toString(), logStr);
            } else {
                // Ceiling division of the body length by 1012. For 2500 bytes, 2500/1012 = 2 with
                // remainder 476, so sum = 3 and the packages hold 1012, 1012 and 476 bytes. For
                // 2024 bytes the remainder is 0, so sum = 2.
                int sum = bodyBuf.readableBytes() / 1012 + ((bodyBuf.readableBytes() % 1012 == 0) ? 0 : 1);
                byte[] packageBytes = null;
                for (int i = 0; i < sum; i++) {
                    if (i != sum - 1) {
                        packageBytes = new byte[1012];
                    } else {
                        // Earlier reads have moved the reader index forward, so the last package
                        // takes whatever bytes remain.
                        packageBytes = new byte[bodyBuf.readableBytes()];
                    }
                    bodyBuf.readBytes(packageBytes);
                    // The header is changed in place for each package, so the serial numbers
                    // become 1, 2, 3 and so on, whatever the message carried before.
                    msgHead.setMsgSN(msgSn + i);
                    msgHead.setBodySize(packageBytes.length);
                    msgHead.setPackageNO(i + 1);
                    msgHead.setPackageSum(sum);
                    // The slice is copied into its own buffer so that T808Encoder frames only this
                    // package's bytes with the header just updated.
                    ByteBuf byteBuf = Unpooled.buffer(packageBytes.length);
                    byteBuf.writeBytes(packageBytes);
                    ByteBuf msgBuf = T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(msgHead), byteBuf);
                    logStr = ConverUtil.getHexBuf(msgBuf);
                    buf.writeBytes(msgBuf);
                    logStr = getLogStr(msgHead.getMsgID(), msg.getMsgBody(), logStr);
                    log.info("[{}]T808Encode:{} ", channel.remoteAddress().toString(), logStr);
                    ReferenceCountUtil.release(msgBuf);
                }
                ReferenceCountUtil.release(packageBytes);
            }
        } else {
            // No body object: the frame is built from the header alone, with a null body buffer.
            ByteBuf msgBuf = T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(msgHead), null);
            logStr = ConverUtil.getHexBuf(msgBuf);
            logStr = getLogStr(msgHead.getMsgID(), msg.getMsgBody(), logStr);
            buf.writeBytes(msgBuf);
            msgBuf.release();
            log.info("[{}]T808Encode:{} ", channel.remoteAddress().toString(), logStr);
        }
    }

    /**
     * For 0x8212 and 0x9212 the body is turned into JSON and back into AlarmUploadFinishAck. If it
     * lists more than 10 packages, a one-line summary (message ID in hex, file name, package
     * count) replaces the hex dump. Any conversion error falls back to the hex string.
     */
    private String getLogStr(int msgID, Object bodyData, String logStr) {
        switch (msgID) {
            case 0x8212:
            case 0x9212:
                try {
                    AlarmUploadFinishAck bodyObj = JSON.parseObject(JSON.toJSONString(bodyData),AlarmUploadFinishAck.class);
                    if (Objects.nonNull(bodyObj.getPackages()) && bodyObj.getPackages().size() > 10) {
                        return "下发指令：0x" + String.format("%04x", msgID) + ";"+bodyObj.getFileName()+"需要补报:" + bodyObj.getPackages().size() + ";不打印下发数据日志";
                    } else {
                        return logStr;
                    }
                } catch (Exception e) {
                    return logStr;
                }
            default:
                return logStr;
        }
    }

    /**
     * 根据消息ID转换体协议
     * @param msgbody Object
     * @param msgID Integer
     * @param deviceType String
     * @return AbstractT808EnCodeBody
     */
    protected abstract AbstractT808EnCodeBody convertBodyById(Object msgbody, Integer msgID, String deviceType);
}
