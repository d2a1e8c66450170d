package com.fenvetra.ee.agent.appagent.services.bciengine.notification;

/**
 * Told of each class a retransform request has retransformed.
 */
public interface ClassTransformationCallback
{
    void classTransformed(Class<?> clazz);
}
