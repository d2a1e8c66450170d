/*
 * Keeps, for each instrumentation property name, a set of class names. The sets are loaded from an
 * XML rules file under the node's runtime config directory, grown at runtime through
 * registerPropertyMatch, and written back whole by writeXML. During loadRules each loaded
 * property's full class set is pushed to the listener registered for that name. notifyListener
 * pushes a single class without storing it. Listeners must be added before loadRules to hear the
 * loaded values. Concurrent maps and copy-on-write sets let lookups and additions run alongside a
 * write.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IInstrumentationPropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.FileUtils;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriteException;
import com.fenvetra.ee.util.xml.XMLWriter;

import dagger.CustomImpl;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Dynamic property rules are read from the bcirules.xml file in the node's runtime config directory.
 * Each property can have a set of matched classes defined. Classes in this set will be associated
 * to the specific property defined in the XML file.
 */
@Singleton
@CustomImpl
public class DynamicRulesManager
{
    /**
     * Joined under the runtime config directory and node directory name in getRulesFile.
     */
    public static final String FILE_NAME = "bcirules.xml";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.DynamicRulesManager");

    /**
     * At most one listener per property name, because a later addListener replaces the earlier
     * one.
     */
    private final ConcurrentMap<String, IInstrumentationPropertyListener> listeners = new ConcurrentHashMap<String, IInstrumentationPropertyListener>();
    // staging area for properties
    private final ConcurrentMap<String, Set<String>> registeredPropertyMatches;

    private final IAgentInstallManager installManager;


    @Inject
    public DynamicRulesManager(IAgentInstallManager installManager)
    {
        registeredPropertyMatches = new ConcurrentHashMap<String, Set<String>>();
        this.installManager = installManager;
    }


    /**
     * For each property read, the comma-separated value is turned into a set, the listener (if
     * any) is notified, and then a copy is stored. Any exception from reading or from a listener
     * stops the loop and is only logged at info, so entries already processed stay stored while
     * the rest are skipped. A missing file loads nothing.
     */
    public void loadRules()
    {
        // read rules from XML
        try
        {
            Map<String, String> props = readXML();

            for (Map.Entry<String, String> entry : props.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();

                // parse class list
                Set<String> classNames = StringOperations.parseCommaSeparatedStringAsSet(value);

                // notify
                IInstrumentationPropertyListener listener = getListener(key);
                if (listener != null)
                    listener.instrumentationPropertyChanged(key, classNames);

                // store
                registeredPropertyMatches.put(key, new CopyOnWriteArraySet<String>(classNames));
            }
        } catch (Exception e)
        {
            logger.info("Could not parse Custom BCI Match Rules", e);
        }

        if (logger.isDebugEnabled())
        { logger.debug("Initialized DynamicsRulesManager"); }
    }

    public void addListener(String propertyName, IInstrumentationPropertyListener listener)
    {
        listeners.put(propertyName, listener);
        if (logger.isDebugEnabled())
        { logger.debug("Associated IInstrumentationPropertyListener [" + listener + "] to property [" + propertyName + "]"); }
    }

    /**
     * Sends only this one class and does not add it to registeredPropertyMatches. Returns whether
     * a listener existed.
     */
    public boolean notifyListener(String propertyName, String className)
    {
        IInstrumentationPropertyListener listener = listeners.get(propertyName);
        if (listener != null)
        {
            listener.instrumentationPropertyChanged(propertyName, Collections.singleton(className));
            return true;
        }
        return false;
    }

    public boolean isPropertyRegisteredForClass(String propertyName, String className)
    {
        Set<String> classNames = registeredPropertyMatches.get(propertyName);
        // An unknown property counts as not registered rather than failing.
        return classNames == null ? false : classNames.contains(className);
    }

    public void registerPropertyMatch(String propertyName, String className)
    {
        // putIfAbsent ensures that when two threads race, only one set is installed, and the get
        // below then returns that winning set. Adding a duplicate class name has no effect.
        if (!registeredPropertyMatches.containsKey(propertyName))
        { registeredPropertyMatches.putIfAbsent(propertyName, new CopyOnWriteArraySet<String>()); }

        Set<String> classNames = registeredPropertyMatches.get(propertyName);
        classNames.add(className);
    }

