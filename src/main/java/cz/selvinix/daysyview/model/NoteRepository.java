package cz.selvinix.daysyview.model;

import android.content.Context;
import android.util.SparseArray;

import cz.selvinix.daysyview.a.a.Measurement;
import cz.selvinix.daysyview.a.a.Note;
import cz.selvinix.daysyview.b.DataLoader;

/**
 * The older app's notes, read from its stored files each time an instance is asked for.
 */
public class NoteRepository
{
	private final SparseArray<Note> notes;

	private NoteRepository(Context context)
	{
		notes = DataLoader.loadNotes(context);
	}

	public static NoteRepository getInstance(Context context)
	{
		// A new instance on every call, so notes written since the last call are seen.
		return new NoteRepository(context);
	}

	/**
	 * True when the note stored for the measurement marks coitus.
	 */
	public boolean isCoitus(Measurement measurement)
	{
		// Notes are keyed by the measurement's id; a measurement without a note counts as no
		// coitus.
		Note note = notes.get(measurement.id);
		return note != null && note.coitus;
	}
}
