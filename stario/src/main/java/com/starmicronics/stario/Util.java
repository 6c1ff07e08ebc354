/*
 * Static helpers for a printer link that build a padded clear command, scan raw reply bytes for
 * fixed sequences, and decode replies into a StarPrinterStatus or into name-keyed maps. Every
 * BuildParsed method reads the raw array the caller has already filled and writes the status flags
 * in place. The three vendor variants first reset every flag, so only bits found in the reply show
 * as set. BuildParsedStatus instead assigns each flag directly from raw[2] to raw[8]. No state is
 * shared between calls apart from the static constants.
 */
package com.starmicronics.stario;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

class Util {

    /**
     * Number of zero bytes after the command in buildCmdClear: 2503 total minus the 7 bytes of
     * cmdClear gives 2496.
     */
    public static final int CMD_CLEAR_NULL_SIZE	= 2496;
	public static final int CMD_CLEAR_SIZE = 2503;
    /**
     * Leading bytes of every buffer returned by buildCmdClear; its length of 7 plus
     * CMD_CLEAR_NULL_SIZE equals CMD_CLEAR_SIZE.
     */
    public static final byte cmdClear[] = {0x1B, 0x42, 0x1B, 0x2A, 0x72, 0x42, 0x00};
	/**
	 * These keys are used only by the String overload of ParsedModelVersion.
	 */
	public static final String MODEL_NAME = "ModelName";
	public static final String FW_VERSION = "FirmwareVersion";
	public static final String TAG = "StarSettingUtility";

	/**
	 * Returns a new CMD_CLEAR_SIZE array on each call: cmdClear in bytes 0 to 6, then zeros up to
	 * the end, so callers may change it without touching the shared template.
	 */
	public static byte[] buildCmdClear(){
		byte[] buf = new byte[CMD_CLEAR_SIZE];
		for(int i=0; i< buf.length; i++){
			buf[i]=0;
		}
		for(int i=0; i< cmdClear.length; i++){
			buf[i]=cmdClear[i];
		}
		return buf;
	}


   /**
    * Maps a status header byte to a reply length in bytes; the odd values 33 to 47 map to 8 to 15,
    * so 39 gives 11, 15 gives 7, and any other value gives 0.
    */
   public static int CalculatedStatusLength(byte b)
    {
    	switch (b)
    	{
    		case 15:
    			return 7;
    		case 33:
    			return 8;
    		case 35:
    			return 9;
    		case 37:
    			return 10;
    		case 39:
    			return 11;
    		case 41:
    			return 12;
    		case 43:
    			return 13;
    		case 45:
    			return 14;
    		case 47:
    			return 15;
    		default:
    			return 0;
    	}
    }

	/**
	 * Returns 1 once the bytes 1B 1D 03, then 00 or 01, then 00 00 01 appear in order, otherwise
	 * 0; for example {02, 1B, 1D, 03, 01, 00, 00, 01} skips 02 and returns 1 at the last byte.
	 */
	public static int CheckETBCounterStatus(byte[] current) {

		int checkState = 0;
		final int END_ETX = 3;
		final int END_SEL = 4;
		final int END_COUNTER1 = 5;
		final int END_COUNTER2 = 6;
		for (int ii = 0; ii < current.length; ii++) {
			// While idle, even bytes are skipped, so the sequence may be preceded by any run of
			// even bytes.
			if (0 == checkState && 0 == (current[ii] & 0x1))
				continue;
			if (current[ii] == 0x1b && 0 == checkState)
				checkState = 1;
			else if (current[ii] == 0x1d && 1 == checkState)
				checkState = 2;
			else if (current[ii] == 0x03 && 2 == checkState)
				checkState = END_ETX;
			else if ((current[ii] == 0x00 || current[ii] == 0x01)
					&& END_ETX == checkState)
				checkState = END_SEL;
			else if ((current[ii] == 0x00) && END_SEL == checkState) {
				checkState = END_COUNTER1;
			} else if ((current[ii] == 0x00) && END_COUNTER1 == checkState) {
				checkState = END_COUNTER2;
			} else if ((current[ii] == 0x01) && END_COUNTER2 == checkState) {
				return 1;
			} else if (0 == checkState) {
				return 0;
			} else {
				// A mismatch partway through drops back to idle without re-testing the current
				// byte, so it cannot begin a new match itself.
				checkState = 0;
			}
		}
		return 0;
	}

