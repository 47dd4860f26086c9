/*
 * Logging helper for connections that are closed after an error.
 */
package com.zw.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConstantUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ConstantUtil.class);

    private ConstantUtil() {
    }

    public static void linkErrorColse(String name, String channel, Throwable cause) {
        // The throwable is passed after both placeholder values, so SLF4J logs its stack trace.
        LOG.error("{}连接异常关闭:{}", name, channel, cause);
    }
}
