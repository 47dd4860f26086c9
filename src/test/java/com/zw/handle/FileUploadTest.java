/*
 * Follows alarm files from the terminal's list through raw data frames and the finish message to a
 * FastDFS upload, and to the JSON notice sent to platforms. The upload client is the mock from the
 * base class, so each test stubs what an upload returns or throws. Finish answers are compared as
 * the hex of their 0x9212 body.
 */
package com.zw.handle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.tobato.fastdfs.domain.fdfs.StorePath;
import com.zw.ServerTestBase;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.queue.FastdfsQueue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;

class FileUploadTest extends ServerTestBase {

    @Autowired
    FastdfsQueue fastdfsQueue;

    @Test
    void missingFrameIsAskedForThenTheWholeFileIsStoredAndPlatformsTold() throws Exception {
        // Connected first, so it is registered by the time the notice goes out.
        BufferedReader platform = platform();
        byte[] content = new byte[30];
        // All bytes 0x7E, so flag bytes inside raw data frames must be kept as data.
        Arrays.fill(content, (byte) 0x7E);
        content[29] = 7;
        // Matches only 30 bytes, extension jpg and null metadata; any other arguments get null.
        when(storageClient.uploadFile(any(), eq(30L), eq("jpg"), isNull())).thenReturn(new StorePath("group1", "M00/00/00/whole.jpg"));
        EmbeddedChannel device = device(JttProtocolTypeEnum.JTT_808);
        device.writeInbound(frame(0x1210, 1, alarmList(false, 30, "whole.jpg")));
        ack(device.readOutbound());
        ByteBuf last = dataFrame("whole.jpg", 20, Arrays.copyOfRange(content, 20, 30));
        // last is 62 header bytes plus 10 data bytes. Its first 40 bytes go out with the offset 0
        // chunk and the other 32 in the next write, so a frame split across reads must be joined.
        // The retained slice keeps the shared buffer alive when one part is released.
        device.writeInbound(dataFrame("whole.jpg", 0, Arrays.copyOfRange(content, 0, 10)), last.readRetainedSlice(40));
        device.writeInbound(last);
        device.writeInbound(frame(0x1212, 2, fileInfo("whole.jpg", 0, 30)));
        // Expected: name length 09, the bytes of whole.jpg, type 00, result 01, one missing range,
        // then offset 0x0a = 10 and length 0x0a = 10.
        assertEquals("0977686f6c652e6a7067000101" + "0000000a0000000a", finishAck(device));
        // The missing chunk comes with a repeat of the first chunk, and the repeat must leave the
        // 30 stored bytes unchanged.
        device.writeInbound(dataFrame("whole.jpg", 10, Arrays.copyOfRange(content, 10, 20)), dataFrame("whole.jpg", 0, Arrays.copyOfRange(content, 0, 10)));
        device.writeInbound(frame(0x1212, 3, fileInfo("whole.jpg", 0, 30)));
        // Type 00, result 00 and no missing ranges.
        assertEquals("0977686f6c652e6a7067000000", finishAck(device));

        ArgumentCaptor<InputStream> stored = ArgumentCaptor.forClass(InputStream.class);
        // Waits up to five seconds, because the upload need not have run when the finish is
        // answered.
        verify(storageClient, timeout(5000)).uploadFile(stored.capture(), eq(30L), eq("jpg"), isNull());
        assertArrayEquals(content, stored.getValue().readAllBytes());
        String notice = platform.readLine();
        assertTrue(notice.contains("\"resourceUrl\":\"group1/M00/00/00/whole.jpg\",\"result\":0"), notice);
    }

