package cz.selvinix.daysyview.b;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The {@link Persisted} annotation can be applied to classes and fields.
 * <br/><br/>
 * If a class is annotated with this, all its non-static fields are treated as
 * {@link Persisted}.
 * <br/><br/>
 * Fields annotated with {@link Persisted} are read back from a file. Further
 * requirements/restrictions apply:
 * <ul>
 *	<li>The class containing the field <b>must</b> have a nested class
 * 	implementing {@link Builder} of the enclosing class' type, which,
 * 	when built, will return an object of that type.</li>
 * 	<li>The {@link Builder} must have all the corresponding fields, with the
 * 	same names but with types either corresponding exactly to the enclosing
 * 	class or being {@link Builder}s of object types</li>
 * </ul>
 */
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Persisted
{

}
