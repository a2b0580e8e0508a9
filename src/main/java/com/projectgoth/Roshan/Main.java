package com.projectgoth.Roshan;

/**
 * Holds the client's connection mode, which GatewayConnection reads to choose between HTTP and TCP.
 */
public class Main
{
    public static final int httpMode = 0;
    public static final int tcpMode = 1;
    public static int connectionMode = httpMode;
}
