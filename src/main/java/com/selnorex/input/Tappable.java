package com.selnorex.input;

/**
 *
 * <p>触屏控制标记接口</p>
 */
public interface Tappable {
}
