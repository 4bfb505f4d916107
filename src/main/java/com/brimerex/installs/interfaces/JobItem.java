/*
 * Lets a mixed collection tell section entries from ordinary job entries.
 */
package com.brimerex.installs.interfaces;

public interface JobItem {
    public boolean isSection();
}
