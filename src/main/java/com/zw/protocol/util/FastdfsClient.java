/*
 * Uploads a byte array to FastDFS through the injected FastFileStorageClient. The outcome is
 * returned as a JSONObject: "result" is always set, and "fullPath" is set only when the upload
 * succeeds.
 */
package com.zw.protocol.util;

import com.alibaba.fastjson.JSONObject;
import com.github.tobato.fastdfs.domain.fdfs.StorePath;
import com.github.tobato.fastdfs.service.FastFileStorageClient;

import java.io.ByteArrayInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FastdfsClient {

    private static final Logger logger = LoggerFactory.getLogger(FastdfsClient.class);
    @Autowired
    private FastFileStorageClient fastFileStorageClient;

    public JSONObject uploadFile(String threadName, String name, byte[] bytes, long length, String extName) {
        JSONObject jsonObject = new JSONObject();
        try {
            // "result" starts as true and is overwritten with false in the catch block, so callers
            // should check it before reading "fullPath".
            jsonObject.put("result", true);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            // The given length is passed as the size to store, separately from the array. No
            // metadata is attached.
            StorePath storePath = fastFileStorageClient.uploadFile(inputStream, length, extName, null);
            logger.info("{}-文件名:{},文件大小:{},上传分组:{},完整地址:{}", threadName, name, length, storePath.getGroup(), storePath.getFullPath());
            jsonObject.put("fullPath", storePath.getFullPath());
        } catch (Exception e) {
            // When storage is unavailable, only the message is logged; any other failure is logged
            // with its stack trace.
            if (e.getMessage() != null && e.getMessage().contains("FdfsUnavailableException")) {
                logger.error("文件上传异常:{}", e.getMessage());
            } else {
                logger.error("文件上传异常:{}", e.getMessage(), e);
            }
            jsonObject.put("result", false);
        }
        return jsonObject;
    }

}
