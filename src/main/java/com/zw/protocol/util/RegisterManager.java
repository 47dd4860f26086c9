/*
 * Maps attachment file names to AlarmInfo in a static Caffeine cache, so every instance shares one
 * cache. The cache holds at most 10,000 entries and drops an entry 60 minutes after its last
 * access. Callers register, look up and remove entries by file name.
 */
package com.zw.protocol.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.zw.common.component.AbstractManager;
import com.zw.common.domain.t808.streamingmedia.AlarmInfo;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 报警附件信息缓存
 */

@Component
public class RegisterManager extends AbstractManager {

    private static final Logger log = LoggerFactory.getLogger(RegisterManager.class);

    /**
     * Caffeine长度
     */
    private static final Integer caffeineSize = 10000;

    private static final long validityTime = 60L;

    /**
     * recordStats makes Caffeine keep hit and miss counts for this cache.
     */
    private static final Cache<String, AlarmInfo> ALARM_INFO_CACHE = Caffeine.newBuilder().maximumSize(caffeineSize).expireAfterAccess(validityTime, TimeUnit.MINUTES).recordStats().build();

    /**
     * 注册报警附件文件名
     * @param fileName 文件名
     */
    public void registerUploadFileInfo(String fileName, AlarmInfo alarmInfo) {
        AlarmInfo oldAlarmInfo = ALARM_INFO_CACHE.getIfPresent(fileName);
        // If the same file name already has a different alarm number, this is only logged; the new
        // info still replaces the old.
        if (Objects.nonNull(oldAlarmInfo) && !Objects.equals(oldAlarmInfo.getAlarmNumber(), alarmInfo.getAlarmNumber())){
            log.info("附件已被占用:{};old:{};new:{}",fileName ,oldAlarmInfo.getAlarmNumber(), alarmInfo.getAlarmNumber());
        }
        // A missing file name is filled from the key, so the stored AlarmInfo carries the name it
        // is cached under.
        if (Objects.isNull(alarmInfo.getFileName())){
            alarmInfo.setFileName(fileName);
        }
        ALARM_INFO_CACHE.put(fileName, alarmInfo);
    }

    public AlarmInfo getAlarmInfoByFileName(String fileName){
        // Returns null when the name was never registered, was removed, or expired after 60
        // minutes without access.
        return ALARM_INFO_CACHE.getIfPresent(fileName);
    }

    public void removeAlarmInfoByFileName(String fileName){
        ALARM_INFO_CACHE.invalidate(fileName);
    }

    /**
     * Does nothing; entries leave only through the cache's size and access-time limits or
     * removeAlarmInfoByFileName.
     */
    @Override
    public void cacheUselessClear() {

    }
}
