/*
 * JNA mapping of a native configuration record made of an int followed by two 16-byte arrays. The
 * no-argument and Pointer constructors request ALIGN_NONE, which gives a packed 36-byte layout (4
 * + 16 + 16). The ByReference and ByValue subclasses select pass-by-pointer or pass-by-copy.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class opt_configuration_t extends Structure {
	public int crc;
	public byte serialNumber[] = new byte[16];
	public byte softwareVersion[] = new byte[16];
	public opt_configuration_t() {
		super(ALIGN_NONE);
	}

	public opt_configuration_t(int crc, byte serialNumber[], byte softwareVersion[]) {
		super();
		this.crc = crc;		
		// JNA sizes the struct from the declared arrays, so a replacement array must keep the
		// 16-byte length. A 15- or 17-byte array throws IllegalArgumentException and is not
		// stored.
		if ((serialNumber.length != this.serialNumber.length))
			throw new IllegalArgumentException("Wrong array size !");
		this.serialNumber = serialNumber;
		if ((softwareVersion.length != this.softwareVersion.length))
			throw new IllegalArgumentException("Wrong array size !");
		this.softwareVersion = softwareVersion;
	}

	public opt_configuration_t(Pointer peer) {
		super(peer, ALIGN_NONE);
	}

	public static class ByReference extends opt_configuration_t implements Structure.ByReference {
		
	};
	public static class ByValue extends opt_configuration_t implements Structure.ByValue {
		
	};
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("crc", "serialNumber", "softwareVersion");
	}
}
