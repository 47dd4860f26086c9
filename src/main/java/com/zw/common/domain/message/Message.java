/*
 * Envelope exchanged with web clients: a numeric message ID plus an arbitrary data payload.
 */
package com.zw.common.domain.message;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * WEB连接上的消息，每行一个JSON对象
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Message {
    private Integer msgID;
    private Object data;
}
