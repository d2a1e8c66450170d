package com.fenvetra.ee.agent.debug;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends the agent's debug events to the listeners registered for them.
 */
public class AgentDebugEventSender
{
    /**
     * Set while someone listens to the BT registration channel.
     */
    public static boolean hasBTChannelListeners;

    private final List<ILogListener> logListeners = new CopyOnWriteArrayList<ILogListener>();

    public interface ILogListener
    {
        void onLogEvent(String type, Object msg, Throwable throwable);
    }

    public void addLogListener(ILogListener listener) {
        logListeners.add(listener);
    }

    public boolean hasLogListeners() {
        return !logListeners.isEmpty();
    }

    public void sendLogEvent(String type, Object msg, Throwable throwable) {
        for (ILogListener listener : logListeners) {
            listener.onLogEvent(type, msg, throwable);
        }
    }
}
