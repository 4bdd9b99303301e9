/*
 * Holds one log string as its content field.
 */
package com.draberen.iot.crashreport.data;

public class ContentData {

    String content;

    public ContentData(String log) {
        content = log;
    }
}
