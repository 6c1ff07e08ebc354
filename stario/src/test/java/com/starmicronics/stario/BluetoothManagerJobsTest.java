/*
 * Exercises StandardBluetoothManager and ConnectBlueBluetoothManager over a bonded Bluetooth
 * device whose socket a PrinterStandIn serves, checking what each writes into the printer and what
 * it reads back. Tests follow open, loadSetting or setters, apply and close, and a second open
 * must give a fresh socket. The Standard manager's settings land in moduleSettings keyed by
 * selector number, the ConnectBlue manager's in atSettings keyed by command name, and failures are
 * checked by exact message through Jobs.expectFailure.
 */
package com.starmicronics.stario;

import static com.starmicronics.stario.Jobs.expectFailure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSecurity;
import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSettingCapability;
import com.starmicronics.stario.StarBluetoothManager.StarDeviceType;

import stubs.PrinterStandIn;
import stubs.StandInBluetoothDevice;

/**
 * Both Bluetooth setting managers against the stand-in's Bluetooth module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothDevice.class)
public class BluetoothManagerJobsTest {
	/**
	 * Both managers are built for desktop printers, since the ConnectBlue manager refuses the
	 * portable type.
	 */
	private static final StarDeviceType DESKTOP = StarDeviceType.StarDeviceTypeDesktopPrinter;
	/**
	 * JUnit builds a new test instance per test, so settings written in one test never reach
	 * another.
	 */
	private final PrinterStandIn printer = new PrinterStandIn();

	/**
	 * Runs before each test: turns the shadowed adapter on, bonds one device named Printer1 and
	 * routes its sockets to printer, so "BT:Printer1" reaches this printer.
	 */
	@Before
	public void bondThePrinter() {
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setState(BluetoothAdapter.STATE_ON);
		adapter.setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
		shadowOf(device).setName("Printer1");
		adapter.setBondedDevices(Collections.singleton(device));
		StandInBluetoothDevice.attach(device, printer);
	}

	/**
	 * Reads back, as text, what the last apply stored under selector.
	 */
	private static String setting(PrinterStandIn printer, int selector) {
		return new String(printer.moduleSettings.get(selector));
	}

	@Test
	public void standardManagerLoadsAppliesAndReloads() throws Exception {
		// The load below runs with no entry under selector 0x3a.
		printer.moduleSettings.remove(0x3a);
		StandardBluetoothManager manager = new StandardBluetoothManager("BT:Printer1", "", 10000, DESKTOP);
		manager.open();
		manager.loadSetting();
		assertEquals("StandIn", manager.getBluetoothDeviceName());
		assertEquals("StandIn-iOS", manager.getiOSPortName());
		assertFalse(manager.getAutoConnect());
		// The Standard manager reports DISABLE here, while the ConnectBlue manager loads SSP from
		// the same printer.
		assertEquals(StarBluetoothSecurity.DISABLE, manager.getSecurityType());
		assertTrue(manager.getDiscoveryPermission());
		assertEquals(StarBluetoothSettingCapability.SUPPORT, manager.getPinCodeCapability());
		assertEquals(StarBluetoothSettingCapability.NOSUPPORT, manager.getBluetoothDiagnosticModeCapability());

		manager.setBluetoothDeviceName("Counter-2");
		manager.setiOSPortName("Counter-2-iOS");
		manager.setAutoConnect(true);
		manager.setSecurityType(StarBluetoothSecurity.PINCODE);
		manager.setPinCode("5678");
		manager.setDiscoveryPermission(false);
		// apply sends all six changes together; flashWrites of 1 means the printer counted one
		// write for the whole apply.
		manager.apply();
		assertEquals("Counter-2", setting(printer, 0x32));
		assertEquals("Counter-2-iOS", setting(printer, 0x34));
		// As checked here, auto-connect true is stored as "0", PINCODE as "3" and discovery
		// permission false as "1".
		assertEquals("0", setting(printer, 0x35));
		assertEquals("3", setting(printer, 0x33));
		assertEquals("5678", setting(printer, 0x31));
		assertEquals("1", setting(printer, 0x39));
		assertEquals(1, printer.flashWrites);

		// Taking the socket before close and comparing after open shows that open makes a new
		// connection instead of reusing the old one.
		BluetoothSocket firstSocket = StandInBluetoothDevice.lastSocket;
		manager.close();
		manager.open();
		assertNotSame(firstSocket, StandInBluetoothDevice.lastSocket);
		// The reload over the new connection must return the applied values, so they outlived the
		// first connection.
		manager.loadSetting();
		assertEquals("Counter-2", manager.getBluetoothDeviceName());
		assertTrue(manager.getAutoConnect());
		assertEquals(StarBluetoothSecurity.PINCODE, manager.getSecurityType());
		assertFalse(manager.getDiscoveryPermission());
		manager.close();
	}

	@Test
	public void connectBlueManagerLoadsAppliesAndReloads() throws Exception {
		ConnectBlueBluetoothManager manager = new ConnectBlueBluetoothManager("BT:Printer1", "", 10000, DESKTOP);
		manager.open();
		manager.loadSetting();
		assertEquals("StandIn", manager.getBluetoothDeviceName());
		assertEquals("StandIn-iOS", manager.getiOSPortName());
		assertFalse(manager.getAutoConnect());
		assertEquals(StarBluetoothSecurity.SSP, manager.getSecurityType());
		assertTrue(manager.getPairingPermission());
		assertEquals(StarBluetoothSettingCapability.SUPPORT, manager.getBluetoothDeviceNameCapability());

		manager.setBluetoothDeviceName("Counter-2");
		manager.setiOSPortName("Counter-2-iOS");
		manager.setSecurityType(StarBluetoothSecurity.DISABLE);
		manager.setAutoConnect(true);
		manager.setPairingPermission(false);
		manager.setPinCode("5678");
		manager.setDiscoveryPermission(false);
		manager.apply();
		// Name and PIN are stored in double quotes, and discovery permission false is stored as
		// "1".
		assertEquals("\"Counter-2\"", printer.atSettings.get("AGLN"));
		assertEquals("\"5678\"", printer.atSettings.get("AGFP"));
		assertEquals("1", printer.atSettings.get("AGDM"));
		assertEquals(StarBluetoothSettingCapability.NOSUPPORT, manager.getBluetoothDiagnosticModeCapability());

		// Here lastSocket is read after close; it still names the closed socket, so the comparison
		// after open works as in the Standard test.
		manager.close();
		BluetoothSocket firstSocket = StandInBluetoothDevice.lastSocket;
		manager.open();
		assertNotSame(firstSocket, StandInBluetoothDevice.lastSocket);
		manager.loadSetting();
		assertEquals("Counter-2", manager.getBluetoothDeviceName());
		assertEquals("Counter-2-iOS", manager.getiOSPortName());
		assertTrue(manager.getAutoConnect());
		assertEquals(StarBluetoothSecurity.DISABLE, manager.getSecurityType());
		assertFalse(manager.getPairingPermission());
		manager.close();
	}

	@Test
	public void bothManagersRefuseHarmlessMistakes() throws Exception {
		// Neither manager is opened yet, so the setter checks run without a connection and apply
		// fails with its not-open message.
		IStarBluetoothManager[] managers = { new StandardBluetoothManager("BT:Printer1", "", 10000, DESKTOP),
				new ConnectBlueBluetoothManager("BT:Printer1", "", 10000, DESKTOP) };
		for (IStarBluetoothManager manager : managers) {
			// A 17-character name, a 3-character PIN and a PIN holding '#' are each refused by the
			// setter itself, before any apply.
			assertEquals("Invalid bluetooth device name length. length = 17",
					expectFailure(() -> manager.setBluetoothDeviceName("ABCDEFGHIJKLMNOPQ")));
			assertEquals("Invalid pincode characters length. length = 3", expectFailure(() -> manager.setPinCode("123")));
			assertEquals("Invalid pincode characters.", expectFailure(() -> manager.setPinCode("12#4")));
			assertEquals("Do not open a port.", expectFailure(manager::apply));
		}
		// Constructors check the port name and device type, refusing "TCP:" and "USB:" names and
		// the portable type.
		assertEquals("This fuction is available form the bluetooth interface.",
				expectFailure(() -> new StandardBluetoothManager("TCP:Printer1", "", 10000, DESKTOP)));
		assertEquals("This fuction is available form the bluetooth interface.",
				expectFailure(() -> new ConnectBlueBluetoothManager("USB:", "", 10000, DESKTOP)));
		assertEquals("The portable printer is not supported.", expectFailure(
				() -> new ConnectBlueBluetoothManager("BT:Printer1", "", 10000, StarDeviceType.StarDeviceTypePortablePrinter)));

		// managers[1] is the still-unopened ConnectBlue manager from above, now opened for the
		// apply checks.
		ConnectBlueBluetoothManager connectBlue = (ConnectBlueBluetoothManager) managers[1];
		connectBlue.open();
		connectBlue.setSecurityType(StarBluetoothSecurity.PINCODE);
		connectBlue.setAutoConnect(true);
		// PINCODE with auto-connect on is refused by apply, not by either setter.
		assertEquals("When securityType is PINCODE, autoConnect can not set \"true\".", expectFailure(connectBlue::apply));
		// With moduleError set the printer answers each setting with an error, which apply
		// reports; the flag is cleared before close.
		printer.moduleError = true;
		connectBlue.setBluetoothDeviceName("Counter-3");
		assertEquals("Returned the error response from printer.", expectFailure(connectBlue::apply));
		printer.moduleError = false;
		connectBlue.close();

		StandardBluetoothManager standard = new StandardBluetoothManager("BT:Printer1", "", 10000, DESKTOP);
		standard.open();
		standard.setBluetoothDeviceName("Counter-3");
		printer.moduleError = true;
		assertEquals("Returned the error response from printer.", expectFailure(standard::apply));
		printer.moduleError = false;
		// A reply that does not start with the setting header, e.g. a stray status byte.
		shadowOf(StandInBluetoothDevice.lastSocket).getInputStreamFeeder().write(new byte[] { 0x23, 0x23, 0x23, 0x23 });
		// The bytes were queued before apply wrote anything, so they are the first reply it reads.
		assertEquals("Read unexpected response data.", expectFailure(standard::apply));
		standard.close();
	}

	/**
	 * Adds a second bonded device with its own printer, builds Printer2 managers without opening
	 * them, and opens only the Printer1 managers.
	 */
	@Test
	public void eachManagerOpensItsOwnPrinter() throws Exception {
		BluetoothDevice first = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		BluetoothDevice second = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
		shadowOf(second).setName("Printer2");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(first, second)));
		PrinterStandIn secondPrinter = new PrinterStandIn();
		StandInBluetoothDevice.attach(second, secondPrinter);
		IStarBluetoothManager[] managers = { new StandardBluetoothManager("BT:Printer1", "", 10000, DESKTOP),
				new ConnectBlueBluetoothManager("BT:Printer1", "", 10000, DESKTOP) };
		new StandardBluetoothManager("BT:Printer2", "", 10000, DESKTOP);
		new ConnectBlueBluetoothManager("BT:Printer2", "", 10000, DESKTOP);
		for (IStarBluetoothManager manager : managers) {
			manager.open();
			manager.loadSetting();
			manager.close();
		}
		// Nothing received by the second printer shows that constructing a manager sends nothing
		// and each open reached only the device its port name picked.
		assertEquals(0, secondPrinter.received().length);
	}
}
