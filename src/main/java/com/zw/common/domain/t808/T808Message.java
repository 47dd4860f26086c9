/*
 * Generic pairing of an 808 header with its typed body, used both for decoded and for outgoing
 * messages.
 */
package com.zw.common.domain.t808;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class T808Message<T> {
    private T808MsgHead msgHead;
    private T msgBody;
}
