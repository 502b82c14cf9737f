package com.mellatra.core.activity;

/**
 * 同 BaseActivity，基于 FragmentActivity
 */
public abstract class BaseFragmentActivity extends BaseActivity {
}
