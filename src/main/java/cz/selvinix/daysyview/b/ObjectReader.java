package cz.selvinix.daysyview.b;

import cz.selvinix.daysyview.a.a.Measurement;
import cz.selvinix.daysyview.a.a.Types;
import cz.selvinix.daysyview.c.CollectionFactory;
import cz.selvinix.daysyview.c.Tracer;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

import static cz.selvinix.daysyview.c.CollectionFactory.newList;
import static java.util.Collections.unmodifiableMap;

/**
 * Serialized objects are stored as follows:
 * <ul>
 *	<li>A 4-byte integer number giving the number of objects in the collection
 *		- the persisted size.</li>
 *	<li>For each object:</li>
 *	<ul>
 *		<li>For all standard fields (fields <b>without</b> the
 *		{@link PackedBits} annotation), written in alphabetical ordering:</li>
 *		<ul>
 *			<li>Written out in their natural form. For strings, this implies
 *			writing an <i>int</i> for the string's length and then the
 *			individual bytes.</li>
 *		</ul>
 *		<li>Packed fields are written in alphabetical ordering:</li>
 *		<ul>
 *			<li>Packed values are written with their lower {@code n} bits
 *			specified by the annotation and are sign-extended from that width
 *			when read back, so the user <b>must</b> be careful to declare
 *			fields according to their actual contents.</li>
 *			<li>The individual field values are written most significant bit
 *			first, filling each byte from its lowest bit upwards. The packed
 *			bits are padded to a whole number of bytes.</li>
 *		</ul>
 *	</ul>
 * </ul>
 */
public class ObjectReader
{
	private static Map<Class<?>, ConstantReader> placeholders;
	private static Map<Class<?>, TypeMarker> packedTypes;
	private static Map<Class<?>, StandardReader> standardReaders;
	private static Map<Class<?>, PackedReader> packedReaders;
	private static org.joda.time.format.DateTimeFormatter dateFormat = org.joda.time.format.DateTimeFormat
		.forPattern("yyyyMMddHHmmss");
	private static Comparator<Field> fieldNameComparator = new Comparator<Field>()
	{
		@Override
		public int compare(Field field1, Field field2)
		{
			return field1.getName().compareTo(field2.getName());
		}
	};

	/**
	 * Field order and packed-byte sizing for one persisted class. Readers and builder fields are
	 * matched to this by list index.
	 */
	private static class FieldLayout
	{
		/**
		 * List of fields that are not packed.
		 */
		final List<Field> standardFields = newList();

		/**
		 * List of packed fields.
		 */
		final List<Field> packedFields = newList();

		/**
		 * Number of bits taken up by the contents of {@link #packedFields},
		 * rounded up to whole bytes.
		 */
		int packedBitCount = 0;

		/**
		 * List of widths of fields at the same index in
		 * {@link #packedFields}.
		 */
		final List<Integer> packedWidths = newList();

		/**
		 * Pre-allocated array of bits for packed fields.
		 */
		final byte[] packedBytes;

		public FieldLayout(Class<?> klass)
		{
			final boolean classHasAnnotation = klass
				.isAnnotationPresent(Persisted.class);

			/** Build a list of all persisted fields. */
			Field[] declaredFields = klass.getDeclaredFields();
			for (Field field : declaredFields)
			{
				// A class-level Persisted makes every field count. Otherwise only the annotated
				// fields do.
				if (!classHasAnnotation
					&& !field.isAnnotationPresent(Persisted.class))
				{
					continue;
				}
				if (Modifier.isStatic(field.getModifiers()))
				{
					continue;
				}

				if (field.isAnnotationPresent(PackedBits.class))
				{
					packedFields.add(field);
				}
				else
				{
					standardFields.add(field);
				}
			}
			// Sorting by name fixes the on-disk order, so renaming a field changes where it is
			// read from.
			Collections.sort(standardFields, fieldNameComparator);
			Collections.sort(packedFields, fieldNameComparator);

			/** Collect all possible packed field widths. */
			for (Field field : packedFields)
			{
				final int bits = field.getAnnotation(PackedBits.class).bits();
				packedWidths.add(Integer.valueOf(bits));
				packedBitCount += bits;
			}
			// Round up to whole bytes. For example, widths 3 and 7 give 10 bits, which becomes 16
			// bits and a 2-byte packedBytes.
			if (packedBitCount % 8 != 0)
			{
				packedBitCount = ((packedBitCount / 8) + 1) * 8;
			}

			packedBytes = new byte[packedBitCount / 8];
		}
	}

