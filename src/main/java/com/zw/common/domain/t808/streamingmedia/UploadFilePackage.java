/*
 * Byte range still to be resent, given as offset and length; the encoder writes each of the two as
 * four bytes.
 */
package com.zw.common.domain.t808.streamingmedia;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 需补传的数据段
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UploadFilePackage {
    private long offset;
    private long length;
}
