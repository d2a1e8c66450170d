package dagger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a provider method that has no counterpart in the .NET agent.
 */
@Target(ElementType.METHOD)
public @interface DotNetExclude
{
}
