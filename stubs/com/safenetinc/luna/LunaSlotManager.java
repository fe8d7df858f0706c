/*
 * Plain stand-in for the SafeNet Luna HSM's com.safenetinc.luna.LunaSlotManager (a device, not rebuilt here).
 * login(slot, password) opens a partition: the stand-in keeps each partition as a PKCS#12 file
 * named by the system property "luna.partition.<slot>", which LunaProvider's "Luna" key store then opens.
 */
package com.safenetinc.luna;

public class LunaSlotManager {

	private static final LunaSlotManager instance = new LunaSlotManager();
	private int loggedInSlot;
	private String password;

	public static LunaSlotManager getInstance() {
		return instance;
	}

	public synchronized void login(int slot, String password) {
		this.loggedInSlot = slot;
		this.password = password;
	}

	public synchronized String getPartitionFile() {
		return System.getProperty("luna.partition." + loggedInSlot);
	}

	public synchronized String getPassword() {
		return password;
	}
}
