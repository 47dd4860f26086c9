/*
 * Exercises the device link's framing: a bad check byte, escaping both ways, joining split
 * messages, the 2019 head, and splitting a long answer into numbered packages. Each test writes
 * into a device() channel and reads the answers back with reply() or ack().
 */
package com.zw.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zw.ServerTestBase;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.streamingmedia.AlarmUploadFinishAck;
import com.zw.common.domain.t808.streamingmedia.UploadFilePackage;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.protocol.util.RegisterManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DeviceLinkTest extends ServerTestBase {

    @Autowired
    RegisterManager registerManager;

    @Test
    void frameWithWrongCheckIsDroppedAndTheNextStillDecodes() {
        EmbeddedChannel device = device(JttProtocolTypeEnum.JTT_808);
        ByteBuf bad = frame(0x0211, 1, fileInfo("none.jpg", 0, 1));
        // writerIndex - 1 is the closing flag, so this flips the low bit of the check byte.
        bad.setByte(bad.writerIndex() - 2, bad.getByte(bad.writerIndex() - 2) ^ 1);
        // Both frames arrive in one buffer. Only the second is answered, with result 1 since
        // none.jpg was never listed.
        device.writeInbound(Unpooled.wrappedBuffer(bad, frame(0x0211, 2, fileInfo("none.jpg", 0, 1))));
        assertArrayEquals(new int[]{2, 0x0211, 1}, ack(device.readOutbound()));
        assertNull(device.readOutbound());
    }

    @Test
    void escapedBytesComeOutRightBothWays() {
        EmbeddedChannel device = device(JttProtocolTypeEnum.JTT_808);
        // Serial 0x7E7D puts both special bytes into the head, escaped as 7d02 and 7d01.
        ByteBuf in = frame(0x0211, 0x7E7D, fileInfo("none.jpg", 0, 1));
        assertTrue(ByteBufUtil.hexDump(in).contains("7d027d01"));
        device.writeInbound(in);
        ByteBuf out = device.readOutbound();
        // The 0x8001 body echoes the serial, so the answer carries the same escapes.
        assertTrue(ByteBufUtil.hexDump(out).contains("7d027d01"));
        assertArrayEquals(new int[]{0x7E7D, 0x0211, 1}, ack(out));
    }

    @Test
    void splitMessageIsDecodedOnceJoined() {
        EmbeddedChannel device = device(JttProtocolTypeEnum.JTT_808);
        // The 71-byte body is 23 zeros, a 32-byte alarm number, 2 bytes and 1 + 9 + 4 for
        // split.jpg; it is cut at byte 40.
        byte[] body = alarmList(false, 10, "split.jpg");
        for (int no = 1; no <= 2; no++) {
            T808MsgHead head = head(0x0210, 10 + no);
            head.setPackageSum(2);
            head.setPackageNO(no);
            device.writeInbound(frame(head, Arrays.copyOfRange(body, no == 1 ? 0 : 40, no == 1 ? 40 : body.length)));
            // Nothing is answered until the second package arrives, and the one answer then echoes
            // its serial 12.
            assertEquals(no == 1, device.outboundMessages().isEmpty());
        }
        assertArrayEquals(new int[]{12, 0x0210, 0}, ack(device.readOutbound()));
        assertNull(device.readOutbound());
        assertNotNull(registerManager.getAlarmInfoByFileName("split.jpg"));
    }

    @Test
    void head2019IsReadAndWritten() {
        EmbeddedChannel device = device(JttProtocolTypeEnum.BEI_JIN_2019);
        T808MsgHead head = head(0x1210, 5);
        // Version 1 with a 20-digit mobile, and alarmList(true) puts 69 zeros before the alarm
        // number.
        head.setVersion(1);
        head.setMobile("00000000013912345678");
        device.writeInbound(frame(head, alarmList(true, 10, "bj.jpg")));
        ByteBuf out = reply(device.readOutbound());
        DeCodeHead written = new DeCodeHead(out);
        assertEquals(1, written.getVersion());
        assertEquals("00000000013912345678", written.getMobile());
        // In the 0x8001 body, the answered ID sits at offset 2 after the serial and the result at
        // offset 4.
        assertEquals(0x1210, out.getUnsignedShort(out.readerIndex() + 2));
        assertEquals(0, out.getByte(out.readerIndex() + 4));
        assertEquals("ALARM-1", registerManager.getAlarmInfoByFileName("bj.jpg").getAlarmNumber());
    }

    @Test
    void answerOver1012BytesGoesOutAsNumberedPackages() {
        EmbeddedChannel device = device(JttProtocolTypeEnum.JTT_808);
        List<UploadFilePackage> packages = new ArrayList<>();
        // Each range takes 8 bytes, so the body is 1 + 7 + 3 + 130 * 8 = 1051 bytes.
        for (int i = 0; i < 130; i++) {
            packages.add(new UploadFilePackage(i * 20L, 10));
        }
        AlarmUploadFinishAck finishAck = new AlarmUploadFinishAck();
        finishAck.setFileName("big.jpg");
        finishAck.setFileType(0);
        finishAck.setResult(1);
        finishAck.setPackageSum(130);
        finishAck.setPackages(packages);
        device.writeOutbound(new T808Message<>(head(0x9212, 0), finishAck));
        // Both packages come out in one buffer, so reply() reads it twice.
        ByteBuf written = device.readOutbound();
        int size = 0;
        for (int no = 1; no <= 2; no++) {
            ByteBuf out = reply(written);
            DeCodeHead read = new DeCodeHead(out);
            assertEquals(2, read.getPackageSum());
            assertEquals(no, read.getPackageNO());
            // Added up, the package bodies give back the 1051-byte body.
            size += out.readableBytes();
        }
        assertEquals(1 + 7 + 3 + 130 * 8, size);
        assertNull(device.readOutbound());
    }
}
