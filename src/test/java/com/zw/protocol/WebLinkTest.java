/*
 * Checks the platform listener over two real sockets: the registration echo, a broadcast to both,
 * and that a bad line drops only its own link.
 */
package com.zw.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zw.ServerTestBase;
import com.zw.common.domain.message.Message;
import com.zw.handle.web.WebClientManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class WebLinkTest extends ServerTestBase {

    @Test
    void platformsAreAnsweredAndToldUntilTheyLeaveAndABadLineClosesOnlyItsLink() throws Exception {
        BufferedReader first = platform();
        try (Socket second = new Socket("127.0.0.1", 36810)) {
            second.setSoTimeout(5000);
            BufferedReader secondIn = new BufferedReader(new InputStreamReader(second.getInputStream(), StandardCharsets.UTF_8));
            second.getOutputStream().write("{\"msgID\":2,\"data\":\"平台\"}\n".getBytes(StandardCharsets.UTF_8));
            // The echo is serialized again, so data comes before msgID, and the non-ASCII text
            // survives UTF-8 both ways.
            assertEquals("{\"data\":\"平台\",\"msgID\":2}", secondIn.readLine());
            WebClientManager.sendMsgToAll(new Message(0x9212, "stored"));
            // 0x9212 is written as decimal 37394.
            assertEquals("{\"data\":\"stored\",\"msgID\":37394}", first.readLine());
            assertEquals("{\"data\":\"stored\",\"msgID\":37394}", secondIn.readLine());

            second.getOutputStream().write("not json\n".getBytes(StandardCharsets.UTF_8));
            // A line that is not JSON closes that link, so readLine sees end of stream.
            assertNull(secondIn.readLine());
        }
        WebClientManager.sendMsgToAll(new Message(0x9212, "next"));
        // The first link still gets broadcasts after the second is gone.
        assertEquals("{\"data\":\"next\",\"msgID\":37394}", first.readLine());
    }
}
