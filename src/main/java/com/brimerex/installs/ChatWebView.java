package com.brimerex.installs;

import android.support.v4.app.Fragment;

/**
 * The chat tab's screen; the tab shows a blank fragment for now, so this is only a type.
 */
public class ChatWebView extends Fragment {
}
