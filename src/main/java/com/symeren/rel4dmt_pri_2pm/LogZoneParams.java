/*
 * Plain holder pairing an on/off flag with a tag string.
 */
package com.symeren.rel4dmt_pri_2pm;

class LogZoneParams {
    boolean log_enterance;
    String log_tag;
}
