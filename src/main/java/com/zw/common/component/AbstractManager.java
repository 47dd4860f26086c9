/*
 * Base type whose subclasses must supply a hook that clears caches they no longer need.
 */
package com.zw.common.component;

public abstract class AbstractManager {

    /**
     * 清理无用缓存
     */
    public abstract void cacheUselessClear();
}
