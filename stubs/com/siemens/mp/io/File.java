/*
 * Stand-in for the Siemens phone's file API (com.siemens.mp.io.File): each named file is kept in
 * a MIDP record store of that name, as the one record of that store.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class File {

	private final Hashtable<Integer, RecordStore> stores = new Hashtable<Integer, RecordStore>();
	private final Hashtable<Integer, Integer> positions = new Hashtable<Integer, Integer>();
	private int nextDescriptor = 0;

	/** Opens the named file, making it empty if it is missing, and returns its descriptor. */
	public int open(String fileName) throws IOException {
		try {
			RecordStore store = RecordStore.openRecordStore(fileName, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(new byte[0], 0, 0);
			}
			int fd = nextDescriptor++;
			stores.put(fd, store);
			positions.put(fd, 0);
			return fd;
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}

	public int length(int fd) throws IOException {
		return content(fd).length;
	}

	/** Reads up to length bytes from the file's position and returns how many were read. */
	public int read(int fd, byte[] buffer, int offset, int length) throws IOException {
		byte[] data = content(fd);
		int position = positions.get(fd);
		int count = Math.max(0, Math.min(length, data.length - position));
		System.arraycopy(data, position, buffer, offset, count);
		positions.put(fd, position + count);
		return count;
	}

	/** Writes length bytes at the file's position, growing the file as needed. */
	public int write(int fd, byte[] buffer, int offset, int length) throws IOException {
		byte[] data = content(fd);
		int position = positions.get(fd);
		byte[] written = new byte[Math.max(data.length, position + length)];
		System.arraycopy(data, 0, written, 0, data.length);
		System.arraycopy(buffer, offset, written, position, length);
		try {
			store(fd).setRecord(1, written, 0, written.length);
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
		positions.put(fd, position + length);
		return length;
	}

	public int close(int fd) throws IOException {
		try {
			store(fd).closeRecordStore();
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
		stores.remove(fd);
		positions.remove(fd);
		return 0;
	}

	private RecordStore store(int fd) throws IOException {
		RecordStore store = stores.get(fd);
		if (store == null) {
			throw new IOException("File " + fd + " is not open");
		}
		return store;
	}

	private byte[] content(int fd) throws IOException {
		try {
			byte[] data = store(fd).getRecord(1);
			return data == null ? new byte[0] : data;
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}
}