	/**
	 * Same scan rules as CheckETBCounterStatus, but the match is 1B 1D 03 followed by four 00
	 * bytes; {1B, 1D, 03, 00, 00, 00, 00} returns 1.
	 */
	public static int CheckETBClearCounterStatus(byte[] current) {
		int checkState = 0;
		final int END_ETX = 3;
		final int END_COUNTER1 = 4;
		final int END_COUNTER2 = 5;
		final int END_COUNTER3 = 6;
		for (int ii = 0; ii < current.length; ii++) {
			if (0 == checkState && 0 == (current[ii] & 0x1))
				continue;
			if (current[ii] == 0x1b && 0 == checkState)
				checkState = 1;
			else if (current[ii] == 0x1d && 1 == checkState)
				checkState = 2;
			else if (current[ii] == 0x03 && 2 == checkState)
				checkState = END_ETX;
			else if ((current[ii] == 0x00) && END_ETX == checkState) {
				checkState = END_COUNTER1;
			} else if ((current[ii] == 0x00) && END_COUNTER1 == checkState) {
				checkState = END_COUNTER2;
			} else if ((current[ii] == 0x00) && END_COUNTER2 == checkState) {
				checkState = END_COUNTER3;
			} else if ((current[ii] == 0x00) && END_COUNTER3 == checkState) {
				return 1;
			} else if (0 == checkState) {
				return 0;
			} else {
				checkState = 0;
			}
		}
		return 0;
	}
	

	/**
	 * Reads only raw[0], and its bits mean different things for each query string passed as model;
	 * a string other than the three tested leaves every flag false, and a null model throws
	 * NullPointerException from equals.
	 */
	public static void BuildParsedESCPOSStatus(StarPrinterStatus status, String model) {
		status.rawLength = 1;
		status.blackMarkError = false;
		status.compulsionSwitch = false;
		status.coverOpen = false;
		status.cutterError = false;
		status.cutterError = false;
		status.etbAvailable = false;
		status.etbCounter = 0;
		status.headThermistorError = false;
		status.headUpError = false;
		status.mechError = false;
		status.offline = false;
		status.overTemp = false;
		status.pageModeCmdError = false;
		status.peelerPaperPresent = false;
		status.presenterPaperJamError = false;
		status.presenterPaperPresent = false;
		status.presenterState = 0;
		status.receiptBlackMarkDetection = false;
		status.receiptPaperEmpty = false;
		status.receiptPaperNearEmptyInner = false;
		status.receiptPaperNearEmptyOuter = false;
		status.receiveBufferOverflow = false;
		status.slipBOF = false;
		status.slipCOF = false;
		status.slipTOF = false;
		status.slipPaperPresent = false;
		status.stackerFull = false;
		status.unrecoverableError = false;
		status.validationPaperPresent = false;
		status.voltageError = false;




		// The meaning of status.raw[0] depends on which status was requested.

		if ((true == model.equals("PaperEmpty"))
				&& ((status.raw[0] & 0x60) == 0x60)) {
			status.offline = true;
			status.receiptPaperEmpty = true;
		} else if ((true == model.equals("CoverOpen"))
				&& ((status.raw[0] & 0x4) == 0x4)) {
			status.offline = true;
			status.coverOpen = true;
		} else if (true == model.equals("Online/CashDrawer")) {
			if ((status.raw[0] & 0x8) == 0x8) {
				status.offline = true;
			}
			if ((status.raw[0] & 0x4) == 0x4) {
				status.compulsionSwitch = true;
			}
		}
	}
	
