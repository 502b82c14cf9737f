/*
 * A plain holder of four int edge values.
 */
package com.mellatra.adapter;

class Border {
    public int top;
    public int left;
    public int right;
    public int bottom;
}
