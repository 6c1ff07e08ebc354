package com.starmicronics.stario;

import static org.junit.Assert.fail;

/**
 * What the job tests share: a failing call's message, writing text, waiting for a reply, and a
 * receipt line printed inside a checked block.
 */
final class Jobs {
	interface Job {
		void run() throws Exception;
	}

	static String expectFailure(Job job) throws Exception {
		try {
			job.run();
		} catch (StarIOPortException e) {
			return e.getMessage();
		}
		fail("expected StarIOPortException");
		return null;
	}

	static void write(StarIOPort port, String text) throws StarIOPortException {
		byte[] bytes = text.getBytes();
		port.writePort(bytes, 0, bytes.length);
	}

	// Reads for up to 3 s until count bytes have arrived; returns how many did.
	static int read(StarIOPort port, byte[] buffer, int count) throws Exception {
		int length = 0;
		for (long end = System.currentTimeMillis() + 3000; length < count && System.currentTimeMillis() < end; Thread.sleep(10)) {
			length += port.readPort(buffer, length, buffer.length - length);
		}
		return length;
	}

	static StarPrinterStatus printChecked(StarIOPort port) throws StarIOPortException {
		port.beginCheckedBlock();
		write(port, "receipt\n");
		return port.endCheckedBlock();
	}
}
