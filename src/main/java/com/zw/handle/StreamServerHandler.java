/*
 * Handles a terminal's alarm-attachment upload over Netty in stages keyed by file name. An
 * attachment list or file info message registers or updates an AlarmInfo in RegisterManager. Data
 * chunks (0xFF01) accumulate in a SubPackageMediaData kept by SubMediaManager, which can only be
 * created once that registration exists, since it takes the registered file size. A finish message
 * checks for gaps: it either reports missing ranges, or hands the assembled bytes to FastdfsQueue
 * and drops both stored entries.
 */
package com.zw.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgBody;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.DeviceGeAck;
import com.zw.common.domain.t808.streamingmedia.AlarmEncosure;
import com.zw.common.domain.t808.streamingmedia.AlarmInfo;
import com.zw.common.domain.t808.streamingmedia.AlarmUploadFinish;
import com.zw.common.domain.t808.streamingmedia.AlarmUploadFinishAck;
import com.zw.common.domain.t808.streamingmedia.AlarmUploadMessage;
import com.zw.common.domain.t808.streamingmedia.Encosure;
import com.zw.common.domain.t808.streamingmedia.StreamMessage;
import com.zw.common.domain.t808.streamingmedia.UploadFilePackage;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T808Util;
import com.zw.domain.SubPackageMediaData;
import com.zw.handle.web.WebClientManager;
import com.zw.protocol.util.RegisterManager;
import com.zw.queue.FastdfsQueue;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StreamServerHandler {

    @Autowired
    RegisterManager registerManager;
    @Autowired
    SubMediaManager subMediaManager;
    @Autowired
    WebClientManager webClientManager;
    @Autowired
    MsgUtil msgUtil;
    @Autowired
    FastdfsQueue fastdfsQueue;
    private static final Logger logger = LoggerFactory.getLogger(StreamServerHandler.class);


    public void handle(ChannelHandlerContext ctx, T808Message msg) {
        T808MsgHead msgHead = msg.getMsgHead();
        Integer msgId = msgHead.getMsgID();

        // Chunks are not logged as full JSON; they get a shorter line with name, offset and length
        // after being stored.
        if(msgId != 0xFF01){
            logger.info("[{}]Recv Msg:{}", msgHead.getMobile() == null ? "":msgHead.getMobile(), JSONObject.toJSONString(msg));
        }
        switch (msgId) {
            // 报警附件信息
            case 0x0210:
            case 0x1210:
                uploadEncosureList(msg, ctx.channel());
                break;
            // 文件信息上传
            case 0x0211:
            case 0x1211:
                uploadEncosureInfo(msg, ctx.channel());
                break;
            // 文件上传完成
            case 0x0212:
            case 0x1212:
            case 0x1503:
                uploadEncosureFinish(msg, ctx.channel());
                break;
            // 文件数据上传
            case 0xFF01:
                StreamMessage streamMessage = (StreamMessage) msg.getMsgBody();
                // Only the Beijing 2019 device type gets a per-chunk ack; other types store chunks
                // without replying.
                if (Objects.equals(msgHead.getDeviceType(), JttProtocolTypeEnum.BEI_JIN_2019.getType())) {
                    uploadBeiJinStreamingMedia(streamMessage,ctx.channel(),msgHead);
                } else {
                    uploadStreamingMedia(streamMessage);
                }
                logger.info("{}-Recv FileName：{} Offset：{} Length:{}", ctx.channel().remoteAddress(),
                        streamMessage.getFileName(),streamMessage.getOffset(),streamMessage.getStreamLength());
                break;
            // Unknown message IDs are ignored without a reply.
            default:
                break;
        }
    }

    /**
     * 功能描述：报警附件信息消息
     * 消息ID：0x0210|0x1210
     *
     * @param msg 报警附件信息（报警编号、终端ID、附件列表）
     */
    private void uploadEncosureList(T808Message msg, Channel channel) {
        AlarmEncosure alarmEncosure = (AlarmEncosure) msg.getMsgBody();
        String mobile = msg.getMsgHead() != null ? msg.getMsgHead().getMobile() : "";
        // Without a mobile number the message is rejected with result 1 and nothing is registered.
        if (StringUtils.isBlank(mobile)) {
            T808Util.commonAck(channel, msg.getMsgHead(), 1);
            return;
        }
        if (alarmEncosure.getEncosures() == null || alarmEncosure.getEncosures().size() == 0) {
            T808Util.commonAck(channel, msg.getMsgHead(), 1);
            logger.info("{}:Encosures Is Null", mobile);
            return;
        }
        // One AlarmInfo per attachment, sharing alarm number, device ID and identification number,
        // each with its own size; a repeated file name replaces the earlier registration.
        for (Encosure encosure : alarmEncosure.getEncosures()) {
            AlarmInfo alarmInfo = new AlarmInfo();
            alarmInfo.setAlarmNumber(alarmEncosure.getAlarmNumber());
            alarmInfo.setDeviceId(alarmEncosure.getDeviceId());
            alarmInfo.setIdentificationNo(alarmEncosure.getIdentificationNo());
            alarmInfo.setFileSize(encosure.getFileSize());
            registerManager.registerUploadFileInfo(encosure.getFileName(), alarmInfo);
        }
        // The success ack is sent only after every attachment has been registered.
        T808Util.commonAck(channel, msg.getMsgHead(), 0);
    }

    /**
     * 功能描述：文件信息上传
     * 消息ID：0x0211|0x1211
     *
     * @param msg 文件名称|文件类型|文件大小
     */
    private void uploadEncosureInfo(T808Message msg,Channel channel) {
        AlarmUploadMessage alarmUploadMessage = (AlarmUploadMessage) msg.getMsgBody();
        AlarmInfo alarmInfo = registerManager.getAlarmInfoByFileName(alarmUploadMessage.getFileName());
        // Files not announced by a list message first are rejected with result 1.
        if (alarmInfo == null) {
            T808Util.commonAck(channel, msg.getMsgHead(), 1);
            return;
        }
        // The registered size only grows: a larger reported size replaces it, a smaller one is
        // ignored.
        if (alarmInfo.getFileSize() < alarmUploadMessage.getFileSize()){
            alarmInfo.setFileSize(alarmUploadMessage.getFileSize());
        }
        alarmInfo.setFileType(alarmUploadMessage.getFileType());
        registerManager.registerUploadFileInfo(alarmUploadMessage.getFileName(), alarmInfo);
        T808Util.commonAck(channel, msg.getMsgHead(), 0);
    }


    /**
     * 功能描述：文件上传完成
     * 消息ID：0x0212|0x1212|0x1503
     * 平台应答：0x8212|0x9212
     *
     */
    private void uploadEncosureFinish(T808Message msg, Channel channel) {
        Integer sourceMsgID = msg.getMsgHead().getMsgID();
        // The reply ID defaults to 0x9212 and becomes 0x8212 only when the source is 0x0212.
        Integer resultMsgID = 0x9212;
        AlarmUploadFinish finish = (AlarmUploadFinish) msg.getMsgBody();

        String mobile = msg.getMsgHead() != null ? msg.getMsgHead().getMobile() : "";

        if (StringUtils.isBlank(mobile)) {
            T808Util.commonAck(channel, msg.getMsgHead(), 1);
            return;
        }

        AlarmInfo alarmInfo = registerManager.getAlarmInfoByFileName(finish.getFileName());
        // An unregistered file name is acknowledged with 0, and nothing else is done.
        if (Objects.isNull(alarmInfo)){
            T808Util.commonAck(channel, msg.getMsgHead(), 0);
            return;
        }
        if (sourceMsgID == 0x1503){
            // 如果 status 非 0
            if (finish.getStatus() != 0){
                T808Util.commonAck(channel, msg.getMsgHead(), 0);
                // For 0x1503 with a non-zero status, web clients are told the file failed, using
                // the token as alarm number and the default reply ID.
                noticeToPlat(finish,finish.getToken(),msg,0);
                return;
            }
        }

        // May be null when no chunk for this file name has been stored.
        SubPackageMediaData data = subMediaManager.getData(finish.getFileName());

        if (sourceMsgID == 0x0212) {
            resultMsgID = 0x8212;
        }

        if (Objects.isNull(data)) {
            T808Util.commonAck(channel, msg.getMsgHead(), 0);
            logger.info("{}:[{}]未找到多媒体信息,请检查是否上传了多媒体", mobile, finish.getFileName());
            noticeToPlat(finish, alarmInfo.getAlarmNumber(), msg, resultMsgID);
            return;
        }
        // Computed once; it decides both the reply content and whether the file is assembled.
        List<UploadFilePackage> uploadFilePackageList = data.getMissingPacks();

        // 0x1503 with gaps gets an ack plus a failure notice to web clients, and with no gaps gets
        // nothing here. The other sources always get an AlarmUploadFinishAck listing the ranges,
        // with result 1 when any are missing and 0 when complete.
        if (sourceMsgID == 0x1503) {
            if (uploadFilePackageList.size() > 0) {
                T808Util.commonAck(channel, msg.getMsgHead(), 0);
                noticeToPlat(finish, alarmInfo.getAlarmNumber(), msg, 0);
            }
        } else {
            // 平台补传回复
            AlarmUploadFinishAck alarmUploadFinishAck = new AlarmUploadFinishAck();
            alarmUploadFinishAck.setFileName(finish.getFileName());
            alarmUploadFinishAck.setFileType(finish.getFileType());
            alarmUploadFinishAck.setPackageSum(uploadFilePackageList.size());
            alarmUploadFinishAck.setResult(uploadFilePackageList.size() > 0 ? 1 : 0);
            alarmUploadFinishAck.setPackages(uploadFilePackageList);
            // This rewrites the ID on the shared head, so the head serialized into the queued
            // payload below carries the reply ID.
            msg.getMsgHead().setMsgID(resultMsgID);
            sendDeviceMessage(channel,msg.getMsgHead(), alarmUploadFinishAck);
        }

        // Incomplete files stay buffered and registered, so later chunks can fill the gaps and
        // another finish message can retry.
        if (uploadFilePackageList.size() > 0) {
            logger.info("{}-{}多媒体信息不完整,需上传{}包数据",
                    mobile, finish.getFileName(), uploadFilePackageList.size());
            return;
        }
        byte[] bytes = data.getData();

        JSONObject fast = new JSONObject();
        fast.put("fileName", finish.getFileName());
        if (!Objects.equals(alarmInfo.getFileName(), finish.getFileName())){
            // 文件名不一致时 ,已注册的为准
            fast.put("fileName", alarmInfo.getFileName());
        }

        fast.put("bytes", bytes);
        fast.put("alarmNumber", alarmInfo.getAlarmNumber());
        // The file type from the finish message wins; the registered type is used only when it is
        // null.
        fast.put("fileType", finish.getFileType()==null?alarmInfo.getFileType(): finish.getFileType());
        fast.put("msgHead", JSON.toJSONString(msg.getMsgHead()));
        fastdfsQueue.sendMsg(fast);

        // Both entries are removed only after the bytes are queued, so a later upload with the
        // same name starts from a fresh buffer.
        registerManager.removeAlarmInfoByFileName(finish.getFileName());
        subMediaManager.remove(finish.getFileName());

        // 0x1503 gets its ack only after a successful hand-off; 0x0212 and 0x1212 were already
        // answered with AlarmUploadFinishAck.
        if (sourceMsgID == 0x1503) {
            T808Util.commonAck(channel, msg.getMsgHead(), 0);
        }
        ReferenceCountUtil.release(bytes);
    }

    /**
     * msgId 0 selects 0x9212. The notice always carries result 1 and a fixed text, goes to every
     * web client, and overwrites the ID on the message's own head.
     */
    private void noticeToPlat(AlarmUploadFinish finish, String alarmNumber, T808Message msg , int msgId){
        if (msgId == 0){
            msgId = 0x9212;
        }
        // 通知平台未找到多媒体信息
        DeviceGeAck deviceGeAck = new DeviceGeAck();
        deviceGeAck.setFileName(finish.getFileName());
        deviceGeAck.setFileSize(finish.getFileSize());
        deviceGeAck.setResult(1);
        deviceGeAck.setAlarmNumber(alarmNumber);
        deviceGeAck.setFileType(finish.getFileType());
        deviceGeAck.setResourceUrl("未找到多媒体信息,请检查是否上传了多媒体");
        msg.getMsgHead().setMsgID(msgId);
        webClientManager.sendMsgToAll(T808Util.getToClbsT808Msg(msg.getMsgHead(), deviceGeAck));

    }

    /**
     * A fresh head copies only ID, mobile, device type and version, with serial number 0, so the
     * caller's head is left untouched; nothing is sent when the channel is null or inactive.
     */
    public void sendDeviceMessage(Channel channel,T808MsgHead msgHead, T808MsgBody msgBody) {
        // 封装头部信息，流水号置0
        T808MsgHead head = new T808MsgHead();
        head.setMsgID(msgHead.getMsgID());
        head.setMsgSN(0);
        head.setMobile(msgHead.getMobile());
        head.setDeviceType(msgHead.getDeviceType());
        head.setVersion(msgHead.getVersion());
        // 封装T808消息格式信息
        T808Message deviceMessage = getT808Msg(head, msgBody);

        if (channel != null && channel.isActive()) {
            channel.writeAndFlush(deviceMessage);
        }
    }

    /**
     * Pairs the given head and body in a new message without copying either.
     */
    public T808Message getT808Msg(T808MsgHead msgHead, T808MsgBody msgBody) {
        T808Message t808Message = new T808Message();
        // 设置消息头
        t808Message.setMsgHead(msgHead);
        // 设置消息体
        t808Message.setMsgBody(msgBody);
        return t808Message;
    }

    /**
     * 功能描述：文件数据上传
     */
    private void uploadStreamingMedia(StreamMessage streamMessage) {
        // The first chunk for a name creates a buffer sized from the registered file size; later
        // chunks reuse the stored buffer.
        SubPackageMediaData data = subMediaManager.getData(streamMessage.getFileName());

        if (data == null) {
            AlarmInfo alarmInfo = registerManager.getAlarmInfoByFileName(streamMessage.getFileName());

            // Chunks for unregistered names are dropped with only a log line and no reply to the
            // terminal.
            if (alarmInfo == null) {
                logger.info("附件文件名:[{}]（疑是未上传0x1210或0x1211指令）上传失败失败",streamMessage.getFileName());
                return;
            }
            data = new SubPackageMediaData(alarmInfo.getFileSize());
        }
        data.add(streamMessage);
        // Storing after every add re-puts the same object, which also covers the first chunk,
        // whose buffer was not yet stored.
        subMediaManager.put(streamMessage.getFileName(), data);
    }

    /**
     * 功能描述：北京2019版文件数据上传，每包均应答终端
     **/
    private void uploadBeiJinStreamingMedia(StreamMessage streamMessage,Channel channel,T808MsgHead msgHead) {
        // Same flow as uploadStreamingMedia, but every chunk is answered: result 1 for an
        // unregistered name, 2 when add returns false, and 0 otherwise.
        SubPackageMediaData data = subMediaManager.getData(streamMessage.getFileName());

        if (data == null) {
            AlarmInfo alarmInfo = registerManager.getAlarmInfoByFileName(streamMessage.getFileName());
            if (alarmInfo == null) {
                T808Util.commonAck(channel, msgHead, 1);
                logger.info("附件文件名:[{}]（疑是未上传0x1210或0x1211指令）上传失败失败",streamMessage.getFileName());
                return;
            }
            data = new SubPackageMediaData(alarmInfo.getFileSize());
        }
        if (!data.add(streamMessage)){
            T808Util.commonAck(channel, msgHead, 2);
            return;
        }
        T808Util.commonAck(channel, msgHead, 0);
        // The buffer is stored only after a successful add, so rejected chunks leave no new entry
        // behind.
        subMediaManager.put(streamMessage.getFileName(), data);
    }

}
