package com.fourthpass.billing.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the billing SDK's trial by launches, a billing service no registry serves. It
 * answers unpaid: every checked launch is counted in a record store of its own, and the trial has
 * expired once the count has reached LAUNCHES. Nothing lifts it; a count that cannot be read
 * counts as expired.
 */
public class TrialOnLaunches {

	private static final int LAUNCHES = 10;
	private static final String STORE = "TrialOnLaunches";

	public static boolean expirationOnLaunches(MIDlet midlet) {
		try {
			return readCount() >= LAUNCHES;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Counts one launch.
	 */
	public static void setIsCheckedExpiration() {
		try {
			final int count = readCount() + 1;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(count);
			final byte[] record = bytes.toByteArray();
			final RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(record, 0, record.length);
				} else {
					store.setRecord(1, record, 0, record.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int readCount() throws Exception {
		final RecordStore store = RecordStore.openRecordStore(STORE, true);
		try {
			if (store.getNumRecords() == 0) {
				return 0;
			}
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
		} finally {
			store.closeRecordStore();
		}
	}
}
