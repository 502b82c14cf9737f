package com.mellatra.core.widget.SwipeMenu;

/**
 * 列表项的侧滑菜单，由 SwipeMenuCreator.create 填充
 */
public class SwipeMenu {
}
