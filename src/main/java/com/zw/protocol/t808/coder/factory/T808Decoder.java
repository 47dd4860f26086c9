/*
 * Chooses a body decoder for an incoming frame from its message ID and header, by supplying
 * getBodyById to AbstractT808MsgDecoder. The superclass is built from the sub-package manager and
 * protocol type passed to the constructor.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.SubPackageDataManager;
import com.zw.protocol.t808.coder.decode.body.DeAlarmEncosure;
import com.zw.protocol.t808.coder.decode.body.DeAlarmUploadFinish;
import com.zw.protocol.t808.coder.decode.body.DeAlarmUploadMessage;
import com.zw.protocol.t808.coder.decode.body.DeBeiJinAlarmUploadFinish;
import com.zw.protocol.t808.coder.decode.body.DeNobodyMsg;

import io.netty.buffer.ByteBuf;

/**
 * 808协议解码
 */
public class T808Decoder extends AbstractT808MsgDecoder {

    public T808Decoder(SubPackageDataManager manager, JttProtocolTypeEnum type) {
        super(manager, type);
    }

    @Override
    protected AbstractDeCodeBody getBodyById(int msgID, ByteBuf buf, DeCodeHead head, byte[] originalStr) {
        int bodySize = head.getBodySize();
        // A zero body size returns before the switch, so even a known message ID with an empty
        // body gets DeNobodyMsg.
        if (bodySize == 0) {
            return new DeNobodyMsg();
        }
        AbstractDeCodeBody bodyObj;
        switch (msgID) {
            // Each pair of IDs shares one decoder. Only the attachment-info decoder also receives
            // the header's protocol type.
            case 0x0210:
            case 0x1210://报警附件信息消息
                bodyObj = new DeAlarmEncosure(buf, head.getProtocolType());
                break;
            case 0x0211:
            case 0x1211:
                bodyObj = new DeAlarmUploadMessage(buf);
                break;
            case 0x0212:
            case 0x1212:
                bodyObj = new DeAlarmUploadFinish(buf);
                break;
            case 0x1503:
                bodyObj = new DeBeiJinAlarmUploadFinish(buf);
                break;
            // Unknown message IDs get DeNobodyMsg, so their body bytes are not parsed.
            default:
                bodyObj = new DeNobodyMsg();
                break;
        }
        return bodyObj;
    }
}
