/*
 * Splits a device byte stream into 808 frames and raw file-data frames and emits each as a
 * T808Message. An 808 frame is cut between 0x7E flags, unescaped, XOR-checked, header-parsed and,
 * if split, merged through SubPackageDataManager before a subclass decodes its body. Data frames
 * carry no header, so they borrow the mobile and version of the connection's last 808 header.
 * Incomplete input stays buffered for the next read.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.streamingmedia.StreamMessage;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.SubPackageDataManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 808帧（0x7E标识、0x7D转义、异或校验）与文件数据帧（0x30 0x31 0x63 0x64）解码
 */
public abstract class AbstractT808MsgDecoder extends ByteToMessageDecoder {

    private static final Logger log = LoggerFactory.getLogger(AbstractT808MsgDecoder.class);

    private static final int STREAM_FLAG = 0x30316364;

    /**
     * 数据帧头：标识4 + 文件名50 + 偏移4 + 长度4
     */
    private static final int STREAM_HEAD_SIZE = 62;

    private final SubPackageDataManager manager;

    /**
     * Protocol type of the listening port; its string becomes deviceType on the headers this
     * decoder builds.
     */
    private final JttProtocolTypeEnum type;

    /**
     * 本连接最近的808消息头，数据帧沿用其手机号与版本
     */
    private T808MsgHead lastHead;

    protected AbstractT808MsgDecoder(SubPackageDataManager manager, JttProtocolTypeEnum type) {
        this.manager = manager;
        this.type = type;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        while (in.isReadable()) {
            int start = in.readerIndex();
            // A lone 0x30 with fewer than four bytes may start a data-frame flag, so decoding
            // waits for more input instead of discarding it.
            if (in.readableBytes() < 4 && in.getByte(start) == 0x30) {
                return;
            }
            if (in.readableBytes() >= 4 && in.getInt(start) == STREAM_FLAG) {
                // Waits for the 62-byte head plus the payload length stored in its last four
                // bytes; a length of 1000 needs 1062 readable bytes.
                if (in.readableBytes() < STREAM_HEAD_SIZE
                        || in.readableBytes() < STREAM_HEAD_SIZE + in.getUnsignedInt(start + STREAM_HEAD_SIZE - 4)) {
                    return;
                }
                out.add(readStream(in));
                continue;
            }
            // Bytes outside a frame are dropped one at a time until a flag is found.
            if (in.getByte(start) != 0x7E) {
                in.skipBytes(1);
                continue;
            }
            // A frame whose closing flag has not arrived yet stays unread until the next call.
            int end = in.indexOf(start + 1, in.writerIndex(), (byte) 0x7E);
            if (end < 0) {
                return;
            }
            // Two adjacent flags count as a closing flag followed by an opening one, so the first
            // is skipped and the second starts the next frame.
            if (end == start + 1) {
                in.skipBytes(1);
                continue;
            }
            byte[] frame = unescape(in, start + 1, end);
            // The reader moves past the closing flag before the check, so a frame with a bad check
            // byte is consumed and dropped, not retried.
            in.readerIndex(end + 1);
            // The XOR of the whole frame, check byte included, is 0 exactly when the check byte
            // equals the XOR of the other bytes.
            byte check = 0;
            for (byte b : frame) {
                check ^= b;
            }
            if (check != 0) {
                log.warn("{}校验码错误,丢弃:{}", ctx.channel().remoteAddress(), ByteBufUtil.hexDump(frame));
                continue;
            }
            T808Message<Object> msg = readFrame(frame);
            if (msg != null) {
                out.add(msg);
            }
        }
    }

    private T808Message<Object> readFrame(byte[] frame) {
        ByteBuf buf = Unpooled.wrappedBuffer(frame, 0, frame.length - 1);
        DeCodeHead head = new DeCodeHead(buf);
        head.setDeviceType(type.getType());
        // Set before split parts are merged, so even an incomplete part updates the identity that
        // later data frames borrow.
        lastHead = head;
        ByteBuf body = buf.readSlice(head.getBodySize());
        if (head.getPackageSum() != null) {
            // Parts are copied into the manager; null means parts are still missing, so nothing is
            // emitted for this frame.
            body = manager.add(head, ByteBufUtil.getBytes(body));
            if (body == null) {
                return null;
            }
            // bodySize becomes the merged length, so two 1023-byte parts give 2046, while
            // packageSum and packageNO keep the last part's values.
            head.setBodySize(body.readableBytes());
        }
        AbstractDeCodeBody deCodeBody = getBodyById(head.getMsgID(), body, head, frame);
        return new T808Message<>(head, deCodeBody.getBody());
    }

    private T808Message<Object> readStream(ByteBuf in) {
        in.skipBytes(4);
        StreamMessage stream = new StreamMessage();
        stream.setFileName(AbstractDeCodeBody.readString(in, 50));
        stream.setOffset(in.readUnsignedInt());
        stream.setStreamLength(in.readUnsignedInt());
        // The payload length is narrowed to int; decode has already checked that this many bytes
        // are readable.
        stream.setStreaming(ByteBufUtil.getBytes(in.readSlice(stream.getStreamLength().intValue())));
        T808MsgHead head = new T808MsgHead();
        head.setMsgID(0xFF01);
        head.setMsgSN(0);
        head.setDeviceType(type.getType());
        // Without an earlier 808 frame on this connection, mobile and version stay null.
        if (lastHead != null) {
            head.setMobile(lastHead.getMobile());
            head.setVersion(lastHead.getVersion());
        }
        return new T808Message<>(head, stream);
    }

    private static byte[] unescape(ByteBuf in, int from, int to) {
        ByteBuf out = Unpooled.buffer(to - from);
        for (int i = from; i < to; i++) {
            byte b = in.getByte(i);
            // 0x7D followed by 0x02 becomes 0x7E, followed by any other byte becomes 0x7D, and a
            // 0x7D as the last byte is copied unchanged.
            if (b == 0x7D && i + 1 < to) {
                b = in.getByte(++i) == 0x02 ? (byte) 0x7E : 0x7D;
            }
            out.writeByte(b);
        }
        return ByteBufUtil.getBytes(out);
    }

    /**
     * Subclasses map a message ID to a body decoder; the result must not be null, because
     * readFrame reads its body at once.
     */
    protected abstract AbstractDeCodeBody getBodyById(int msgID, ByteBuf buf, DeCodeHead head, byte[] originalStr);
}
