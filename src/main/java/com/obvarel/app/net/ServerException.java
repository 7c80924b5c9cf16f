/*
 * Failure type for unreadable or failed server replies; getCode always returns "0".
 */
package com.obvarel.app.net;

public class ServerException extends Exception {

    public String getCode() {
        return "0";
    }
}
