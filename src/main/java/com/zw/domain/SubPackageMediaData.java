/*
 * Buffers the chunks of one file that arrives in pieces, each StreamMessage carrying an offset and
 * a byte payload, against an expected total size. Chunks are appended in arrival order.
 * getMissingPacks sorts them by offset and reports uncovered ranges as offset/length pairs.
 * getData copies every payload into one array at its own offset.
 */
package com.zw.domain;

import com.zw.common.domain.t808.streamingmedia.StreamMessage;
import com.zw.common.domain.t808.streamingmedia.UploadFilePackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * @description 分包多媒体暂存数据
 */
public class SubPackageMediaData {

    /**
     * Chunks in arrival order until getMissingPacks sorts this list in place, so any later getData
     * call walks them by offset.
     */
    private final List<StreamMessage> packs;

    /**
     * Expected total byte count; it ends the last reported gap and caps the array built by
     * getData.
     */
    private final Long fileSize;

    public SubPackageMediaData(Long fileSize){
        this.fileSize = fileSize;
        this.packs = new LinkedList<>();
    }

    public boolean add(StreamMessage pack){
        return this.packs.add(pack);
    }

    /**
     * Trace with fileSize 100 and packs (0,40) and (60,40): the first pack moves offset to 40;
     * pack 60 is past 40, so gap (40,20) is added and offset set to 60; the same pack is then
     * consumed, making offset 100, which equals fileSize, so the result is [(40,20)].
     */
    public List<UploadFilePackage> getMissingPacks(){
        if (packs.isEmpty()){
            return Collections.emptyList();
        }
        List<UploadFilePackage> list = new ArrayList<>();
        //根据偏移排序
        this.packs.sort(Comparator.comparing(StreamMessage::getOffset));
        long offset = 0L;
        ListIterator<StreamMessage> iterator = packs.listIterator();
        StreamMessage pack = iterator.next();
        while (true) {
            if (offset < pack.getOffset()) {
                list.add(new UploadFilePackage(offset, pack.getOffset() - offset));
                offset = pack.getOffset();
                // The iterator is not advanced, so the same pack is examined again now that offset
                // has reached its start.
                continue;
            }
            // Math.max keeps offset from moving backward when a pack lies inside bytes already
            // covered by an earlier, longer pack.
            offset = Math.max(offset, pack.getOffset() + pack.getStreamLength());
            if (!iterator.hasNext()) {
                // An exact match means the tail is complete; otherwise the range from offset up to
                // fileSize is reported as missing.
                if (offset == fileSize) {
                    break;
                }
                list.add(new UploadFilePackage(offset, fileSize - offset));
                break;
            }
            pack = iterator.next();
        }
        return list;
    }

    /**
     * The array is the smallest of fileSize, the summed payload lengths and Integer.MAX_VALUE;
     * each payload is clipped at the array end, and the loop stops at the first payload starting
     * at or past that end.
     */
    public byte[] getData(){
        long receivedLength = 0L;
        for (StreamMessage msg : packs) {
            if (msg != null && msg.getStreaming() != null) {
                receivedLength += msg.getStreaming().length;
            }
        }
        long size = Math.min(fileSize, Math.min(receivedLength, Integer.MAX_VALUE));
        byte[] allByte = new byte[(int) Math.max(0L, size)];
        for (StreamMessage msg : packs) {
            if (msg != null && msg.getStreaming()!=null){
                int offset = msg.getOffset().intValue();
                int length = Math.min(msg.getStreaming().length, allByte.length - offset);
                if (length <= 0) {
                    break;
                }
                System.arraycopy(msg.getStreaming(), 0 , allByte , offset, length);
            }
        }
        return allByte;
    }
}