	/**
	 * Maps the class's persisted fields onto same-named fields of its Builder. This is where the
	 * values are actually stored during reading.
	 */
	private static class BuilderFields
	{
		/**
		 * The builder class itself.
		 */
		Class<?> builderClass;

		/**
		 * List of fields in the builder that correspond to the class' list of
		 * {@link FieldLayout#standardFields}.
		 */
		List<Field> standardFields = newList();

		/**
		 * List of fields in the builder that correspond to the class' list of
		 * {@link FieldLayout#packedFields}.
		 */
		List<Field> packedFields = newList();

		/**
		 * After this constructs, {@link #standardFields} and
		 * {@link #packedFields} will contain elements corresponding to the
		 * internal type's standard and packed fields.
		 *
		 * @param klass
		 *	The enclosing class being built by the builder.
		 * @param standardFields
		 *	List of standard (non-packed) fields of {@code klass}.
		 * @param packedFields
		 *	List of packed fields of {@code klass}.
		 */
		public BuilderFields(Class<?> klass,
			List<Field> standardFields,
			List<Field> packedFields)
		{
			/**
			 * Find class's builder.
			 */

			Class<?>[] declaredClasses = klass.getDeclaredClasses();
			this.builderClass = null;
			// Only the first nested class implementing Builder is used.
			for (Class<?> candidate : declaredClasses)
			{
				if (Builder.class.isAssignableFrom(candidate))
				{
					builderClass = candidate;
					break;
				}
			}

			Tracer.setTrace(this.builderClass != null,
				"class " + klass.getName() + " does not have a Builder!");

			/**
			 * Find matching builder fields.
			 */
			Field[] declaredFields = builderClass.getDeclaredFields();

			for (Field classField : standardFields)
			{
				for (Field builderField : declaredFields)
				{
					// Builder fields are matched purely by name. A missing name leaves the lists
					// shorter, which the size checks below detect.
					if (!classField.getName().equals(builderField.getName()))
					{
						continue;
					}

					Tracer.setTrace(
						classField.getType() == builderField.getType()
							|| Builder.class
								.isAssignableFrom(builderField.getType()),
						"builder of " + klass.getName()
							+ " declares field " + builderField.getName()
							+ " with different type than enclosing class");
					this.standardFields.add(builderField);
					break;
				}
			}

			for (Field classField : packedFields)
			{
				for (Field builderField : declaredFields)
				{
					if (!classField.getName().equals(builderField.getName()))
					{
						continue;
					}

					this.packedFields.add(builderField);
					break;
				}
			}

			Tracer.setTrace(
				this.standardFields.size() == standardFields.size(),
				"builder of " + klass.getName()
					+ " does not have the same standard fields!");
			Tracer.setTrace(
				this.packedFields.size() == packedFields.size(),
				"builder of " + klass.getName()
					+ " does not have the same packed fields!");

			// Sorting by name again makes index j here line up with index j in FieldLayout and
			// with the reader lists in readList.
			Collections.sort(this.standardFields, fieldNameComparator);
			Collections.sort(this.packedFields, fieldNameComparator);
		}
	}

