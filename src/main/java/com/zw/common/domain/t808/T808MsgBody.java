package com.zw.common.domain.t808;

/**
 * 808消息体
 */
public interface T808MsgBody {
}
