package cz.selvinix.daysyview.b;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate {@link Persisted} fields with this to pack them together in a
 * compact form.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PackedBits
{
	/**
	 * Number of bits the field occupies in the packed data (1 to 64). Bits
	 * beyond the width of the field's type are read as zero. Note that values
	 * are sign-extended from this width when read and may give unexpected
	 * values.
	 */
	int bits();
}
