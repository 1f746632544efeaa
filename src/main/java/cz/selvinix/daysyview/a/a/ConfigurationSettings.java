/*
 * Holds the serial number of the older app's settings; ConfigurationBuilder collects it in a
 * mutable field, and build hands it to the constructor, null if never set.
 */
package cz.selvinix.daysyview.a.a;

import cz.selvinix.daysyview.b.Builder;
import cz.selvinix.daysyview.b.Persisted;

/**
 * The older app's settings, stored in configuration_settings.pers.
 */
@Persisted
public class ConfigurationSettings
{
	public final String serialNumber;

	public ConfigurationSettings(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public static class ConfigurationBuilder implements Builder<ConfigurationSettings>
	{
		public String serialNumber;

		@Override
		public ConfigurationSettings build()
		{
			return new ConfigurationSettings(serialNumber);
		}
	}
}
