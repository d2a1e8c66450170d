package dagger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class that the agent's object graph builds by hand.
 */
@Target(ElementType.TYPE)
public @interface CustomImpl
{
}
