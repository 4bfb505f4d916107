package com.brimerex.installs.models.formModel;

/**
 * Gson model of a question statement; the app only declares it.
 */
public class Statements {
}
