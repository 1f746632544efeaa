package cz.selvinix.daysyview.a.a;

public class Types
{
	/**
	 * Stored by ordinal: keep the order.
	 */
	public enum Kind
	{
		/**
		 * New kinds go after PREDICTED, so stored ordinals keep their meaning.
		 */
		MEASURED,
		PREDICTED
	}
}
