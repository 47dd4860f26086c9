/*
 * In-memory store of SubPackageMediaData keyed by file name; an entry expires 60 minutes after its
 * last read or write, so entries from stalled transfers disappear without remove.
 */
package com.zw.handle;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.zw.domain.SubPackageMediaData;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 按文件名暂存已收到的文件数据
 */
@Component
public class SubMediaManager {

    private final Cache<String, SubPackageMediaData> mediaData = Caffeine.newBuilder().expireAfterAccess(60, TimeUnit.MINUTES).build();

    /**
     * Returns null when nothing is stored under the name or the entry has expired.
     */
    public SubPackageMediaData getData(String fileName) {
        return mediaData.getIfPresent(fileName);
    }

    public void put(String fileName, SubPackageMediaData data) {
        mediaData.put(fileName, data);
    }

    public void remove(String fileName) {
        mediaData.invalidate(fileName);
    }
}
