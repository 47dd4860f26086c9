/*
 * Uploads completed attachments to FastDFS on one background thread and broadcasts each result to
 * web clients. sendMsg enqueues a JSON job holding fileName, bytes, alarmNumber, fileType and
 * msgHead as JSON text. The worker, started after injection, takes jobs in order, uploads the
 * bytes and sends a DeviceGeAck under that header.
 */
package com.zw.queue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.DeviceGeAck;
import com.zw.common.utils.T808Util;
import com.zw.handle.web.WebClientManager;
import com.zw.protocol.util.FastdfsClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 完整附件上传FastDFS并通知平台
 */
@Component
public class FastdfsQueue {

    private static final Logger logger = LoggerFactory.getLogger(FastdfsQueue.class);

    /**
     * With the default capacity of Integer.MAX_VALUE, offer fails only once that many jobs are
     * waiting, so sendMsg does not block.
     */
    private final BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();

    @Autowired
    private FastdfsClient fastdfsClient;

    public void sendMsg(JSONObject msg) {
        queue.offer(msg);
    }

    @PostConstruct
    public void start() {
        Thread worker = new Thread(this::work, "fastdfs-queue");
        // Daemon thread, so it does not keep the JVM alive at shutdown.
        worker.setDaemon(true);
        worker.start();
    }

    private void work() {
        while (true) {
            try {
                upload(queue.take());
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                logger.error("附件处理异常", e);
            }
        }
    }

    private void upload(JSONObject fast) {
        String fileName = fast.getString("fileName");
        byte[] bytes = fast.getBytes("bytes");
        // The extension is the text after the last dot, so a.b.jpg gives jpg, and a name without a
        // dot gives an empty extension.
        JSONObject result = fastdfsClient.uploadFile(Thread.currentThread().getName(), fileName, bytes, bytes.length,
                StringUtils.substringAfterLast(fileName, "."));
        DeviceGeAck deviceGeAck = new DeviceGeAck();
        deviceGeAck.setFileName(fileName);
        deviceGeAck.setFileSize((long) bytes.length);
        deviceGeAck.setAlarmNumber(fast.getString("alarmNumber"));
        deviceGeAck.setFileType(fast.getInteger("fileType"));
        // Result is 0 when the upload's result flag is true and 1 otherwise; a missing flag counts
        // as false.
        deviceGeAck.setResult(result.getBooleanValue("result") ? 0 : 1);
        deviceGeAck.setResourceUrl(result.getString("fullPath"));
        // The header is rebuilt from the job's JSON text and supplies both the envelope's message
        // ID and the pushed header.
        T808MsgHead msgHead = JSON.parseObject(fast.getString("msgHead"), T808MsgHead.class);
        WebClientManager.sendMsgToAll(T808Util.getToClbsT808Msg(msgHead, deviceGeAck));
    }
}
