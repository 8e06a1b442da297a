/*
 * Plain string names for three listener kinds: JMS, publish/subscribe and SFTP.
 */
package com.norlavik.foundation.consts;

public class ListenerTypeConstants {
    public static final String JMS = "JMS";
    public static final String PUB_SUB = "PUB_SUB";

    public static final String SFTP = "SFTP";
}
