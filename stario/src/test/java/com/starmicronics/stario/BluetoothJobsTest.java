package com.starmicronics.stario;

import static com.starmicronics.stario.Jobs.expectFailure;
import static com.starmicronics.stario.Jobs.printChecked;
import static com.starmicronics.stario.Jobs.read;
import static com.starmicronics.stario.Jobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.PrinterStandIn;
import stubs.StandInBluetoothDevice;

/**
 * Bluetooth port jobs against two bonded devices whose sockets the printer stand-ins serve.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothDevice.class)
public class BluetoothJobsTest {
	private final PrinterStandIn printer = new PrinterStandIn();
	private final PrinterStandIn otherPrinter = new PrinterStandIn();
	private ShadowBluetoothAdapter adapter;

	@Before
	public void bondTwoPrinters() {
		adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setState(BluetoothAdapter.STATE_ON);
		adapter.setEnabled(true);
		BluetoothDevice first = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
		shadowOf(first).setName("Printer1");
		BluetoothDevice second = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
		shadowOf(second).setName("Printer2");
		adapter.setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(first, second)));
		StandInBluetoothDevice.attach(first, printer);
		StandInBluetoothDevice.attach(second, otherPrinter);
	}

	@Test
	public void portsOpenByNameAddressOrFirstPairedAndCarryBytes() throws Exception {
		StarIOPort byName = StarIOPort.getPort("BT:Printer2", "", 3000);
		assertFalse(StandInBluetoothDevice.lastSocketSecure);
		write(byName, "by name\n");
		StarIOPort.releasePort(byName);
		assertFalse(StandInBluetoothDevice.lastSocket.isConnected());
		assertTrue(new String(otherPrinter.received()).contains("by name\n"));

		StarIOPort byAddress = StarIOPort.getPort("BT:00:11:22:33:44:01", "PORTABLE", 3000);
		assertTrue(StandInBluetoothDevice.lastSocketSecure);
		write(byAddress, "by address\n");
		write(byAddress, "\u001b\u0006\u0001");
		assertEquals(9, read(byAddress, new byte[16], 9));
		StarIOPort.releasePort(byAddress);
		assertTrue(new String(printer.received()).contains("by address\n"));

		String firstPaired = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next().getName();
		StarIOPort first = StarIOPort.getPort("BT:", "", 3000);
		write(first, "first paired\n");
		StarIOPort.releasePort(first);
		PrinterStandIn expected = firstPaired.equals("Printer1") ? printer : otherPrinter;
		assertTrue(new String(expected.received()).contains("first paired\n"));
	}

	@Test
	public void statusInStarLineAndEscPos() throws Exception {
		StarIOPort starLine = StarIOPort.getPort("BT:Printer1", "", 3000);
		assertFalse(starLine.retreiveStatus().offline);
		printer.coverOpen = true;
		assertTrue(starLine.retreiveStatus().coverOpen);
		StarIOPort.releasePort(starLine);

		StarIOPort escpos = StarIOPort.getPort("BT:Printer1", "escpos", 3000);
		StarPrinterStatus status = escpos.retreiveStatus();
		assertTrue(status.coverOpen);
		assertFalse(status.receiptPaperEmpty);
		printer.coverOpen = false;
		printer.paperEmpty = true;
		status = escpos.retreiveStatus();
		assertFalse(status.coverOpen);
		assertTrue(status.receiptPaperEmpty);
		StarIOPort.releasePort(escpos);
	}

	@Test
	public void checkedBlocksInStarLineAndEscPos() throws Exception {
		for (String settings : new String[] { "", "ESCPOS" }) {
			printer.etbCounter = 5;
			StarIOPort port = StarIOPort.getPort("BT:Printer1", settings, 3000);
			printChecked(port);
			assertEquals(settings, settings.isEmpty() ? 2 : 1, printer.etbCounter);
			StarIOPort.releasePort(port);
		}
	}

	@Test
	public void firmwareAndDipSwitches() throws Exception {
		StarIOPort port = StarIOPort.getPort("BT:Printer1", "", 3000);
		Map<String, String> firmware = port.getFirmwareInformation();
		assertEquals("StandIn", firmware.get("ModelName"));
		assertEquals("1.0", firmware.get("FirmwareVersion"));
		assertEquals("This model is not supported this method.", expectFailure(port::getDipSwitchInformation));

		printer.modelName = "";
		printer.firmwareVersion = "2.0";
		printer.dipSwitch1 = 0x05;
		printer.dipSwitch2 = 0x80;
		Map<String, Boolean> switches = port.getDipSwitchInformation();
		assertTrue(switches.get("DIPSW11") && switches.get("DIPSW13") && switches.get("DIPSW28"));
		assertFalse(switches.get("DIPSW12") || switches.get("DIPSW21"));
		StarIOPort.releasePort(port);
	}

	@Test
	public void searchListsBondedDevicesUnlessTheAdapterIsOff() throws Exception {
		List<PortInfo> found = StarIOPort.searchPrinter("BT:");
		assertEquals(2, found.size());
		for (PortInfo info : found) {
			assertEquals(info.getPortName().equals("BT:Printer1") ? "00:11:22:33:44:01" : "00:11:22:33:44:02", info.getMacAddress());
		}
		adapter.setEnabled(false);
		assertTrue(StarIOPort.searchPrinter("BT:").isEmpty());
	}

	@Test
	public void harmlessMistakesFailWithTheirMessage() throws Exception {
		assertEquals("Cannot find printer", expectFailure(() -> StarIOPort.getPort("BT:Nobody", "", 3000)));
		adapter.setState(BluetoothAdapter.STATE_OFF);
		assertEquals("bluetooth adapter is off", expectFailure(() -> StarIOPort.getPort("BT:Printer1", "", 3000)));
	}

	@Test
	public void interruptOpenEndsAConnectThatWaits() throws Exception {
		StandInBluetoothDevice.holdNextConnect = true;
		final AtomicReference<Exception> failure = new AtomicReference<Exception>();
		Thread opening = new Thread(() -> {
			try {
				StarIOPort.getPort("BT:Printer1", "", 3000);
			} catch (Exception e) {
				failure.set(e);
			}
		});
		opening.start();
		for (long end = System.currentTimeMillis() + 5000; opening.isAlive() && System.currentTimeMillis() < end; Thread.sleep(50)) {
			BluetoothPort.InterruptOpen();
		}
		assertFalse(opening.isAlive());
		assertTrue(failure.get() instanceof StarIOPortException);
	}
}
