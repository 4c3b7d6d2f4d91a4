/*
 * Holds packet size bounds: a 1 MiB minimum and an 8 MiB maximum.
 */
package com.norvivel.mdm.android.client.base.web;

class HTTP
{          
    public static final int MINIMUM_PACKET_SIZE = 1024*1024;
    public static final int MAXIMUM_PACKET_SIZE = 1024*1024*8;
}
