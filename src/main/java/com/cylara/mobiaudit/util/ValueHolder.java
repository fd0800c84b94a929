/*
 * Mutable box with one public String field that callers set and read.
 */
package com.cylara.mobiaudit.util;

public class ValueHolder {
    public String value;
}
