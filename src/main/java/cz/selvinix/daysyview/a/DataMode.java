package cz.selvinix.daysyview.a;

import cz.selvinix.daysyview.a.a.Configuration2;
import cz.selvinix.daysyview.a.a.Measurement;

import java.util.List;

import static cz.selvinix.daysyview.c.CollectionFactory.newList;

/**
 * The older app's stored data: its measurements and its configuration.
 */
public class DataMode
{
	public final List<Measurement> measurements;
	public final Configuration2 configurationSettings;

	private DataMode(List<Measurement> measurements, Configuration2 configurationSettings)
	{
		this.measurements = measurements;
		this.configurationSettings = configurationSettings;
	}

	public static class SettingsBuilder
	{
		public List<Measurement> measurements = newList();
		public Configuration2 configurationSettings;

		public DataMode build()
		{
			return new DataMode(measurements, configurationSettings);
		}
	}
}
