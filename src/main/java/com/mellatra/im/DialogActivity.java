package com.mellatra.im;

import com.mellatra.lawyer.ChatDialogActivity;

/**
 * Chat with one user or group, opened from pushes, the message pop-up and EntryUtils.chat: the
 * same screen as ChatDialogActivity.
 */
public class DialogActivity extends ChatDialogActivity {
}