	static
	{
		/**
		 * Marker entries for persisted field types.
		 */
		Map<Class<?>, ConstantReader> placeholders = CollectionFactory
			.newMap();

		/**
		 * {@code boolean}.
		 */
		placeholders.put(Boolean.TYPE, new ConstantReader()
		{
		});
		/**
		 * {@code byte}.
		 */
		placeholders.put(Byte.TYPE, new ConstantReader()
		{
		});
		/**
		 * {@code char}.
		 */
		placeholders.put(Character.TYPE, new ConstantReader()
		{
		});
		/**
		 * {@code short}.
		 */
		placeholders.put(Short.TYPE, new ConstantReader()
		{
		});
		/**
		 * {@code int}.
		 */
		placeholders.put(Integer.TYPE, new ConstantReader()
		{
		});
		/**
		 * {@code long}.
		 */
		placeholders.put(Long.TYPE, new ConstantReader()
		{
		});
		/**
		 * {@code float}.
		 */
		placeholders.put(Float.TYPE, new ConstantReader()
		{
		});
		/**
		 * {@code double}.
		 */
		placeholders.put(Double.TYPE, new ConstantReader()
		{
		});
		/**
		 * {@code String}.
		 */
		placeholders.put(String.class, new ConstantReader()
		{

		});
		placeholders.put(char[].class, new ConstantReader()
		{
		});

		/**
		 * {@code Measurement}.
		 */
		placeholders.put(Measurement.class, new ConstantReader()
		{
		});

		/**
		 * Freeze the map.
		 */
		ObjectReader.placeholders = Collections.unmodifiableMap(placeholders);

		Map<Class<?>, TypeMarker> packedTypes = CollectionFactory
			.newMap();
		/**
		 * {@code boolean}.
		 */
		packedTypes.put(Boolean.TYPE, new TypeMarker()
		{
		});
		/**
		 * {@code byte}.
		 */
		packedTypes.put(Byte.TYPE, new TypeMarker()
		{
		});
		/**
		 * {@code char}.
		 */
		packedTypes.put(Character.TYPE, new TypeMarker()
		{
		});
		/**
		 * {@code short}.
		 */
		packedTypes.put(Short.TYPE, new TypeMarker()
		{
		});
		/**
		 * {@code int}.
		 */
		packedTypes.put(Integer.TYPE, new TypeMarker()
		{
		});
		/**
		 * {@code long}.
		 */
		packedTypes.put(Long.TYPE, new TypeMarker()
		{
		});
		/**
		 * {@code float}.
		 */
		packedTypes.put(Float.TYPE, new TypeMarker()
		{
		});
		/**
		 * {@code double}.
		 */
		packedTypes.put(Double.TYPE, new TypeMarker()
		{
		});

		/**
		 * Freeze packed types list.
		 */
		ObjectReader.packedTypes = unmodifiableMap(packedTypes);

		/**
		 * Add readers for standard types.
		 */
		Map<Class<?>, StandardReader> standardReaders = CollectionFactory
			.newMap();

		/**
		 * {@code boolean}.
		 */
		standardReaders.put(Boolean.TYPE, new ObjectReader.StandardReader()
		{
			@Override
			public void read(DataInputStream in,
				Field field,
				Object object) throws IOException, IllegalAccessException
			{
				field.setBoolean(object, in.readBoolean());
			}
		});

		/**
		 * {@code byte}.
		 */
		standardReaders.put(Byte.TYPE, new ObjectReader.StandardReader()
		{
			@Override
			public void read(DataInputStream in,
				Field field,
				Object object) throws IOException, IllegalAccessException
			{
				field.setByte(object, in.readByte());
			}
		});

		/**
		 * {@code char}.
		 */
		standardReaders.put(Character.TYPE, new ObjectReader.StandardReader()
		{
			@Override
			public void read(DataInputStream in,
				Field field,
				Object object) throws IOException, IllegalAccessException
			{
				field.setChar(object, in.readChar());
			}
		});

		/**
		 * {@code short}.
		 */
		standardReaders.put(Short.TYPE, new ObjectReader.StandardReader()
		{
			@Override
			public void read(DataInputStream in,
				Field field,
				Object object) throws IOException, IllegalAccessException
			{
				field.setShort(object, in.readShort());
			}
		});

		/**
		 * {@code int}.
		 */
		standardReaders.put(Integer.TYPE, new ObjectReader.StandardReader()
		{
			@Override
			public void read(DataInputStream in,
				Field field,
				Object object) throws IOException, IllegalAccessException
			{
				field.setInt(object, in.readInt());
			}
		});

		/**
		 * {@code long}.
		 */
		standardReaders.put(Long.TYPE, new ObjectReader.StandardReader()
		{
			@Override
			public void read(DataInputStream in,
				Field field,
				Object object) throws IOException, IllegalAccessException
			{
				field.setLong(object, in.readLong());
			}
		});

		/**
		 * {@code float}.
		 */
		standardReaders.put(Float.TYPE, new ObjectReader.StandardReader()
		{
			@Override
			public void read(DataInputStream in,
				Field field,
				Object object) throws IOException, IllegalAccessException
			{
				field.setFloat(object, in.readFloat());
			}
		});

		/**
		 * {@code double}.
		 */
		standardReaders.put(Double.TYPE, new ObjectReader.StandardReader()
		{
			@Override
			public void read(DataInputStream in,
				Field field,
				Object object) throws IOException, IllegalAccessException
			{
				field.setDouble(object, in.readDouble());
			}
		});

		/**
		 * {@code String}.
		 */
		standardReaders.put(String.class, new ObjectReader.StandardReader()
		{
			@Override
			public void read(DataInputStream in,
				Field field,
				Object object) throws IOException, IllegalAccessException
			{
				// Strings are an int byte count followed by that many UTF-8 bytes.
				int length = in.readInt();
				byte[] bytes = new byte[length];
				for (int i = 0; i < bytes.length; i++)
				{
					bytes[i] = in.readByte();
				}
				field.set(object, new String(bytes, Charset.forName("UTF-8")));
			}
		});

		/**
		 * {@code char[]}.
		 */
		standardReaders.put(char[].class, new ObjectReader.StandardReader()
		{
			@Override
			public void read(DataInputStream in,
				Field field,
				Object object) throws IOException, IllegalAccessException
			{
				int length = in.readInt();
				// A length of -1 leaves the field at its current value.
				if (length == -1) return;
				char[] chars = new char[length];
				for (int i = 0; i < length; i++)
				{
					chars[i] = in.readChar();
				}
				field.set(object, chars);
			}
		});

		/**
		 * {@code LocalDateTime}.
		 */
		standardReaders.put(LocalDateTime.class, new ObjectReader.StandardReader()
		{
			@Override
			public void read(DataInputStream in,
				Field field,
				Object object) throws IOException, IllegalAccessException
			{
				// The long holds the date as decimal digits in the yyyyMMddHHmmss pattern.
				// Negative values and digits that do not parse leave the field unset.
				long timeEpoch = in.readLong();
				if (timeEpoch >= 0)
				{
					String timeString = Long.toString(timeEpoch);
					try
					{
						field.set(object, LocalDateTime.parse(timeString, dateFormat));
					}
					catch (IllegalArgumentException e)
					{
					}
				}
			}
		});

		/**
		 * {@code Measurement}.
		 */
		standardReaders.put(Measurement.class, new ObjectReader.StandardReader()
		{
			@Override
			public void read(DataInputStream in, Field field, Object object)
				throws IOException, IllegalAccessException
			{
				// A Measurement field is stored as a nested list. Only its first element is used.
				try
				{
					List<Builder<Measurement>> builders =
						readList(Measurement.class, in);
					if (!builders.isEmpty())
					{
						Measurement.MeasurementBuilder builder =
							(Measurement.MeasurementBuilder) builders.get(0);
						// The kind and flag bytes follow the nested list only when it is
						// non-empty. A negative kind byte leaves kind unset, and otherwise it
						// indexes Types.Kind.values().
						byte kindByte = in.readByte();
						if (kindByte >= 0)
						{
							builder.kind = Types.Kind.values()[kindByte];
						}
						builder.flag = in.readBoolean();
						field.set(object, builder);
					}
				}
				catch (InstantiationException e)
				{
					throw new IOException(e);
				}
			}
		});

		/**
		 * Freeze the standard readers.
		 */
		ObjectReader.standardReaders = unmodifiableMap(standardReaders);

		/**
		 * Add readers for packed types.
		 */
		Map<Class<?>, PackedReader> packedReaders = CollectionFactory
			.newMap();

		/**
		 * {@code boolean}.
		 */
		packedReaders.put(Boolean.TYPE, new PackedReader()
		{
			@Override
			public void read(byte[] data,
				int bitOffset,
				int width,
				Field field,
				Object object) throws IllegalAccessException
			{
				// Only the lowest bit of the packed value decides the boolean.
				field.setBoolean(object,
					(byte) (readBits(data, bitOffset, width, 1) & 0x1) > 0);
			}
		});

		/**
		 * {@code byte}.
		 */
		packedReaders.put(Byte.TYPE, new PackedReader()
		{
			@Override
			public void read(byte[] data,
				int bitOffset,
				int width,
				Field field,
				Object object) throws IllegalAccessException
			{
				field.setByte(object, (byte) readBits(data, bitOffset, width, 8));
			}
		});

		/**
		 * {@code char}.
		 */
		packedReaders.put(Character.TYPE, new PackedReader()
		{
			@Override
			public void read(byte[] data,
				int bitOffset,
				int width,
				Field field,
				Object object) throws IllegalAccessException
			{
				field.setChar(object, (char) readBits(data, bitOffset, width, 16));
			}
		});

		/**
		 * {@code short}.
		 */
		packedReaders.put(Short.TYPE, new PackedReader()
		{
			@Override
			public void read(byte[] data,
				int bitOffset,
				int width,
				Field field,
				Object object) throws IllegalAccessException
			{
				field.setShort(object, (short) readBits(data, bitOffset, width, 16));
			}
		});

		/**
		 * {@code int}.
		 */
		packedReaders.put(Integer.TYPE, new PackedReader()
		{
			@Override
			public void read(byte[] data,
				int bitOffset,
				int width,
				Field field,
				Object object) throws IllegalAccessException
			{
				field.setInt(object, (int) readBits(data, bitOffset, width, 32));
			}
		});

		/**
		 * {@code long}.
		 */
		packedReaders.put(Long.TYPE, new PackedReader()
		{
			@Override
			public void read(byte[] data,
				int bitOffset,
				int width,
				Field field,
				Object object) throws IllegalAccessException
			{
				field.setLong(object, readBits(data, bitOffset, width, 64));
			}
		});

		/**
		 * {@code float}.
		 */
		packedReaders.put(Float.TYPE, new PackedReader()
		{
			@Override
			public void read(byte[] data,
				int bitOffset,
				int width,
				Field field,
				Object object) throws IllegalAccessException
			{
				// The packed bits are sign-extended to the given width, then reinterpreted as the
				// float's raw bit pattern.
				field.setFloat(object,
					Float.intBitsToFloat((int) readBits(data, bitOffset, width, 32)));
			}
		});

		/**
		 * {@code double}.
		 */
		packedReaders.put(Double.TYPE, new PackedReader()
		{
			@Override
			public void read(byte[] data,
				int bitOffset,
				int width,
				Field field,
				Object object) throws IllegalAccessException
			{
				field.setDouble(object,
					Double.longBitsToDouble(readBits(data, bitOffset, width, 64)));
			}
		});

		/**
		 * Freeze the packed readers.
		 */
		ObjectReader.packedReaders = unmodifiableMap(packedReaders);
	}

