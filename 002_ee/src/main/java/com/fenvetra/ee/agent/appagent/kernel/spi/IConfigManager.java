/*
 * Contract for the agent's configuration manager. It is initialized with a lifecycle manager, then
 * hands out per-service configuration, bootstrap info, the configuration channel, node properties,
 * the runtime directory and a trust store. It lets callers register listeners for changes to
 * service data, named properties, agent XML and files.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;
import com.fenvetra.ee.agent.configuration.impl.ConfigException;

import java.security.KeyStore;
import java.util.Collection;

public interface IConfigManager 
{
	/**
	 * The only method here declared to throw ConfigException, so it is the point where a
	 * configuration failure at startup is reported.
	 */
	public void initialize(ILifeCycleManager lifeCycleManager) throws ConfigException;
	public IConfigurationChannel getIConfigChannel();
	public IServiceInfo getServiceConfig(String serviceName);
	public IServiceBootStrapRepository getServiceBootstapInfo(); 
	
	public void registerConfigDataChangeListener(String serviceName,IServiceConfigListenerBase l);
	/**
	 * Three overloads register the same listener for one property name, an array of names or a
	 * collection of names.
	 */
	public void registerConfigPropertyChangeListener(String serviceName, String propertyName, IServicePropertyListener l);
	public void registerConfigPropertyChangeListener(String serviceName, String[] propertyNames, IServicePropertyListener l);
	public void registerConfigPropertyChangeListener(String serviceName, Collection<String> propertyNames, IServicePropertyListener l);
	public void registerAgentXMLConfigChangeListener(String serviceName, IAgentXMLServiceConfigListener l);
	/**
	 * Keyed by file name rather than service name, unlike the other registration methods.
	 */
	public void registerConfigFileChange(String fileName, IConfigFileChangeListener l);
	// for injection frameworks
	public void registerConfigPropertyChangeListener(Object listener);
	
	public void shutdown();
	
	public String getNodeProperty(String propertyName);
	
	public String getAgentRuntimeDir();
	
	public KeyStore getTrustStore();
	

}
