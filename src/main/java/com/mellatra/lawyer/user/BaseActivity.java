package com.mellatra.lawyer.user;

/**
 * Adds nothing; lets classes in this package extend BaseActivity by its short name.
 */
public class BaseActivity extends com.mellatra.lawyer.BaseActivity {

}
