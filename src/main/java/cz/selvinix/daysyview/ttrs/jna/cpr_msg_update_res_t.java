/*
 * JNA mapping of a native message made of a one-byte count followed by a fixed array of 24 shorts.
 * It can be built empty, from field values, or over existing native memory through the Pointer
 * constructor. The ByReference and ByValue subclasses tell JNA whether to pass it as a pointer or
 * as a copy.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class cpr_msg_update_res_t extends Structure {
	public byte recordsCount;
	public short records[] = new short[24];
	public cpr_msg_update_res_t() {
		super();
	}

	public cpr_msg_update_res_t(Pointer peer) {
		super(peer);
	}

	public static class ByReference extends cpr_msg_update_res_t implements Structure.ByReference {
		
	};
	public static class ByValue extends cpr_msg_update_res_t implements Structure.ByValue {
		
	};
	@Override
	protected List<String> getFieldOrder() {
		// JNA computes field offsets from this list, so its order must match the native
		// declaration rather than the Java field order.
		return Arrays.asList("recordsCount", "records");
	}
	public cpr_msg_update_res_t(byte recordsCount, short records[]) {
		super();
		this.recordsCount = recordsCount;
		this.records = records;
	}
}
