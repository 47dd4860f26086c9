/*
 * Body of the platform general reply, which echoes the answered message's serial number and ID and
 * adds a one-byte result.
 */
package com.zw.common.domain.t808.body;

import com.zw.common.domain.t808.T808MsgBody;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 平台通用应答 0x8001
 */
@Data
@AllArgsConstructor
public class PlatformGeAck implements T808MsgBody {
    private Integer answerSN;
    private Integer answerID;
    private Integer result;
}