    IInstrumentationPropertyListener getListener(String propertyName)
    {
        return listeners.get(propertyName);
    }

    /**
     * Read <tt>bcirules.xml</tt> file to a map
     * @return The map read from file; a simple key-value pair
     */
	Map<String, String> readXML() throws IOException, SAXException, ParserConfigurationException
    {
        // An absent file yields an empty map, which makes loadRules a no-op.
        File rulesFile = getRulesFile();
        if(!rulesFile.exists())
        {
            if(logger.isDebugEnabled())
            { logger.debug("Rules file [" + rulesFile + "] does not exist on disk"); }
            return Collections.emptyMap();
        }
        logger.info("Reading current dynamic rules from [" + rulesFile.getCanonicalPath() + "]");

        // Starts empty so that a document without an instrumentation-properties child still
        // returns an empty map. The root element's name is never checked.
        Map<String, String> props = Collections.emptyMap();
        // read xml
        Document xmlDoc = XMLParseUtility.getXmlDocumentFromFile(rulesFile);

        // find first element
        Element propsNode = XMLParseUtility.getFirstDirectChildUnderWithName(xmlDoc.getDocumentElement(), "instrumentation-properties");

        if (propsNode != null)
        { props = XMLParseUtility.getPropertiesForElementAsMap(propsNode, "property"); }

        if(logger.isDebugEnabled())
        { logger.debug("Read properties [" + props + "] from rules file [" + rulesFile.getCanonicalPath() + "]"); }
        return props;
    }

    /**
     * Regenerates the whole file from the current in-memory map. It skips writing entirely when
     * the config directory has not been created.
     */
    public void writeXML() throws ParserConfigurationException, XMLWriteException
    {
        File rulesFile = getRulesFile();
        if(!rulesFile.getParentFile().exists())
        {
            logger.info("The config directory " + rulesFile.getParentFile() + " is not initialized, not writing " + rulesFile);
            return;
        }

        if(logger.isDebugEnabled())
        { logger.debug("Writing properties [" + registeredPropertyMatches + "] to file [" + rulesFile + "]"); }

        // create document
        XMLWriter xmlWriter = new XMLWriter();
        Document xmlDoc = xmlWriter.getDocument();

        // readXML ignores the root name and only looks for its instrumentation-properties child,
        // so this layout round-trips.
        Element rootElement = xmlDoc.createElement("multiple-inheritance-rules");
        xmlDoc.appendChild(rootElement);
        Element propRootElement = xmlDoc.createElement("instrumentation-properties");
        rootElement.appendChild(propRootElement);
        for(String property : registeredPropertyMatches.keySet())
        {
            Set<String> classNames = registeredPropertyMatches.get(property);
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("name", property);
            // Class names are joined with commas, the same form loadRules splits back into a set.
            attributes.put("value", StringOperations.convertToCommaSeparateString(classNames));

            // append to list
            xmlWriter.addTextNode(propRootElement, "property", attributes);
        }

        // write to file
        XMLWriter.saveToFile(xmlWriter.getDocument().getDocumentElement(), rulesFile);

        if (logger.isDebugEnabled())
        { logger.debug("Wrote properties [" + registeredPropertyMatches + "] to file [" + rulesFile + "]"); }

        // change permission for file
        if (AgentProperties.getInstance().isPythonAgent())
        {
            FileUtils.changePermissionForFile(rulesFile.getPath(), logger);
        }
    }

    /**
     * The path is rebuilt on every call from the install manager's current runtime config
     * directory and node directory name, followed by bcirules.xml.
     */
    private File getRulesFile()
    {
        String path = installManager.getRuntimeConfDirectory() + File.separator +
            installManager.getNodeDirName() + File.separator + FILE_NAME;

        return new File(path);
    }
}
