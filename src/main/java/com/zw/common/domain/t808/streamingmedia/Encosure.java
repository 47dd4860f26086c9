/*
 * One attachment entry from an alarm notice: its file name and its size.
 */
package com.zw.common.domain.t808.streamingmedia;

import lombok.Data;

@Data
public class Encosure {
    private String fileName;
    private Long fileSize;
}
