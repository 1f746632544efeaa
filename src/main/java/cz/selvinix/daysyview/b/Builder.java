/*
 * Produces a T from the values currently set on the builder's fields.
 */
package cz.selvinix.daysyview.b;

public interface Builder<T>
{
	T build();
}
