/*
 * Holds a packet type, UID and Data payload, all as strings.
 */
package com.dorsavan.relation.serialization;

public class Packet {

    public String packetType;
    public String UID;
    public String Data;
}
