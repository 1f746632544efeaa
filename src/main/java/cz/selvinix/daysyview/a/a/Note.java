/*
 * Holds a note's id, text and coitus flag, and the two-argument constructor sets coitus to false.
 * NoteBuilder gathers the same fields mutably and build forwards them unchanged, so an untouched
 * builder yields id 0, null text and false.
 */
package cz.selvinix.daysyview.a.a;

import cz.selvinix.daysyview.b.Builder;
import cz.selvinix.daysyview.b.PackedBits;
import cz.selvinix.daysyview.b.Persisted;

/**
 * The note of a measurement, stored in note.pers under the measurement's id.
 */
@Persisted
public class Note
{
	public final int id;
	public final String text;
	@PackedBits(bits = 1)
	public final boolean coitus;

	public Note(int id, String text)
	{
		this(id, text, false);
	}

	public Note(int id, String text, boolean coitus)
	{
		this.id = id;
		this.text = text;
		this.coitus = coitus;
	}

	public static class NoteBuilder implements Builder<Note>
	{
		public int id;
		public String text;
		public boolean coitus;

		@Override
		public Note build()
		{
			return new Note(id, text, coitus);
		}
	}
}
