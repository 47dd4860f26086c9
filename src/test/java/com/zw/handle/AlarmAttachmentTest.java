/*
 * Checks how alarm file lists (0x0210, 0x1210) and file info (0x1211) update the shared
 * RegisterManager, and which result each 0x8001 answer carries.
 */
package com.zw.handle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zw.ServerTestBase;
import com.zw.common.domain.t808.streamingmedia.AlarmInfo;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.protocol.util.RegisterManager;

import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AlarmAttachmentTest extends ServerTestBase {

    /**
     * One Spring bean serves every test, so each test uses file names that no other test
     * registers.
     */
    @Autowired
    RegisterManager registerManager;

    @Test
    void alarmListRegistersEachFile() {
        EmbeddedChannel device = device(JttProtocolTypeEnum.JTT_808);
        device.writeInbound(frame(0x0210, 3, alarmList(false, 100, "list1.jpg", "list2.mp4")));
        // The answer echoes serial 3 and ID 0x0210 with result 0, and each listed name gets its
        // own entry with the list's size.
        assertArrayEquals(new int[]{3, 0x0210, 0}, ack(device.readOutbound()));
        assertEquals(100L, registerManager.getAlarmInfoByFileName("list1.jpg").getFileSize());
        assertNotNull(registerManager.getAlarmInfoByFileName("list2.mp4"));
    }

    @Test
    void fileInfoUpdatesTheRegisteredFile() {
        EmbeddedChannel device = device(JttProtocolTypeEnum.JTT_808);
        device.writeInbound(frame(0x1210, 1, alarmList(false, 100, "info.jpg")));
        device.writeInbound(frame(0x1211, 2, fileInfo("info.jpg", 2, 150)));
        // The first answer belongs to the 0x1210 list and is skipped, because answers come out in
        // the order the messages went in.
        ack(device.readOutbound());
        assertArrayEquals(new int[]{2, 0x1211, 0}, ack(device.readOutbound()));
        AlarmInfo alarmInfo = registerManager.getAlarmInfoByFileName("info.jpg");
        // The 0x1211 type and size replace the values taken from the list.
        assertEquals(2, alarmInfo.getFileType());
        assertEquals(150L, alarmInfo.getFileSize());
    }

    @Test
    void emptyListAndUnlistedFileAreAnsweredWithResultOne() {
        EmbeddedChannel device = device(JttProtocolTypeEnum.JTT_808);
        // A list with zero names and info for a name never listed each get result 1.
        device.writeInbound(frame(0x1210, 4, alarmList(false, 100)));
        device.writeInbound(frame(0x1211, 5, fileInfo("unlisted.jpg", 0, 1)));
        assertArrayEquals(new int[]{4, 0x1210, 1}, ack(device.readOutbound()));
        assertArrayEquals(new int[]{5, 0x1211, 1}, ack(device.readOutbound()));
    }
}
