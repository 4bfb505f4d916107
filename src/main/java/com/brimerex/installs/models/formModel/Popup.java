package com.brimerex.installs.models.formModel;

/**
 * Gson model of a form popup; the app only declares it.
 */
public class Popup {
}
