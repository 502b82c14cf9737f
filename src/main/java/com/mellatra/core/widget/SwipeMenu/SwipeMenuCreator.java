/*
 * Contract for a callback that fills a given swipe menu with its items.
 */
package com.mellatra.core.widget.SwipeMenu;

/**
 * 说明：侧滑菜单生成器
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
