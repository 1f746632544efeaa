/*
 * Reads the app's persisted lists from private files: ObjectReader turns each file into builders,
 * which are then built into model objects. load fills a DataMode with measurements and
 * configuration settings, and loadNotes returns notes keyed by their id. A file that fails to open
 * or read with an IOException counts as empty. A reflection error, or a failure to close a stream,
 * makes either method return null. Both methods are synchronized on the class, so they never run
 * at the same time.
 */
package cz.selvinix.daysyview.b;

import android.content.Context;
import android.util.SparseArray;

import androidx.core.util.AtomicFile;

import cz.selvinix.daysyview.a.DataMode;
import cz.selvinix.daysyview.a.a.ConfigurationSettings;
import cz.selvinix.daysyview.a.a.Measurement;
import cz.selvinix.daysyview.a.a.Note;
import cz.selvinix.daysyview.c.CollectionFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import static cz.selvinix.daysyview.c.CollectionFactory.first;
import static cz.selvinix.daysyview.c.CollectionFactory.newList;
import static cz.selvinix.daysyview.c.CollectionFactory.newSparseArray;

public class DataLoader
{
	/**
	 * Returns null only on a reflection error or a close failure; otherwise missing files just
	 * leave measurements empty and configurationSettings unset.
	 */
	public synchronized static DataMode load(Context context)
	{
		DataMode.SettingsBuilder settings = new DataMode.SettingsBuilder();

		// objectTypes and objectFileNames are parallel lists. Index 0 must stay Measurement and
		// index 1 ConfigurationSettings, because the results are picked out by position below.
		List<Class<?>> objectTypes = newList();
		List<String> objectFileNames = newList();
		objectTypes.add(Measurement.class);
		objectTypes.add(ConfigurationSettings.class);
		objectFileNames.add("measurement.pers");
		objectFileNames.add("configuration_settings.pers");


		List<List<?>> loadedObjects = CollectionFactory.newList();
		for (int i = 0; i < objectTypes.size(); i++)
		{
			Class<?> type = objectTypes.get(i);
			AtomicFile file = openFile(context, objectFileNames.get(i));

			DataInputStream in = null;
			try
			{
				try
				{
					in = new DataInputStream(new BufferedInputStream(file.openRead()));
					loadedObjects.add(ObjectReader.readList(type, in));
				}
				catch (IOException e)
				{
					// The empty placeholder keeps positions 0 and 1 aligned, so a missing file
					// yields no data instead of an error.
					loadedObjects.add(Collections.emptyList());
				}
				finally
				{
					// An IOException thrown by close escapes to the outer catch and aborts the
					// whole load with null.
					if (in != null) in.close();
				}
			}
			catch (IllegalAccessException | InstantiationException | IOException e)
			{
				e.printStackTrace();
				return null;
			}
		}

		for (Object measurement : loadedObjects.get(0))
		{
			settings.measurements.add(((Measurement.MeasurementBuilder) measurement).build());
		}
		ConfigurationSettings.ConfigurationBuilder configurationBuilder =
			(ConfigurationSettings.ConfigurationBuilder) first(loadedObjects.get(1));
		// With no configuration entry, configurationSettings on the settings builder is left as it
		// was.
		if (configurationBuilder != null)
		{
			settings.configurationSettings = configurationBuilder.build();
		}

		return settings.build();
	}

	public synchronized static SparseArray<Note> loadNotes(Context context)
	{
		AtomicFile file = openFile(context, "note.pers");

		DataInputStream in = null;
		try
		{
			try
			{
				in = new DataInputStream(new BufferedInputStream(file.openRead()));
				List<Builder<Note>> builders = ObjectReader.readList(Note.class, in);
				SparseArray<Note> notes = newSparseArray();
				for (Builder<Note> builder : builders)
				{
					Note note = builder.build();
					// SparseArray.put replaces an existing entry, so for duplicate ids the later
					// note in the file wins.
					notes.put(note.id, note);
				}
				return notes;
			}
			catch (IOException e)
			{
				return CollectionFactory.newSparseArray();
			}
			finally
			{
				if (in != null) in.close();
			}
		}
		catch (IllegalAccessException | InstantiationException | IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private static AtomicFile openFile(Context context, String fileName)
	{
		// getFileStreamPath resolves the name inside the app's private files directory, and
		// AtomicFile wraps that path for reading.
		File file = context.getFileStreamPath(fileName);
		return new AtomicFile(file);
	}
}