	/**
	 * Leaves rawLength as it is and reads raw[0] and raw[2], so raw needs at least three entries.
	 * Unlike the other variants, cover open and paper empty do not set offline here.
	 */
	public static void BuildParsedESCPOSEthernetStatus(StarPrinterStatus status) {
		status.blackMarkError = false;
		status.compulsionSwitch = false;
		status.coverOpen = false;
		status.cutterError = false;
		status.cutterError = false;
		status.etbAvailable = false;
		status.etbCounter = 0;
		status.headThermistorError = false;
		status.headUpError = false;
		status.mechError = false;
		status.offline = false;
		status.overTemp = false;
		status.pageModeCmdError = false;
		status.peelerPaperPresent = false;
		status.presenterPaperJamError = false;
		status.presenterPaperPresent = false;
		status.presenterState = 0;
		status.receiptBlackMarkDetection = false;
		status.receiptPaperEmpty = false;
		status.receiptPaperNearEmptyInner = false;
		status.receiptPaperNearEmptyOuter = false;
		status.receiveBufferOverflow = false;
		status.slipBOF = false;
		status.slipCOF = false;
		status.slipTOF = false;
		status.slipPaperPresent = false;
		status.stackerFull = false;
		status.unrecoverableError = false;
		status.validationPaperPresent = false;
		status.voltageError = false;




		if ((status.raw[0] & 0x8) == 0x8) {
			status.offline = true;
		}
		if ((status.raw[0] & 0x4) == 0x4) {
			status.compulsionSwitch = true;
		}
		if ((status.raw[0] & 0x20) == 0x20) {
			status.coverOpen = true;
		}
		// Both bits 0x08 and 0x04 must be set: 0x0C marks paper empty, 0x04 alone does not.
		if ((status.raw[2] & 0xC) == 0xC) {
			status.receiptPaperEmpty = true;
		}
		
	}

	/**
	 * Each bit test is independent, so several flags can hold at once: raw[0] = 0x03 sets offline,
	 * receiptPaperEmpty and coverOpen.
	 */
	public static void BuildParsedWoosimStatus(StarPrinterStatus status) {
		status.rawLength = 1;
		status.blackMarkError = false;
		status.compulsionSwitch = false;
		status.coverOpen = false;
		status.cutterError = false;
		status.cutterError = false;
		status.etbAvailable = false;
		status.etbCounter = 0;
		status.headThermistorError = false;
		status.headUpError = false;
		status.mechError = false;
		status.offline = false;
		status.overTemp = false;
		status.pageModeCmdError = false;
		status.peelerPaperPresent = false;
		status.presenterPaperJamError = false;
		status.presenterPaperPresent = false;
		status.presenterState = 0;
		status.receiptBlackMarkDetection = false;
		status.receiptPaperEmpty = false;
		status.receiptPaperNearEmptyInner = false;
		status.receiptPaperNearEmptyOuter = false;
		status.receiveBufferOverflow = false;
		status.slipBOF = false;
		status.slipCOF = false;
		status.slipTOF = false;
		status.slipPaperPresent = false;
		status.stackerFull = false;
		status.unrecoverableError = false;
		status.validationPaperPresent = false;
		status.voltageError = false;




		// status.raw[0]: bit 0 paper end, bit 2 black mark, bit 1 cover open

		if ((status.raw[0] & 0x1) == 0x1) {
			status.offline = true;
			status.receiptPaperEmpty = true;
		}
		if ((status.raw[0] & 0x4) == 0x4) {
			status.offline = true;
			status.receiptBlackMarkDetection = true;
		}
		if ((status.raw[0] & 0x2) == 0x2) {
			status.offline = true;
			status.coverOpen = true;
		}
		
	}
	
