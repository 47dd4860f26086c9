/*
 * Base for Spring Boot tests that run the device pipeline in memory and the platform listener over
 * real sockets. device() has the NettyServer bean set up an EmbeddedChannel for a protocol type,
 * so tests push frames in with writeInbound and take answers out with readOutbound. platform()
 * opens and registers a TCP link to the web port set in the properties. The socket is kept and
 * closed after each test. Static builders write bodies and frames, and reply() and ack() unescape
 * and check what the server wrote back.
 */
package com.zw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.tobato.fastdfs.service.FastFileStorageClient;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.protocol.server.NettyServer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;

/**
 * web.port is pinned because platform() and WebLinkTest connect to 36810 directly, so the two must
 * change together.
 */
@SpringBootTest(properties = {"device.port.jtt808=0", "device.port.beijing2019=0", "web.port=36810"})
public abstract class ServerTestBase {

    protected static final String PHONE = "013912345678";

    @Autowired
    protected NettyServer nettyServer;
    // Replaces the FastDFS client bean with a Mockito mock, so tests stub upload results with
    // when(...) and unstubbed calls return null.
    @MockBean
    protected FastFileStorageClient storageClient;

    // JUnit makes a new instance per test method by default, so this list holds only the current
    // test's sockets.
    private final List<Socket> platforms = new ArrayList<>();

    @AfterEach
    void closePlatforms() throws IOException {
        for (Socket socket : platforms) {
            socket.close();
        }
    }

    protected EmbeddedChannel device(JttProtocolTypeEnum type) {
        EmbeddedChannel channel = new EmbeddedChannel();
        nettyServer.initDevice(channel, type);
        return channel;
    }

    /** A platform connected to the web listener, registered by its first line. */
    protected BufferedReader platform() throws IOException {
        Socket socket = new Socket("127.0.0.1", 36810);
        // A missing line then fails with a timeout exception instead of hanging the test.
        socket.setSoTimeout(5000);
        platforms.add(socket);
        // The first line registers the link, and the listener is expected to echo it unchanged, so
        // the test waits until registration is answered.
        socket.getOutputStream().write("{\"msgID\":1}\n".getBytes(StandardCharsets.UTF_8));
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("{\"msgID\":1}", reader.readLine());
        return reader;
    }

    protected static T808MsgHead head(int msgID, int msgSN) {
        T808MsgHead head = new T808MsgHead();
        head.setMsgID(msgID);
        head.setMsgSN(msgSN);
        head.setMobile(PHONE);
        return head;
    }

    protected static ByteBuf frame(T808MsgHead head, byte[] body) {
        head.setBodySize(body.length);
        return T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(head), Unpooled.wrappedBuffer(body));
    }

    protected static ByteBuf frame(int msgID, int msgSN, byte[] body) {
        return frame(head(msgID, msgSN), body);
    }

    protected static byte[] alarmList(boolean v2019, long fileSize, String... names) {
        // Zero bytes fill the first 23 body bytes, or 69 in the 2019 layout, and the alarm number
        // is padded to 32 bytes. Example: v2019 false with one name "a.jpg" gives 23 + 32 + 2 + (1
        // + 5 + 4) = 67 bytes.
        ByteBuf buf = Unpooled.buffer().writeBytes(new byte[v2019 ? 69 : 23]).writeBytes(Arrays.copyOf("ALARM-1".getBytes(), 32));
        buf.writeByte(0).writeByte(names.length);
        for (String name : names) {
            // The length byte counts chars, so it matches the bytes written only for ASCII names;
            // the int cast truncates larger sizes.
            buf.writeByte(name.length()).writeBytes(name.getBytes()).writeInt((int) fileSize);
        }
        return ByteBufUtil.getBytes(buf);
    }

    protected static byte[] fileInfo(String name, int fileType, long fileSize) {
        return ByteBufUtil.getBytes(Unpooled.buffer().writeByte(name.length()).writeBytes(name.getBytes())
                .writeByte(fileType).writeInt((int) fileSize));
    }

    protected static ByteBuf dataFrame(String name, long offset, byte[] data) {
        // A raw data stream, not a 0x7E frame: ASCII 01cd, the name zero-padded to 50 bytes,
        // 4-byte offset and length, then the data, which makes a 62-byte header.
        return Unpooled.buffer().writeBytes("01cd".getBytes()).writeBytes(Arrays.copyOf(name.getBytes(), 50))
                .writeInt((int) offset).writeInt(data.length).writeBytes(data);
    }

    /** The next frame in what was written to the terminal, flags and check byte verified, unescaped, without the check byte. */
    protected static ByteBuf reply(ByteBuf written) {
        assertEquals(0x7E, written.readByte());
        ByteBuf content = Unpooled.buffer();
        byte check = 0;
        for (byte b = written.readByte(); b != 0x7E; b = written.readByte()) {
            // 0x7D 0x02 becomes 0x7E, and 0x7D followed by any other byte becomes 0x7D. The check
            // is taken over unescaped bytes.
            b = b == 0x7D ? (written.readByte() == 0x02 ? (byte) 0x7E : 0x7D) : b;
            check ^= b;
            content.writeByte(b);
        }
        // The check byte is the XOR of all other bytes, so XORing it in as well must give zero.
        assertEquals(0, check);
        // Dropping the last byte removes the check byte. written stays past this frame, so the
        // next call reads the following frame in the same buffer.
        return content.writerIndex(content.writerIndex() - 1);
    }

    /** Answer serial, answer ID and result of the next 0x8001. */
    protected static int[] ack(ByteBuf written) {
        ByteBuf buf = reply(written);
        // The reads below rely on DeCodeHead leaving the reader at the body: 2-byte serial, 2-byte
        // ID and 1-byte result.
        assertEquals(0x8001, new DeCodeHead(buf).getMsgID());
        return new int[]{buf.readUnsignedShort(), buf.readUnsignedShort(), buf.readUnsignedByte()};
    }
}
