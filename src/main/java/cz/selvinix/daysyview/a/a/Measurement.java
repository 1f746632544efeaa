package cz.selvinix.daysyview.a.a;

import cz.selvinix.daysyview.b.Builder;
import cz.selvinix.daysyview.b.PackedBits;
import cz.selvinix.daysyview.b.Persisted;

import org.joda.time.LocalDateTime;

/**
 * A day's measurement as the older app stored it in measurement.pers.
 */
@Persisted
public class Measurement
{
	public final int id;
	public final LocalDateTime date;
	@PackedBits(bits = 1)
	public final boolean coitus;

	public Measurement(int id, LocalDateTime date, boolean coitus)
	{
		this.id = id;
		this.date = date;
		this.coitus = coitus;
	}

	public static class MeasurementBuilder implements Builder<Measurement>
	{
		public int id;
		public LocalDateTime date;
		public boolean coitus;
		/**
		 * Read only after a measurement nested in another persisted object.
		 */
		public Types.Kind kind;
		public boolean flag;

		@Override
		public Measurement build()
		{
			// Only id, date and coitus reach the Measurement.
			return new Measurement(id, date, coitus);
		}
	}
}
