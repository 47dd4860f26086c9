/*
 * Spring component that declares no fields or methods.
 */
package com.zw.common.utils;

import org.springframework.stereotype.Component;

@Component
public class MsgUtil {
}
