/*
 * Stand-in for the scanner library's proxy settings (outside code that can't be had here).
 */
package org.whitesource.utils;

public class WssProxy {

    final String host;
    final String port;
    final String user;
    final String password;

    public WssProxy(String host, String port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }
}