	/**
	 * Reads raw indexes 2 through 8 whatever rawLength says, so raw must have at least nine
	 * entries. Fields not assigned here keep their previous values, since nothing is reset first.
	 */
	public static void BuildParsedStatus(StarPrinterStatus status) {


		status.coverOpen = 0 != (status.raw[2] & 0x20);
		status.offline = 0 != (status.raw[2] & 0x08);
		status.compulsionSwitch = 0 != (status.raw[2] & 0x04);
		status.overTemp = 0 != (status.raw[3] & 0x40);
		status.unrecoverableError = 0 != (status.raw[3] & 0x20);
		status.cutterError = 0 != (status.raw[3] & 0x08);
		status.mechError = 0 != (status.raw[3] & 0x04);
		status.headThermistorError = 0 != (status.raw[3] & 0x02);
		status.receiveBufferOverflow = 0 != (status.raw[4] & 0x40);
		status.pageModeCmdError = 0 != (status.raw[4] & 0x20);
		status.blackMarkError = 0 != (status.raw[4] & 0x08);
		status.presenterPaperJamError = 0 != (status.raw[4] & 0x04);
		status.headUpError = 0 != (status.raw[4] & 0x02);
		status.voltageError = 0 != (status.raw[4] & 0x02);

		status.receiptBlackMarkDetection = 0 != (status.raw[5] & 0x20);
		status.receiptPaperEmpty = 0 != (status.raw[5] & 0x08);
		status.receiptPaperNearEmptyInner = 0 != (status.raw[5] & 0x04);
		status.receiptPaperNearEmptyOuter = 0 != (status.raw[5] & 0x02);

		
		status.presenterPaperPresent = 0 != (status.raw[6] & 0x02);
		status.peelerPaperPresent = 0 != (status.raw[6] & 0x02);
		status.stackerFull = 0 != (status.raw[6] & 0x02);
		// These three slip flags are set when their bit is clear, the reverse of the flags above.
		status.slipTOF = 0== (status.raw[6] & 0x02);
		status.slipCOF = 0== (status.raw[6] & 0x04);
		status.slipBOF = 0== (status.raw[6] & 0x08);

		// In effect, when bit 0x40 is clear slipPaperPresent is true; when 0x40 is set and 0x20 is
		// clear validationPaperPresent is true; when both are set, both are false.
		if( (0 == (status.raw[6] & 0x40)) && (0 == (status.raw[6] & 0x20))){
			status.slipPaperPresent=true;
			status.validationPaperPresent=false;
		}else if( (0 == (status.raw[6] & 0x40)) && (0 != (status.raw[6] & 0x20))){
			status.slipPaperPresent=true;
			status.validationPaperPresent=false;
		}else if( (0 != (status.raw[6] & 0x40)) && (0 == (status.raw[6] & 0x20))){
			status.slipPaperPresent=false;
			status.validationPaperPresent=true;
		}else if( (0 != (status.raw[6] & 0x40)) && (0 != (status.raw[6] & 0x20))){
			status.slipPaperPresent=false;
			status.validationPaperPresent=false;
		}

		status.etbAvailable = status.rawLength >= 9;
		// Packs five bits of raw[7] into a value from 0 to 31 by skipping bits 0x10 and 0x01: 0x40
		// to 0x10, 0x20 to 0x08, 0x08 to 0x04, 0x04 to 0x02, 0x02 to 0x01. For example 0x24 gives
		// 0x08 | 0x02 = 10. It is computed even when etbAvailable is false.
		status.etbCounter = ((status.raw[7] & 0x40) >> 2) | ((status.raw[7] & 0x20) >> 2) |
				((status.raw[7] & 0x08) >> 1) | ((status.raw[7] & 0x04) >> 1) |
				((status.raw[7] & 0x02) >> 1);

		// Shifts bits 0x08, 0x04 and 0x02 of raw[8] down one place into a value from 0 to 7;
		// raw[8] = 0x0A gives 0x04 | 0x01 = 5.
		status.presenterState = ((status.raw[8] & 0x08) >> 1)
				| ((status.raw[8] & 0x04) >> 1) | ((status.raw[8] & 0x02) >> 1);
	}

	/**
	 * Returns a new array on each call.
	 */
	public static byte[] miniFirmwareCommand() {
		return new byte[] { 0x1B, 0x1D };
	}

	public static String matchFirmware() {
		return "SM-";
	}

	/**
	 * Returns a new array on each call.
	 */
	public static byte[] miniPrinterStatusCommand() {
		return new byte[] { 0x10, 0x04, 0x04 };
	}

