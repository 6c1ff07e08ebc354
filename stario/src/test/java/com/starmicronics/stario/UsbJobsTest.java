package com.starmicronics.stario;

import static com.starmicronics.stario.Jobs.expectFailure;
import static com.starmicronics.stario.Jobs.printChecked;
import static com.starmicronics.stario.Jobs.read;
import static com.starmicronics.stario.Jobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;

import stubs.PrinterStandIn;
import stubs.StandInUsbDeviceConnection;
import stubs.StandInUsbManager;

/**
 * USB host and USB accessory jobs against the printer stand-in, with the device entries written
 * under the private /sys/bus that run-tests.sh mounts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { StandInUsbManager.class, StandInUsbDeviceConnection.class })
public class UsbJobsTest {
	private static final int PRINTER_CLASS = 0x0001;
	private static final int VENDOR_CLASS = 0x0002;
	private final Context context = RuntimeEnvironment.getApplication();
	private final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	private final ShadowUsbManager usb = shadowOf(manager);
	private final List<File> sysfsEntries = new ArrayList<File>();

	@After
	public void detach() throws Exception {
		for (File entry : sysfsEntries) {
			for (File file : entry.listFiles()) {
				Files.delete(file.toPath());
			}
			Files.delete(entry.toPath());
		}
	}

	private PrinterStandIn attachDevice(String sysfsName, int devnum, int productId, String serial) throws Exception {
		UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
		printerInterface.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
		configuration.setInterfaces(new UsbInterface[] { printerInterface });
		// A sysfs name "<bus>-<port>" puts the device on that bus.
		int bus = Integer.parseInt(sysfsName.substring(0, sysfsName.indexOf('-')));
		String path = String.format("/dev/bus/usb/%03d/%03d", bus, devnum);
		UsbDevice device = new UsbDevice.Builder(path, 0x0519, productId, 0, 0, 0, "STAR", "StandIn", "1.0",
				new UsbConfiguration[] { configuration }, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
		usb.addOrUpdateUsbDevice(device, true);
		PrinterStandIn printer = new PrinterStandIn();
		StandInUsbManager.attach(device, printer);
		File entry = new File("/sys/bus/usb/devices/" + sysfsName);
		entry.mkdirs();
		sysfsEntries.add(entry);
		String[][] files = { { "busnum", "" + bus }, { "devnum", "" + devnum }, { "idVendor", "0519" },
				{ "idProduct", String.format("%04x", productId) }, { "product", "StandIn" }, { "serial", serial } };
		for (String[] file : files) {
			Files.write(new File(entry, file[0]).toPath(), (file[1] + "\n").getBytes());
		}
		return printer;
	}

	private PrinterStandIn attachAccessory(String serial, boolean permitted) {
		UsbAccessory accessory = new UsbAccessory("STAR", "StandIn", "printer", "1.0", "", "UsSrN=" + serial);
		usb.setAttachedUsbAccessory(accessory);
		if (permitted) {
			usb.grantPermission(accessory);
		}
		PrinterStandIn printer = new PrinterStandIn();
		StandInUsbManager.attach(accessory, printer);
		return printer;
	}

	private static String written(PrinterStandIn printer) {
		return new String(printer.received());
	}

	@Test
	public void hostPortsOpenByEachNameForm() throws Exception {
		PrinterStandIn first = attachDevice("1-1", 2, PRINTER_CLASS, "A100");
		PrinterStandIn second = attachDevice("1-2", 3, VENDOR_CLASS, "");
		String[][] names = { { "USB:SN:A100", "first" }, { "USBPRN:", "first" }, { "USBVEN:", "second" }, { "USB:1-2", "second" } };
		for (String[] name : names) {
			StarIOPort port = StarIOPort.getPort(name[0], "", 3000, context);
			assertTrue(port instanceof USBPort);
			write(port, name[0] + "\n");
			StarIOPort.releasePort(port);
			assertTrue(name[0], written(name[1].equals("first") ? first : second).contains(name[0] + "\n"));
		}
		// "USB:2" is the second printer in the order the USB manager lists them.
		String secondListed = new ArrayList<UsbDevice>(manager.getDeviceList().values()).get(1).getDeviceName();
		StarIOPort port = StarIOPort.getPort("USB:2", "", 3000, context);
		write(port, "second listed\n");
		StarIOPort.releasePort(port);
		assertTrue(written(secondListed.endsWith("002") ? first : second).contains("second listed\n"));
	}

	@Test
	public void hostPortStatusAndCheckedBlockInStarLineAndEscPos() throws Exception {
		PrinterStandIn starLinePrinter = attachDevice("1-1", 2, PRINTER_CLASS, "A100");
		PrinterStandIn escposPrinter = attachDevice("1-2", 3, VENDOR_CLASS, "B200");
		StarIOPort starLine = StarIOPort.getPort("USBPRN:", "", 3000, context);
		assertFalse(starLine.retreiveStatus().offline);
		starLinePrinter.coverOpen = true;
		assertTrue(starLine.retreiveStatus().coverOpen);
		starLinePrinter.coverOpen = false;
		printChecked(starLine);
		assertEquals(2, starLinePrinter.etbCounter);
		StarIOPort.releasePort(starLine);

		StarIOPort escpos = StarIOPort.getPort("USBVEN:", "ESCPOS", 3000, context);
		escposPrinter.paperEmpty = true;
		StarPrinterStatus status = escpos.retreiveStatus();
		assertTrue(status.receiptPaperEmpty);
		assertFalse(status.coverOpen);
		escposPrinter.paperEmpty = false;
		printChecked(escpos);
		assertEquals(1, escposPrinter.etbCounter);
		StarIOPort.releasePort(escpos);
	}

	@Test
	public void hostPortFirmwareDipSwitchesAndRelease() throws Exception {
		attachDevice("1-1", 2, PRINTER_CLASS, "A100");
		PrinterStandIn fixedName = attachDevice("1-2", 3, 0x0003, "B200");
		StarIOPort port = StarIOPort.getPort("USB:SN:A100", "", 3000, context);
		Map<String, String> firmware = port.getFirmwareInformation();
		assertEquals("StandIn", firmware.get("ModelName"));
		assertEquals("1.0", firmware.get("FirmwareVersion"));
		assertEquals("This model is not supported this method.", expectFailure(port::getDipSwitchInformation));
		int closed = StandInUsbDeviceConnection.closedConnections;
		StarIOPort.releasePort(port);
		assertEquals(closed + 1, StandInUsbDeviceConnection.closedConnections);

		// A product ID on USBPort's fixed-name list is not asked for its firmware.
		port = StarIOPort.getPort("USB:SN:B200", "", 3000, context);
		firmware = port.getFirmwareInformation();
		assertFalse("StandIn".equals(firmware.get("ModelName")));
		assertEquals("", firmware.get("FirmwareVersion"));
		assertFalse(written(fixedName).contains("\u001b#*\n"));
		StarIOPort.releasePort(port);
	}

	@Test
	public void hostSearchAndMistakes() throws Exception {
		attachDevice("1-1", 2, PRINTER_CLASS, "A100");
		assertEquals("Cannot find star micronics printer", expectFailure(() -> StarIOPort.getPort("USB:9", "", 3000, context)));
		attachDevice("1-2", 3, VENDOR_CLASS, "");
		List<String> names = new ArrayList<String>();
		for (PortInfo info : StarIOPort.searchPrinter("USB:", context)) {
			names.add(info.getPortName());
		}
		assertEquals(2, names.size());
		assertTrue(names.toString(), names.contains("USB:SN:A100") && names.contains("USB:1-2"));
		attachDevice("1-3", 4, PRINTER_CLASS, "A100");
		assertEquals("USB serial number is duplicated.", expectFailure(() -> StarIOPort.getPort("USB:", "", 3000, context)));
	}

	@Test
	public void hostPortsOnTwoBusesWithOneDeviceNumber() throws Exception {
		PrinterStandIn first = attachDevice("1-1", 2, PRINTER_CLASS, "A100");
		PrinterStandIn second = attachDevice("2-1", 2, VENDOR_CLASS, "B200");
		List<String> names = new ArrayList<String>();
		for (PortInfo info : StarIOPort.searchPrinter("USB:", context)) {
			names.add(info.getPortName());
		}
		assertEquals(2, names.size());
		assertTrue(names.toString(), names.contains("USB:SN:A100") && names.contains("USB:SN:B200"));
		for (String serial : new String[] { "A100", "B200" }) {
			StarIOPort port = StarIOPort.getPort("USB:SN:" + serial, "", 3000, context);
			write(port, "to " + serial + "\n");
			StarIOPort.releasePort(port);
		}
		assertTrue(written(first).contains("to A100\n") && !written(first).contains("to B200\n"));
		assertTrue(written(second).contains("to B200\n") && !written(second).contains("to A100\n"));
	}

	@Test
	public void hostPortOpensAndSearchesWithoutSysfsEntries() throws Exception {
		PrinterStandIn printer = attachDevice("1-1", 2, PRINTER_CLASS, "A100");
		File devices = new File("/sys/bus/usb/devices");
		File hidden = new File("/sys/bus/usb/hidden");
		assertTrue(devices.renameTo(hidden));
		try {
			assertTrue(StarIOPort.searchPrinter("USB:", context).isEmpty());
			StarIOPort port = StarIOPort.getPort("USB:", "", 3000, context);
			write(port, "no sysfs\n");
			StarIOPort.releasePort(port);
			assertTrue(written(printer).contains("no sysfs\n"));
		} finally {
			assertTrue(hidden.renameTo(devices));
		}
	}

	@Test(timeout = 60000)
	public void accessoryPortCarriesBytesStatusBlocksAndFirmware() throws Exception {
		PrinterStandIn printer = attachAccessory("1234", true);
		StarIOPort port = StarIOPort.getPort("USB:SN:1234", "", 3000, context);
		assertTrue(port instanceof UsbAccessoryPort);
		write(port, "line one\n\u001b\u0006\u0001");
		assertEquals(9, read(port, new byte[16], 9));
		assertTrue(written(printer).contains("line one\n"));

		printer.coverOpen = true;
		assertTrue(port.retreiveStatus().coverOpen);
		printer.coverOpen = false;
		assertEquals(1, printChecked(port).etbCounter);
		assertEquals("StandIn", port.getFirmwareInformation().get("ModelName"));

		printer.paperPresent = true;
		port.setHoldPrintTimeoutMillis(300);
		try {
			port.beginCheckedBlock();
			fail("expected StarIOPortException");
		} catch (StarIOPortException e) {
			assertEquals("Paper was not removed.", e.getMessage());
			assertEquals(-3, e.getErrorCode());
		}
		Thread readThread = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof Thread && thread.getClass().getName().endsWith("UsbAccessoryPort$ReadThread")) {
				readThread = thread;
			}
		}
		StarIOPort.releasePort(port);
		assertFalse(readThread.isAlive());

		// The released port opens again on its next write.
		write(port, "line two\n");
		assertTrue(port.retreiveStatus().rawLength > 0);
		StarIOPort.releasePort(port);
		assertTrue(written(printer).contains("line two\n"));
	}

	@Test(timeout = 60000)
	public void accessorySearchListsPermittedAccessoriesOnce() throws Exception {
		attachAccessory("1234", true);
		assertUsbFindsAndOpensOnly("USB:SN:1234", UsbAccessoryPort.class);
	}

	@Test(timeout = 60000)
	public void accessoryWithoutPermissionIsNeitherListedNorOpened() throws Exception {
		attachAccessory("5678", false);
		attachDevice("1-1", 2, PRINTER_CLASS, "A100");
		assertUsbFindsAndOpensOnly("USB:SN:A100", USBPort.class);
	}

	private void assertUsbFindsAndOpensOnly(String portName, Class<?> portClass) throws Exception {
		List<PortInfo> found = StarIOPort.searchPrinter("USB:", context);
		assertEquals(1, found.size());
		assertEquals(portName, found.get(0).getPortName());
		StarIOPort port = StarIOPort.getPort("USB:", "", 3000, context);
		assertTrue(portClass.isInstance(port));
		StarIOPort.releasePort(port);
	}
}
