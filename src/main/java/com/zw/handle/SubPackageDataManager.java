/*
 * Reassembles split 808 bodies: add files each part under mobile and message ID and returns the
 * joined body once every slot is filled.
 */
package com.zw.handle;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.zw.common.domain.t808.T808MsgHead;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 分包消息暂存，按手机号与消息ID收齐后合并消息体
 */
@Component
public class SubPackageDataManager {

    /**
     * A set expires 10 minutes after its first part, because later parts fill the array in place
     * without rewriting the entry.
     */
    private final Cache<String, byte[][]> packages = Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();

    /**
     * @return 收齐后的完整消息体，未收齐时为空
     */
    public synchronized ByteBuf add(T808MsgHead head, byte[] part) {
        // Key example: mobile 012345678901 with msgID 0x1210 gives 012345678901_4624.
        String key = head.getMobile() + "_" + head.getMsgID();
        // The array size comes from the first part's packageSum, slots are indexed by packageNO
        // minus one so numbering starts at 1, and a repeated number overwrites its slot.
        byte[][] parts = packages.get(key, k -> new byte[head.getPackageSum()][]);
        parts[head.getPackageNO() - 1] = part;
        if (Arrays.asList(parts).contains(null)) {
            return null;
        }
        // The entry is removed before joining, so a later part with the same key starts a new set.
        packages.invalidate(key);
        return Unpooled.wrappedBuffer(parts);
    }
}