	/**
	 * Returns the bytes strictly between the first patternStart and the first patternEnd found
	 * after it, or null if either is absent; input {1, 2, 9, 9, 3, 4} with start {1, 2} and end
	 * {3, 4} gives {9, 9}, and adjacent markers give an empty array rather than null.
	 */
	public static byte[] doPatternMatch(byte[] input, byte[] patternStart,
			byte[] patternEnd) {
		int startPos = -1;
		int endPos = -1;
		byte[] slice = new byte[patternStart.length];
		byte[] output = null;
		for (int i = 0; i < input.length - patternStart.length + 1; i++) { // find the start pattern
			System.arraycopy(input, i, slice, 0, patternStart.length);
			if (Arrays.equals(slice, patternStart)) {
				startPos = i;
				break;
			}
		}

		slice = new byte[patternEnd.length];
		// If no start was found, startPos is -1 and this loop still runs, but its result is
		// ignored because the check below needs startPos >= 0.
		for (int i = startPos + patternStart.length; i < input.length
				- patternEnd.length + 1; i++) { // then find the end pattern after it
			System.arraycopy(input, i, slice, 0, patternEnd.length);
			if (Arrays.equals(slice, patternEnd)) {
				endPos = i;
				break;
			}
		}

		if (startPos >= 0 && endPos >= 0) {
			final int start = startPos + patternStart.length;
			// This is a length, not an index: the gap from the end of the start match to endPos.
			final int end = endPos - startPos - patternStart.length;
			output = new byte[end];
			System.arraycopy(input, start, output, 0, end);
		}

		return output;

	}



	/**
	 * The top two bits of current[0] choose how much to add: 00 adds 20000, 01 adds 10000, 10 adds
	 * 5000 and 11 adds nothing. The & 0xFF is needed because byte is signed: without it, 0x80
	 * would shift to -2 and fall to default instead of adding 5000.
	 */
	public static int CheckBtnSecurityTimeout(byte[] current, final int amount) {
		int timeout = amount;
		switch ((current[0] & 0xFF) >> 6) {
		case 0:
			timeout = amount + 20000;
			break;
		case 1:
			timeout = amount + 10000;
			break;
		case 2:
			timeout = amount + 5000;
			break;
		default:
			timeout = amount;
			break;
		}
		return timeout;
	}

	/**
	 * Keys come from PrinterInfo names ("MODEL_NAME", "FW_VERSION"), not the ModelName and
	 * FirmwareVersion keys of the String overload. Text before the first "Ver" is the model and
	 * text after it is the version, so "ABC Ver1.0" gives "ABC " and "1.0".
	 */
	public static Map<String, String> ParsedModelVersion(byte[] data) {
		Map<String, String> modelSettingValues = new HashMap<String, String>();
		modelSettingValues.put(PrinterInfo.MODEL_NAME.toString(), "");
		modelSettingValues.put(PrinterInfo.FW_VERSION.toString(), "");

		String temp = "";
		String verStr = "Ver";
		String sp700StrStart = "S7";

		try {
			temp = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			modelSettingValues.put(PrinterInfo.MODEL_NAME.toString(), "");
			modelSettingValues.put(PrinterInfo.FW_VERSION.toString(), "");
		}

		if (temp.indexOf(verStr) != -1) {
			int startIndex = temp.indexOf(verStr);
			modelSettingValues.put(PrinterInfo.MODEL_NAME.toString(),
					temp.substring(0, startIndex));
			modelSettingValues.put(PrinterInfo.FW_VERSION.toString(),
					temp.substring(startIndex + verStr.length()));
		} else if (temp.startsWith(sp700StrStart)) {
			modelSettingValues.put(PrinterInfo.MODEL_NAME.toString(), "SP700");

			if (temp.startsWith("J", sp700StrStart.length())
					|| temp.startsWith("T", sp700StrStart.length())
					|| temp.startsWith("K", sp700StrStart.length())) {
				modelSettingValues.put(PrinterInfo.FW_VERSION.toString(),
						temp.substring(sp700StrStart.length() + 2));
			} else {
				modelSettingValues.put(PrinterInfo.FW_VERSION.toString(),
						temp.substring(sp700StrStart.length()));
			}
		} else {
			modelSettingValues.put(PrinterInfo.MODEL_NAME.toString(), temp);
			modelSettingValues.put(PrinterInfo.FW_VERSION.toString(), "");
		}
		return modelSettingValues;
	}

