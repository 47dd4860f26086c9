/*
 * Chooses the body encoder by outgoing message ID: 0x8001 for general replies, and 0x8212 and
 * 0x9212 for upload-finished replies.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.domain.t808.body.PlatformGeAck;
import com.zw.common.domain.t808.streamingmedia.AlarmUploadFinishAck;
import com.zw.protocol.t808.coder.encode.AbstractT808EnCodeBody;
import com.zw.protocol.t808.coder.encode.body.EnAlarmUploadFinishAck;
import com.zw.protocol.t808.coder.encode.body.EnPlatformGeAck;

/**
 * 808协议编码
 */
public class T808MsgEncoder extends AbstractT808MsgEncoder {

    @Override
    protected AbstractT808EnCodeBody convertBodyById(Object msgbody, Integer msgID, String deviceType) {
        // The body must match the ID's type, or the cast throws ClassCastException.
        switch (msgID) {
            case 0x8001:
                return new EnPlatformGeAck((PlatformGeAck) msgbody);
            case 0x8212:
            case 0x9212:
                return new EnAlarmUploadFinishAck((AlarmUploadFinishAck) msgbody);
            // Any other ID returns null, and deviceType plays no part in the choice.
            default:
                return null;
        }
    }
}
