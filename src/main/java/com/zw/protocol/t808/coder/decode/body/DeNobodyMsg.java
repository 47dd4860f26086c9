package com.zw.protocol.t808.coder.decode.body;

import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;

/**
 * 无消息体或不解析的消息
 */
public class DeNobodyMsg extends AbstractDeCodeBody {
}
