/*
 * Serves the agent's node settings from AgentProperties and registers the node with the controller
 * through the AgentConfigurationChannel given at construction. The channel has no machine or node
 * ids until initialize has run. registerConfigPropertyChangeListener pushes each annotated setting
 * into a listener by reflection. It uses convert to turn the text into the setter's parameter
 * type. These are the only parts of IConfigManager that work. The per-service, XML, file and
 * trust-store methods throw UnsupportedOperationException, and shutdown does nothing.
 */
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentXMLServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigFileChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceBootStrapRepository;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceConfigListenerBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.util.Collection;

/**
 * The agent's configuration: node properties are the fenvetra.KEY settings of AgentProperties;
 * initializing registers the node with the controller through the configuration channel.
 */
public class AgentConfigManager implements IConfigManager
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.AgentConfigManager");

    private final AgentProperties agentProperties;

    private final AgentConfigurationChannel configChannel;

    public AgentConfigManager(AgentProperties agentProperties, AgentConfigurationChannel configChannel) {
        this.agentProperties = agentProperties;
        this.configChannel = configChannel;
    }

    public void initialize(ILifeCycleManager lifeCycleManager) {
        // Registration failures are caught and logged inside registerNode, so initialize returns
        // normally even when the controller cannot be reached; the lifeCycleManager argument is
        // not used.
        configChannel.registerNode();
    }

    public IConfigurationChannel getIConfigChannel() {
        return configChannel;
    }

    /**
     * Calls each public NodeProperty setter of listener with the property's configured value, or
     * its default, converted to the setter's parameter type (String, or a type with a static
     * valueOf(String): the primitive wrappers and enums).
     */
    public void registerConfigPropertyChangeListener(Object listener) {
        // getMethods lists only public methods, inherited ones included, so a NodeProperty setter
        // that is not public is never called.
        for (Method setter : listener.getClass().getMethods()) {
            NodeProperty property = setter.getAnnotation(NodeProperty.class);
            // Only a one-parameter method can take the single converted value; other annotated
            // methods are skipped.
            if (property == null || setter.getParameterCount() != 1) {
                continue;
            }
            // The configured value wins. The annotation's defaultValue is used only when
            // AgentProperties has no value for the key.
            String value = getNodeProperty(property.key());
            try {
                // Each setter has its own try, so one failing conversion or setter leaves the
                // others applied. Example: an int setter whose key is configured as " 42 " gets
                // Integer 42, which invoke unboxes.
                setter.invoke(listener, convert(value != null ? value : property.defaultValue(), setter.getParameterTypes()[0]));
            } catch (Exception e) {
                // The message shows the configured value, so it reads [null] when it was the
                // default that failed.
                logger.warn("Unable to set node property " + property.key() + " to [" + value + "] on " + listener, e);
            }
        }
    }

    private static Object convert(String value, Class<?> type) throws Exception {
        // wrap turns a primitive into its wrapper, e.g. int into Integer, and leaves reference
        // types as they are, so one valueOf lookup serves both.
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        // Strings pass through untrimmed; other values are trimmed first. A type without a static
        // valueOf(String) raises NoSuchMethodException, and an unparsable number surfaces as
        // InvocationTargetException; the caller logs both. Boolean.valueOf gives false, not an
        // error, for any text other than "true" in any letter case.
        return boxed == String.class ? value : boxed.getMethod("valueOf", String.class).invoke(null, value.trim());
    }

    public String getNodeProperty(String propertyName) {
        // Returns null for an unset key, which listener registration takes as the signal to use
        // the annotation's default.
        return agentProperties.getProperty(propertyName);
    }

    public String getAgentRuntimeDir() {
        return agentProperties.getRuntimeDir();
    }

    public void shutdown() {
    }

    public IServiceInfo getServiceConfig(String serviceName) {
        throw new UnsupportedOperationException("service configuration");
    }

    public IServiceBootStrapRepository getServiceBootstapInfo() {
        throw new UnsupportedOperationException("service bootstrap information");
    }

    public void registerConfigDataChangeListener(String serviceName, IServiceConfigListenerBase l) {
        throw new UnsupportedOperationException("service configuration listeners");
    }

    public void registerConfigPropertyChangeListener(String serviceName, String propertyName, IServicePropertyListener l) {
        throw new UnsupportedOperationException("service property listeners");
    }

    public void registerConfigPropertyChangeListener(String serviceName, String[] propertyNames, IServicePropertyListener l) {
        throw new UnsupportedOperationException("service property listeners");
    }

    public void registerConfigPropertyChangeListener(String serviceName, Collection<String> propertyNames, IServicePropertyListener l) {
        throw new UnsupportedOperationException("service property listeners");
    }

    public void registerAgentXMLConfigChangeListener(String serviceName, IAgentXMLServiceConfigListener l) {
        throw new UnsupportedOperationException("agent XML configuration listeners");
    }

    public void registerConfigFileChange(String fileName, IConfigFileChangeListener l) {
        throw new UnsupportedOperationException("configuration file listeners");
    }

    public KeyStore getTrustStore() {
        throw new UnsupportedOperationException("trust store");
    }
}
