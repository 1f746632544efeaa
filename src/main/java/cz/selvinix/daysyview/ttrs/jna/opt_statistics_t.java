/*
 * JNA mapping of a packed native statistics block: six shorts, four bytes, three ints and two
 * shorts, 32 bytes in all. Both constructors request ALIGN_NONE, and getFieldOrder fixes the
 * sequence JNA uses to compute each offset.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class opt_statistics_t extends Structure {
	public short numberOfClicks;
	public short statusViews;
	public short measLast;
	public short measSuccesses;
	public short measTimeouts;
	public short measCanceled;
	public byte measTimeMin;
	public byte measTimeMax;
	public byte measTimeLast;
	public byte measTimeAvg;
	public int measLastSse;
	public int measLastCoefA;
	public int measLastCoefB;
	public short measLastWinStart;
	public short batteryVoltage;
	public opt_statistics_t() {
		// Packed offsets: the six shorts fill bytes 0-11, the byte timings fill 12-15, the three
		// ints fill 16-27, and measLastWinStart and batteryVoltage sit at 28 and 30.
		super(ALIGN_NONE);
	}
	public opt_statistics_t(Pointer peer) {
		super(peer, ALIGN_NONE);
	}
	public static class ByReference extends opt_statistics_t implements Structure.ByReference {
		
	};
	public static class ByValue extends opt_statistics_t implements Structure.ByValue {
		
	};
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("numberOfClicks", "statusViews", "measLast", "measSuccesses", "measTimeouts", "measCanceled", "measTimeMin", "measTimeMax", "measTimeLast", "measTimeAvg", "measLastSse", "measLastCoefA", "measLastCoefB", "measLastWinStart", "batteryVoltage");
	}
}
