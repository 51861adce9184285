package com.dalberix.dfu;

public class DFUConstant {
	/**
	 * A key for preferences to set number of data packets that are sent without waiting for an Ack.
	 */
	public static final String SETTINGS_NUMBER_OF_PACKETS = "settings_number_of_packets";
	/**
	 * Preference key for whether packet receipt notifications are enabled.
	 */
	public static final String SETTINGS_PACKET_RECEIPT_NOTIFICATION_ENABLED = "settings_packet_receipt_notification_enabled";
	
	/**
	 * Default of 10 data packets sent between acknowledgements.
	 */
	public static final int SETTINGS_NUMBER_OF_PACKETS_DEFAULT = 10;
}