	/**
	 * Same first-"Ver" split as the byte overload but keyed by MODEL_NAME and FW_VERSION:
	 * "XYZVer2" gives "XYZ" and "2", and text without "Ver" is all model with an empty version.
	 */
	public static Map<String, String> ParsedModelVersion(String responseData) {
		Map<String, String> modelSettingValues = new HashMap<String, String>();
		String verStr = "Ver";
		if (responseData.indexOf(verStr) != -1) {
			int startIndex = responseData.indexOf(verStr);
			modelSettingValues.put(MODEL_NAME,
					responseData.substring(0, startIndex));
			modelSettingValues.put(FW_VERSION,
					responseData.substring(startIndex + verStr.length()));
		} else {
			modelSettingValues.put(MODEL_NAME, responseData);
			modelSettingValues.put(FW_VERSION, "");
		}
		return modelSettingValues;
	}

	/**
	 * Reads only element 0 of each array, and bit n-1 becomes switch n of that bank:
	 * dipswStatus1[0] = 0x05 sets DIPSW11 and DIPSW13 true and the other DIPSW1 entries false.
	 */
	public static Map<String, Boolean> ParsedDIPSWStatus(byte[] dipswStatus1,
			byte[] dipswStatus2) {
		Map<String, Boolean> dipSwitchValues = new Hashtable<String, Boolean>();

		boolean dipsw11 = (dipswStatus1[0] & 0x1) != 0;
		boolean dipsw12 = (dipswStatus1[0] & 0x2) != 0;
		boolean dipsw13 = (dipswStatus1[0] & 0x4) != 0;
		boolean dipsw14 = (dipswStatus1[0] & 0x8) != 0;
		boolean dipsw15 = (dipswStatus1[0] & 0x10) != 0;
		boolean dipsw16 = (dipswStatus1[0] & 0x20) != 0;
		boolean dipsw17 = (dipswStatus1[0] & 0x40) != 0;
		boolean dipsw18 = (dipswStatus1[0] & 0x80) != 0;

		boolean dipsw21 = (dipswStatus2[0] & 0x1) != 0;
		boolean dipsw22 = (dipswStatus2[0] & 0x2) != 0;
		boolean dipsw23 = (dipswStatus2[0] & 0x4) != 0;
		boolean dipsw24 = (dipswStatus2[0] & 0x8) != 0;
		boolean dipsw25 = (dipswStatus2[0] & 0x10) != 0;
		boolean dipsw26 = (dipswStatus2[0] & 0x20) != 0;
		boolean dipsw27 = (dipswStatus2[0] & 0x40) != 0;
		boolean dipsw28 = (dipswStatus2[0] & 0x80) != 0;

		dipSwitchValues.put("DIPSW11", dipsw11);
		dipSwitchValues.put("DIPSW12", dipsw12);
		dipSwitchValues.put("DIPSW13", dipsw13);
		dipSwitchValues.put("DIPSW14", dipsw14);
		dipSwitchValues.put("DIPSW15", dipsw15);
		dipSwitchValues.put("DIPSW16", dipsw16);
		dipSwitchValues.put("DIPSW17", dipsw17);
		dipSwitchValues.put("DIPSW18", dipsw18);

		dipSwitchValues.put("DIPSW21", dipsw21);
		dipSwitchValues.put("DIPSW22", dipsw22);
		dipSwitchValues.put("DIPSW23", dipsw23);
		dipSwitchValues.put("DIPSW24", dipsw24);
		dipSwitchValues.put("DIPSW25", dipsw25);
		dipSwitchValues.put("DIPSW26", dipsw26);
		dipSwitchValues.put("DIPSW27", dipsw27);
		dipSwitchValues.put("DIPSW28", dipsw28);

		return dipSwitchValues;

	}

	/**
	 * Through toString, these constant names are the map keys used by the byte[] overload of
	 * ParsedModelVersion.
	 */
	public enum PrinterInfo {
		MODEL_NAME,
		FW_VERSION
	}

}
