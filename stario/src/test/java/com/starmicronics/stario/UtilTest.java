/*
 * Unit tests for Util's parsers, run on hand-built byte arrays with no port or printer attached.
 * The status helper fills a StarPrinterStatus the way a port read would, and the bytes helper
 * builds raw replies for the scanners. Each test feeds these inputs straight to one Util method
 * and checks the fields or value it returns. The last test checks that getPort rejects a port name
 * that matches no port kind.
 */
package com.starmicronics.stario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class UtilTest {

	/**
	 * Copies each value into raw as a narrowed byte and sets rawLength to the count. More values
	 * than raw holds would throw ArrayIndexOutOfBoundsException.
	 */
	private static StarPrinterStatus status(int... bytes) {
		StarPrinterStatus status = new StarPrinterStatus();
		for (int i = 0; i < bytes.length; i++) {
			status.raw[i] = (byte) bytes[i];
		}
		status.rawLength = bytes.length;
		return status;
	}

	/**
	 * The cast keeps only the low eight bits, so 0x80 and 0xC0 become negative bytes, as they
	 * arrive from a port.
	 */
	private static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = (byte) values[i];
		}
		return out;
	}

	@Test
	public void starLineStatusReadsFlagsCounterAndPresenterState() {
		// Byte 2 is 0x28, which is cover open 0x20 plus offline 0x08. Byte 7 is 0x6E, with bits 6,
		// 5, 3, 2 and 1 set; in PrinterStandIn.status these hold counter bits 4, 3, 2, 1 and 0,
		// giving 31.
		StarPrinterStatus status = status(0x23, 0x86, 0x28, 0x00, 0x00, 0x08, 0x02, 0x6E, 0x0A);
		Util.BuildParsedStatus(status);
		assertTrue(status.coverOpen);
		assertTrue(status.offline);
		assertTrue(status.receiptPaperEmpty);
		assertTrue(status.presenterPaperPresent);
		assertFalse(status.cutterError);
		assertTrue(status.etbAvailable);
		assertEquals(31, status.etbCounter);
		assertEquals(5, status.presenterState);

		// Header 0x0F means a 7-byte status, which has no byte 7, so no ETB counter is available.
		StarPrinterStatus shortStatus = status(0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00);
		Util.BuildParsedStatus(shortStatus);
		assertFalse(shortStatus.offline);
		assertFalse(shortStatus.etbAvailable);
		assertEquals(0, shortStatus.etbCounter);
	}

	@Test
	public void escposStatusDependsOnTheQueryName() {
		StarPrinterStatus paper = status(0x72, 0, 0);
		Util.BuildParsedESCPOSStatus(paper, "PaperEmpty");
		assertTrue(paper.receiptPaperEmpty && paper.offline);
		assertEquals(1, paper.rawLength);

		StarPrinterStatus cover = status(0x16);
		Util.BuildParsedESCPOSStatus(cover, "CoverOpen");
		assertTrue(cover.coverOpen && cover.offline);

		StarPrinterStatus drawer = status(0x1E);
		Util.BuildParsedESCPOSStatus(drawer, "Online/CashDrawer");
		assertTrue(drawer.offline && drawer.compulsionSwitch);
		assertFalse(drawer.coverOpen);

		// The trailing space matches no query name, so no flag is set even though 0x7E has many
		// bits on.
		StarPrinterStatus other = status(0x7E);
		Util.BuildParsedESCPOSStatus(other, "CoverOpen ");
		assertFalse(other.offline || other.coverOpen);
	}

	@Test
	public void escposEthernetAndWoosimStatusFlags() {
		StarPrinterStatus ethernet = status(0x2C, 0x00, 0x0C);
		Util.BuildParsedESCPOSEthernetStatus(ethernet);
		assertTrue(ethernet.offline && ethernet.compulsionSwitch && ethernet.coverOpen && ethernet.receiptPaperEmpty);
		StarPrinterStatus halfEmpty = status(0x00, 0x00, 0x08);
		Util.BuildParsedESCPOSEthernetStatus(halfEmpty);
		assertFalse(halfEmpty.receiptPaperEmpty || halfEmpty.offline);

		StarPrinterStatus woosim = status(0x06);
		Util.BuildParsedWoosimStatus(woosim);
		assertTrue(woosim.offline && woosim.coverOpen && woosim.receiptBlackMarkDetection);
		assertFalse(woosim.receiptPaperEmpty);
		StarPrinterStatus woosimOnline = status(0x00);
		Util.BuildParsedWoosimStatus(woosimOnline);
		assertFalse(woosimOnline.offline);
	}

	@Test
	public void etbCounterScannersFindOnlyTheirReply() {
		// The 1B 1D 03 reply is found after a leading byte, and its counter byte comes seven bytes
		// after the start of the array.
		assertEquals(1, Util.CheckETBCounterStatus(bytes(0x12, 0x1B, 0x1D, 0x03, 0x00, 0x00, 0x00, 0x01, 0x00)));
		assertEquals(1, Util.CheckETBCounterStatus(bytes(0x00, 0x1B, 0x1D, 0x03, 0x01, 0x00, 0x00, 0x01)));
		assertEquals(0, Util.CheckETBCounterStatus(bytes(0x1B, 0x1D, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00)));
		// An odd byte other than 0x1B while idle ends the scan.
		assertEquals(0, Util.CheckETBCounterStatus(bytes(0x11, 0x1B, 0x1D, 0x03, 0x00, 0x00, 0x00, 0x01)));

		// Returns 1 only when the counter in the reply reads zero.
		assertEquals(1, Util.CheckETBClearCounterStatus(bytes(0x1B, 0x1D, 0x03, 0x00, 0x00, 0x00, 0x00)));
		assertEquals(0, Util.CheckETBClearCounterStatus(bytes(0x1B, 0x1D, 0x03, 0x00, 0x00, 0x00, 0x01)));
	}

	@Test
	public void patternMatchReturnsTheBytesBetweenStartAndEnd() {
		byte[] start = bytes(0x1B, 0x23, 0x2A, 0x2C);
		byte[] end = bytes(0x0A, 0x00);
		assertArrayEquals("AB".getBytes(), Util.doPatternMatch(bytes(0x00, 0x1B, 0x23, 0x2A, 0x2C, 'A', 'B', 0x0A, 0x00), start, end));
		assertArrayEquals(new byte[0], Util.doPatternMatch(bytes(0x1B, 0x23, 0x2A, 0x2C, 0x0A, 0x00), start, end));
		assertNull(Util.doPatternMatch(bytes(0x1B, 0x23, 0x2A, 0x2C, 'A'), start, end));
		assertNull(Util.doPatternMatch(bytes(0x0A, 0x00, 'A', 0x0A), start, end));
	}

	@Test
	public void modelAndVersionAreSplitAtVer() {
		Map<String, String> split = Util.ParsedModelVersion("TSP100Ver1.0".getBytes());
		assertEquals("TSP100", split.get("MODEL_NAME"));
		assertEquals("1.0", split.get("FW_VERSION"));
		Map<String, String> sp700 = Util.ParsedModelVersion("S7J12.3".getBytes());
		assertEquals("SP700", sp700.get("MODEL_NAME"));
		assertEquals("2.3", sp700.get("FW_VERSION"));
		assertEquals("1.3", Util.ParsedModelVersion("S71.3".getBytes()).get("FW_VERSION"));
		Map<String, String> plain = Util.ParsedModelVersion("MODEL".getBytes());
		assertEquals("MODEL", plain.get("MODEL_NAME"));
		assertEquals("", plain.get("FW_VERSION"));

		Map<String, String> fromString = Util.ParsedModelVersion("S7Ver2.0");
		assertEquals("S7", fromString.get(Util.MODEL_NAME));
		assertEquals("2.0", fromString.get(Util.FW_VERSION));
		assertEquals("", Util.ParsedModelVersion("S71.3").get(Util.FW_VERSION));
	}

	@Test
	public void dipSwitchesMapBitNToSwitchNPlusOne() {
		// 0x05 sets bits 0 and 2, which become DIPSW11 and DIPSW13. 0x80 in the second byte
		// becomes DIPSW28. There are eight switches per byte.
		Map<String, Boolean> switches = Util.ParsedDIPSWStatus(bytes(0x05), bytes(0x80));
		assertEquals(16, switches.size());
		assertTrue(switches.get("DIPSW11") && switches.get("DIPSW13") && switches.get("DIPSW28"));
		assertFalse(switches.get("DIPSW12") || switches.get("DIPSW18") || switches.get("DIPSW21"));
	}

	@Test
	public void buttonSecurityTimeoutFollowsTheTopTwoBits() {
		// With base 1000, top bits 00 add 20000, 01 add 10000, 10 add 5000 and 11 add nothing.
		assertEquals(21000, Util.CheckBtnSecurityTimeout(bytes(0x05), 1000));
		assertEquals(11000, Util.CheckBtnSecurityTimeout(bytes(0x45), 1000));
		assertEquals(6000, Util.CheckBtnSecurityTimeout(bytes(0x80), 1000));
		assertEquals(1000, Util.CheckBtnSecurityTimeout(bytes(0xC0), 1000));
	}

	@Test
	public void statusLengthComesFromTheHeaderByte() {
		// 0x23 gives 9, but 0x22, which differs only in bit 0, gives 0.
		assertEquals(7, Util.CalculatedStatusLength((byte) 15));
		assertEquals(9, Util.CalculatedStatusLength((byte) 0x23));
		assertEquals(15, Util.CalculatedStatusLength((byte) 47));
		assertEquals(0, Util.CalculatedStatusLength((byte) 0x22));
	}

	@Test(expected = StarIOPortException.class)
	public void getPortRefusesANameNoPortMatches() throws StarIOPortException {
		StarIOPort.getPort("LPT:1", "", 1000);
	}
}
