package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

/**
 * Matches one method of the class with exactly the given name.
 */
public class MatchClassNameFilter extends ClassMethodFilter
{
    public MatchClassNameFilter(String dottedClassName, MethodInfo method)
    {
        super(ClassMatchType.NAME, dottedClassName, method.getName(), method.getDescriptor(), null);
    }
}
