/*
 * Device protocol kinds; each type string forms a port property key and is set as deviceType on
 * decoded headers.
 */
package com.zw.common.utils;

/**
 * 终端协议类型，每种类型一个终端监听端口
 */
public enum JttProtocolTypeEnum {
    JTT_808("jtt808"),
    BEI_JIN_2019("beijing2019");

    private final String type;

    JttProtocolTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