    @Test
    void beiJinFinishOfAWholeFileIsAnsweredOnceAndStored() throws Exception {
        BufferedReader platform = platform();
        when(storageClient.uploadFile(any(), eq(10L), eq("jpg"), isNull())).thenReturn(new StorePath("group1", "M00/00/00/bj.jpg"));
        EmbeddedChannel beiJin = device(JttProtocolTypeEnum.BEI_JIN_2019);
        beiJin.writeInbound(frame(0x1210, 1, alarmList(false, 10, "bj.jpg")), dataFrame("bj.jpg", 0, new byte[10]));
        // The 0x1503 body is the file info, a status byte 0 and a 32-byte field of zeros.
        ByteBuf finish = Unpooled.buffer().writeBytes(fileInfo("bj.jpg", 0, 10)).writeByte(0).writeBytes(new byte[32]);
        beiJin.writeInbound(frame(0x1503, 3, ByteBufUtil.getBytes(finish)));
        // Skips the answers to the list and to the data frame.
        ack(beiJin.readOutbound());
        ack(beiJin.readOutbound());
        assertArrayEquals(new int[]{3, 0x1503, 0}, ack(beiJin.readOutbound()));
        // Only one answer follows 0x1503, with no 0x9212.
        assertNull(beiJin.readOutbound());
        String notice = platform.readLine();
        assertTrue(notice.contains("\"resourceUrl\":\"group1/M00/00/00/bj.jpg\",\"result\":0"), notice);
    }

    @Test
    void finishWithNoDataAndBeiJinFinishWithFailedStatusAreToldToPlatforms() throws Exception {
        BufferedReader platform = platform();
        EmbeddedChannel device = device(JttProtocolTypeEnum.JTT_808);
        device.writeInbound(frame(0x1210, 1, alarmList(false, 30, "nodata.jpg")), frame(0x1212, 2, fileInfo("nodata.jpg", 0, 30)));
        ack(device.readOutbound());
        // A finish with no data received still gets result 0, but the notice reports result 1.
        assertArrayEquals(new int[]{2, 0x1212, 0}, ack(device.readOutbound()));
        String notice = platform.readLine();
        assertTrue(notice.contains("\"fileName\":\"nodata.jpg\"") && notice.contains("\"result\":1"), notice);

        EmbeddedChannel beiJin = device(JttProtocolTypeEnum.BEI_JIN_2019);
        beiJin.writeInbound(frame(0x1210, 1, alarmList(false, 30, "failed.jpg")), dataFrame("unlisted.jpg", 0, new byte[1]),
                dataFrame("failed.jpg", 0, new byte[10]));
        ack(beiJin.readOutbound());
        // Data frames here are answered as ID 0xFF01 with serial 0: result 1 for the unlisted name
        // and 0 for the listed one.
        assertArrayEquals(new int[]{0, 0xFF01, 1}, ack(beiJin.readOutbound()));
        assertArrayEquals(new int[]{0, 0xFF01, 0}, ack(beiJin.readOutbound()));
        // Status byte 1 and a 32-byte field holding TOKEN-1, which the notice reports as
        // alarmNumber in place of the list's ALARM-1.
        ByteBuf finish = Unpooled.buffer().writeBytes(fileInfo("failed.jpg", 0, 30)).writeByte(1).writeBytes(Arrays.copyOf("TOKEN-1".getBytes(), 32));
        beiJin.writeInbound(frame(0x1503, 3, ByteBufUtil.getBytes(finish)));
        assertArrayEquals(new int[]{3, 0x1503, 0}, ack(beiJin.readOutbound()));
        notice = platform.readLine();
        assertTrue(notice.contains("\"alarmNumber\":\"TOKEN-1\",\"fileName\":\"failed.jpg\""), notice);
    }

    @Test
    void failedUploadTellsPlatformsResultOne() throws Exception {
        BufferedReader platform = platform();
        when(storageClient.uploadFile(any(), anyLong(), any(), any())).thenThrow(new IllegalStateException("no storage"));
        JSONObject fast = new JSONObject();
        // The queue message is built by hand with the keys fileName, bytes and msgHead, the head
        // serialized with ID 0x9212.
        fast.put("fileName", "lost.jpg");
        fast.put("bytes", new byte[3]);
        fast.put("msgHead", JSON.toJSONString(head(0x9212, 0)));
        fastdfsQueue.sendMsg(fast);
        String notice = platform.readLine();
        assertTrue(notice.contains("\"fileName\":\"lost.jpg\"") && notice.contains("\"result\":1"), notice);
        // With the upload throwing, the notice has result 1 and no resourceUrl key.
        assertFalse(notice.contains("resourceUrl"), notice);
    }

    private static String finishAck(EmbeddedChannel device) {
        ByteBuf reply = reply(device.readOutbound());
        assertEquals(0x9212, new DeCodeHead(reply).getMsgID());
        // hexDump covers only the body, because DeCodeHead has already moved the reader past the
        // head.
        return ByteBufUtil.hexDump(reply);
    }
}
