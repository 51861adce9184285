/*
 * UUID strings for GATT lookups: a custom service with RX and TX characteristics that differ only
 * in the first group's last digit, plus a device-information service and six characteristic UUIDs.
 * They are plain text in mixed letter case, so comparing them with UUID objects needs a parse such
 * as UUID.fromString.
 */
package com.dalberix.ble;

public class BleConstants
{
	public static final String RX_SERVICE_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
	public static final String TX_CHAR_UUID = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";
    public static final String RX_CHAR_UUID = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    
    public static final String DEVINFO_SERVICEUUID ="0000180a-0000-1000-8000-00805f9b34fb";

    public static final String DI_UUID_BUILDDATE ="00002a28-0000-1000-8000-00805f9b34fb";
    public static final String DI_UUID_DNAME ="00002a24-0000-1000-8000-00805f9b34fb";
    public static final String DI_UUID_VENDOR ="00002a29-0000-1000-8000-00805f9b34fb";
    public static final String DI_UUID_SNS ="00002a25-0000-1000-8000-00805f9b34fb";
    public static final String DI_UUID_FW ="00002a26-0000-1000-8000-00805f9b34fb";
    public static final String DI_UUID_HW ="00002a27-0000-1000-8000-00805f9b34fb";
   }
