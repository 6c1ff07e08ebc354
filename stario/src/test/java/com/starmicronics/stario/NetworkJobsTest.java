package com.starmicronics.stario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.starmicronics.stario.Jobs.expectFailure;
import static com.starmicronics.stario.Jobs.printChecked;
import static com.starmicronics.stario.Jobs.read;
import static com.starmicronics.stario.Jobs.write;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import stubs.PrinterStandIn;

/**
 * LAN, Wi-Fi and network search against the printer stand-in: one in this process on loopback,
 * and the Wi-Fi side that run-tests.sh starts in the second namespace.
 */
public class NetworkJobsTest {
	private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
	private final PrinterStandIn printer = new PrinterStandIn();

	@After
	public void stopPrinter() throws Exception {
		printer.close();
	}

	private StarIOPort openLan() throws Exception {
		printer.listenTcp(InetAddress.getLoopbackAddress());
		return StarIOPort.getPort("TCP:" + LOOPBACK, "", 3000);
	}

	@Test
	public void lanPortWritesReadsAndReportsStatus() throws Exception {
		StarIOPort port = openLan();
		assertTrue(port instanceof TCPPort);
		write(port, "line one\nline two\n");
		byte[] buffer = new byte[16];
		assertEquals(0, port.readPort(buffer, 0, buffer.length));
		write(port, "\u001b\u0006\u0001");
		assertEquals(9, read(port, buffer, 9));
		assertEquals(0x23, buffer[0]);
		assertTrue(new String(printer.received()).contains("line one\nline two\n"));

		assertFalse(port.retreiveStatus().offline);
		printer.coverOpen = true;
		printer.paperEmpty = true;
		StarPrinterStatus status = port.retreiveStatus();
		assertTrue(status.coverOpen && status.receiptPaperEmpty);
		StarIOPort.releasePort(port);
		expectFailure(() -> write(port, "after release\n"));
	}

	@Test
	public void lanPortRunsACheckedBlockAndReadsFirmware() throws Exception {
		StarIOPort port = openLan();
		printer.etbCounter = 7;
		assertEquals(1, printChecked(port).etbCounter);

		Map<String, String> firmware = port.getFirmwareInformation();
		assertEquals("StandIn", firmware.get("ModelName"));
		assertEquals("1.0", firmware.get("FirmwareVersion"));
		assertEquals("This model is not supported this method.", expectFailure(port::getDipSwitchInformation));
		StarIOPort.releasePort(port);
	}

	@Test
	public void lanPortWithNoPrinterFails() throws Exception {
		expectFailure(() -> StarIOPort.getPort("TCP:" + LOOPBACK, "", 1000));
	}

	@Test
	public void paperLeftInThePrinterEndsTheBlockWithCodeMinus3() throws Exception {
		StarIOPort port = openLan();
		printer.paperPresent = true;
		PrinterBlockController controller = new PrinterBlockController(new StatusRequester(port));
		controller.setRemoveTimeoutMillis(200);
		try {
			controller.beginCheckedBlock(10000);
			fail("expected StarIOPortException");
		} catch (StarIOPortException e) {
			assertEquals("Paper was not removed.", e.getMessage());
			assertEquals(-3, e.getErrorCode());
		}
		StarIOPort.releasePort(port);
	}

	@Test
	public void firmwareInformationTimesOutWithoutAReply() throws Exception {
		try (ServerSocket silent = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
			StarIOPort port = StarIOPort.getPort("TCP:" + LOOPBACK, "", 1000);
			expectFailure(() -> StarIOPort.readFirmwareInformation(port, new FirmwareInformation(), 300));
			StarIOPort.releasePort(port);
		}
	}

	@Test
	public void wifiPortReadsStatusOverUdpAndRunsACheckedBlock() throws Exception {
		StarIOPort port = StarIOPort.getPort("TCP:" + System.getProperty("printer.address"), "wifi", 3000);
		assertTrue(port instanceof WiFiPort);
		assertFalse(port.retreiveStatus().offline);
		assertFalse(printChecked(port).offline);
		StarIOPort.releasePort(port);
	}

	@Test
	public void wifiPortRefusesACheckedBlockOnAnOfflinePrinter() throws Exception {
		StarIOPort port = StarIOPort.getPort("TCP:" + System.getProperty("printer.offlineAddress"), "WiFi", 3000);
		assertEquals("Failed because printer is offline.", expectFailure(port::beginCheckedBlock));
		StarIOPort.releasePort(port);
	}

	@Test
	public void networkSearchListsEachPrinterOnce() throws Exception {
		printer.answerSearch(InetAddress.getLoopbackAddress());
		List<PortInfo> found = StarIOPort.searchPrinter("TCP:");
		List<String> names = new ArrayList<String>();
		for (PortInfo info : found) {
			names.add(info.getPortName());
			if (info.getPortName().equals("TCP:" + LOOPBACK)) {
				assertEquals("02:00:00:00:00:01", info.getMacAddress());
				assertEquals("StandIn", info.getModelName());
			}
		}
		assertTrue(names.toString(), names.contains("TCP:" + LOOPBACK));
		assertTrue(names.toString(), names.contains("TCP:" + System.getProperty("printer.address")));
		assertEquals(names.size(), new HashSet<String>(names).size());
	}

	@Test
	public void portSearchReportsEachPortNameOnce() {
		final List<PortInfo> reported = new ArrayList<PortInfo>();
		new PortSearch() {
			@Override
			protected void search(PortListener listener) {
				addPortInfo(new PortInfo("TCP:a", "", "", ""), listener);
				addPortInfo(new PortInfo("TCP:a", "", "", ""), listener);
				addPortInfo(new PortInfo("TCP:b", "", "", ""), listener);
			}
		}.searchFor(1000, reported::add);
		assertEquals(2, reported.size());
	}
}
