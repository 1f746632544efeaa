/*
 * JNA mapping of a packed native control block of byte flags and short values, which can be read
 * from or written to native memory through the Pointer constructor. Both constructors request
 * ALIGN_NONE, so the 14 fields sit back to back in 18 bytes, in the order getFieldOrder lists.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class opt_control_t extends Structure {
	public byte useCrc;
	public byte writeDisabled;
	public byte timeMultiplier;
	public short rtcDateOverride;
	public short rtcTimeOverride;
	public byte showTimeWindow;
	public byte disableRedMLeds;
	public byte disableBtnClick;
	public byte earliestOvDay;
	public byte lastJackDetection;
	public short firstValidRecord;
	public byte measurementControl;
	public byte disableJackDet;
	public short movedStartRecord;
	public opt_control_t() {
		// Without padding, rtcDateOverride starts at offset 3, right after the three leading
		// bytes, and firstValidRecord starts at offset 12. An aligned layout could move them and
		// no longer match the native block.
		super(ALIGN_NONE);
	}
	public opt_control_t(Pointer peer) {
		super(peer, ALIGN_NONE);
	}
	public static class ByReference extends opt_control_t implements Structure.ByReference {
		
	};
	public static class ByValue extends opt_control_t implements Structure.ByValue {
		
	};
	@Override
	protected List<String> getFieldOrder() {
		// These names must match the Java fields exactly, and their order sets each native offset.
		return Arrays.asList("useCrc", "writeDisabled", "timeMultiplier", "rtcDateOverride", "rtcTimeOverride", "showTimeWindow", "disableRedMLeds", "disableBtnClick", "earliestOvDay", "lastJackDetection", "firstValidRecord", "measurementControl", "disableJackDet", "movedStartRecord");
	}
}