	/**
	 * Reads a list of objects of class {@code klass} from the supplied input
	 * stream {@code in}.
	 */
	protected static <T> List<Builder<T>> readList(Class<T> klass,
		DataInputStream in)
		throws IOException, IllegalAccessException, InstantiationException
	{
		// Builds one Builder per stored object, in stream order. Builders are returned unbuilt so
		// callers can adjust them first.
		List<Builder<T>> list = newList();

		int size = 0;
		try
		{
			// An unreadable count is treated as zero, so an empty or truncated file yields an
			// empty list.
			size = in.readInt();
		}
		catch (IOException e)
		{
		}
		if (size == 0) return list;

		/**
		 * Perform reflection gymnastics....
		 */
		FieldLayout fieldLayout = new FieldLayout(klass);
		BuilderFields builderFields = new BuilderFields(klass,
			fieldLayout.standardFields, fieldLayout.packedFields);

		List<StandardReader> standardReaders = newList();
		List<PackedReader> packedReaders = newList();

		for (Field field : fieldLayout.standardFields)
		{
			StandardReader reader = ObjectReader.standardReaders.get(
				field.getType());
			Tracer.setTrace(reader != null,
				"missing standard reader for type " + field.getType());
			standardReaders.add(reader);
		}
		for (Field field : fieldLayout.packedFields)
		{
			PackedReader reader = ObjectReader.packedReaders.get(
				field.getType());
			Tracer.setTrace(reader != null,
				"missing packed reader for type " + field.getType());
			packedReaders.add(reader);
		}

		for (int i = 0; i < size; i++)
		{
			// Relies on the builder class having an accessible no-argument constructor. Otherwise
			// the reflection exceptions propagate.
			Builder<T> builder = (Builder<T>) builderFields.builderClass.newInstance();

			/**
			 * Read in standard fields. They are stored with their MSB first
			 * and in alphabetical order.
			 */
			for (int j = 0; j < builderFields.standardFields.size(); j++)
			{
				Field field = builderFields.standardFields.get(j);
				standardReaders.get(j).read(in, field, builder);
			}

			/**
			 * Read packed fields. The order in which packed fields are read
			 * should correspond exactly to the order in which they were
			 * written.
			 */
			Arrays.fill(fieldLayout.packedBytes, (byte) 0);
			// packedBytes is shared by all objects of this call. Every byte is overwritten here,
			// so no value carries over from the previous object.
			for (int j = 0; j < fieldLayout.packedBytes.length; j++)
			{
				fieldLayout.packedBytes[j] = in.readByte();
			}

			int bitOffset = 0;
			for (int j = 0; j < builderFields.packedFields.size(); j++)
			{
				Field field = builderFields.packedFields.get(j);
				PackedReader reader = packedReaders.get(j);

				int fieldBits = fieldLayout.packedWidths.get(j);

				reader.read(fieldLayout.packedBytes, bitOffset, fieldBits, field, builder);
				// Offsets accumulate in sorted field order. For example, widths 3 and 5 read bits
				// 0–2 and then bits 3–7.
				bitOffset += fieldBits;
			}

			list.add(builder);
		}

		return list;
	}

