/*
 * Maps full GATT UUID strings to display names through a static table that is filled once when the
 * class loads, and exposes three UUID strings as fields; lookup returns the stored name or the
 * caller's fallback.
 */
package com.dsi.ant.antplus.pluginsampler;

import java.util.HashMap;

public class GattUuids {

	private static HashMap<String, String> names = new HashMap<String, String>();
	
	// Characteristic and descriptor UUIDs
	public static String heartRateMeasureUuid = "00002a37-0000-1000-8000-00805f9b34fb";
	public static String cscMeasureUuid = "00002a5b-0000-1000-8000-00805f9b34fb";
	
	public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
	
	// Fill the hash map with known UUIDs
	static {
		names.put("0000180d-0000-1000-8000-00805f9b34fb", "HR_Service");
		names.put("00001816-0000-1000-8000-00805f9b34fb", "CS_Service");
		names.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
		
		// The map keeps the values these fields held at class load, so reassigning them later does
		// not change lookups.
		names.put(heartRateMeasureUuid, "HR_Measurement");
		names.put(cscMeasureUuid, "CS_Measurement");
		names.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
	}

	
	/**
	 * The match is exact and case-sensitive, so an uppercase or short-form UUID, or null, yields
	 * defaultName.
	 */
	public static String lookup(String uuid, String defaultName) {
		String name = names.get(uuid);
		return name != null ? name : defaultName;
	}
	
}
