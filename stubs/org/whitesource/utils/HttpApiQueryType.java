/*
 * Stand-in for the scanner library's HTTP request types (outside code that can't be had here).
 */
package org.whitesource.utils;

public enum HttpApiQueryType {
    POST
}
