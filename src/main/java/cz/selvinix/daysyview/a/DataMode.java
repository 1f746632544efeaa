/*
 * Pairs the older app's measurements with its configuration. The constructor is private, so
 * SettingsBuilder is how one is made. build passes the builder's own list, not a copy, so adding
 * to that list afterwards changes the built measurements too. configurationSettings stays null
 * unless set.
 */
package cz.selvinix.daysyview.a;

import cz.selvinix.daysyview.a.a.ConfigurationSettings;
import cz.selvinix.daysyview.a.a.Measurement;

import java.util.List;

import static cz.selvinix.daysyview.c.CollectionFactory.newList;

/**
 * The older app's stored data: its measurements and its configuration.
 */
public class DataMode
{
	public final List<Measurement> measurements;
	public final ConfigurationSettings configurationSettings;

	private DataMode(List<Measurement> measurements, ConfigurationSettings configurationSettings)
	{
		this.measurements = measurements;
		this.configurationSettings = configurationSettings;
	}

	public static class SettingsBuilder
	{
		public List<Measurement> measurements = newList();
		public ConfigurationSettings configurationSettings;

		public DataMode build()
		{
			return new DataMode(measurements, configurationSettings);
		}
	}
}
