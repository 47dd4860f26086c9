/*
 * Plain 808 header fields; packageSum and packageNO stay null for unsplit messages, and deviceType
 * records the receiving port's protocol type.
 */
package com.zw.common.domain.t808;

import lombok.Data;

@Data
public class T808MsgHead {
    private Integer msgID;
    private Integer bodySize;
    private String mobile;
    private Integer msgSN;
    /**
     * 2019版协议版本号，2013版为空
     */
    private Integer version;
    private Integer packageSum;
    private Integer packageNO;
    private String deviceType;
}
