package cz.selvinix.daysyview.a.a;

import cz.selvinix.daysyview.b.Builder;
import cz.selvinix.daysyview.b.Persisted;

/**
 * The older app's settings, stored in configuration_settings.pers.
 */
@Persisted
public class Configuration2
{
	public final String serialNumber;

	public Configuration2(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public static class ConfigurationBuilder implements Builder<Configuration2>
	{
		public String serialNumber;

		@Override
		public Configuration2 build()
		{
			return new Configuration2(serialNumber);
		}
	}
}