	/**
	 * Raw reader of standard types.
	 */
	private static abstract class StandardReader
	{
		public abstract void read(DataInputStream in,
			Field field,
			Object object) throws IOException, IllegalAccessException;
	}

	/**
	 * Raw reader of packed types.
	 */
	private static abstract class PackedReader
	{
		public abstract void read(byte[] data,
			int bitOffset,
			int width,
			Field field,
			Object object) throws IllegalAccessException;

		/**
		 * Reads {@code keepBits} from {@code fullBits}, starting at
		 * {@code firstBit} (0-based). Bits above {@code pertinentBits} are
		 * read as zero; the result is sign-extended from {@code keepBits}.
		 */
		protected long readBits(byte[] fullBits,
			int firstBit,
			int keepBits,
			int pertinentBits)
		{
			// Reads keepBits bits starting at firstBit. Within each byte the bits go from lowest
			// upward, and the first bit read becomes the most significant bit of the result.
			Tracer.setTrace(keepBits > 0 && keepBits <= 64, "keepBits out of range: " + keepBits);

			long value = 0;
			for (int i = keepBits; i > 0; i--)
			{
				byte currentBit = 0;
				// Bits beyond pertinentBits are still consumed, so firstBit advances, but they
				// contribute zero.
				if (i <= pertinentBits)
				{
					currentBit = (byte) ((fullBits[firstBit / 8] >> (firstBit % 8)) & 0x1);
				}
				// For example, with keepBits 3 and stream bits 1, 0, 1, value becomes binary 101,
				// which is 5.
				value |= ((long) currentBit) << (i - 1);
				firstBit++;
			}

			int shiftBits = 64 - keepBits;
			// Arithmetic shift sign-extends from keepBits. The 3-bit 101 becomes -3, while
			// keepBits 64 leaves the value unchanged.
			value = ((value << shiftBits) >> shiftBits);
			return value;
		}
	};

	/**
	 * Marker for a type that can be packed.
	 */
	private static abstract class TypeMarker
	{
	}

	/**
	 * Marker for a persisted field type.
	 */
	private static abstract class ConstantReader
	{
	}
}
