/*
 * Class loader for Java 9 and later that defines agent classes from bytes read off its own URLs
 * and reads the agent version from jar manifests. findClass opens the .class resource, turns it
 * into bytes and defines it through a reflective method that is fetched once and cached in an
 * inherited field. getAgentVersion walks the URLs and asks each local jar for its manifest
 * version.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Post9AgentClassLoader extends Post7AgentClassLoader {

    // Lifecyle methods.
    //
    static {
        // Register the Agent Class Loader
        Method method = getRegistrationMethod();
        // Superclass static blocks have already run by the time this one does. A null method skips
        // registration, and any exception from the call is only printed.
        if (method != null) {
            try {
                method.invoke(null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    Post9AgentClassLoader(URL[] urls, ClassLoader parent, String agentInstallDir) {
        super(urls, parent, agentInstallDir);
    }

    Post9AgentClassLoader(URL[] urls, String agentInstallDir) {
        super(urls, agentInstallDir);
    }

    // Overridden methods.
    //


    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            // Maps a binary name to a resource path. For example, com.x.Foo becomes
            // com/x/Foo.class, and a nested class keeps its dollar sign, so com.x.Foo$Bar becomes
            // com/x/Foo$Bar.class.
            InputStream is = getResourceFromClassPath(name.replace('.','/') + ".class");
            // A missing resource and a failure while opening it both end up here, because
            // getResourceFromClassPath logs the failure and returns null.
            if (is == null){
                throw new ClassNotFoundException(String.format("Unable to load class %s", name));
            }

            byte[] classBytes = convertToByteArray(is);
            // Looked up lazily on first use. Concurrent first calls may each look it up and store
            // a result.
            if (defineClassMethod == null){
                defineClassMethod = getDefineClassMethod();

            }
            
            // Every class defined here gets the code source of AgentClassLoader's own jar, not the
            // URL its bytes were read from.
            return (Class<?>) defineClassMethod.invoke(this, name, classBytes, 0, classBytes.length, AgentClassLoader.class.getProtectionDomain().getCodeSource());
        }catch (ClassNotFoundException e){
           // Rethrown unchanged so its message is not wrapped again by the general handler below.
           throw e;
        }
        catch (Exception t){
            throw new ClassNotFoundException(String.format("Unable to load class %s because of %s", name, t.toString()), t);
        }
    }

    private InputStream getResourceFromClassPath(String resourceName){
        InputStream returnObject = null;
        try {
            // findResource, unlike getResource, does not consult a parent loader, so only this
            // loader's own URLs are searched.
            URL url = findResource(resourceName);
            if (url != null) {
                returnObject = url.openStream();
            }
        } catch (Exception t) {
            logger.warn(String.format("Unable to find class %s due to %s", resourceName, t.toString()), t);
        }

        return returnObject;
    }

    @Override
    public String getAgentVersion(Class<?> clazz){
        String returnVersion = null;
        URL[] urls = getURLs();
        for (URL url : urls){
            try {
                //Load from a jar
                String path = URLDecoder.decode(url.getPath(), "UTF-8");

                if(url.getProtocol().equals("file")){
                    try {
                        File file = new File(path);
                        returnVersion = getVersionFromManifest(file, clazz);
                    } catch (IOException e) {
                        logger.warn("Error opening " + url + ": " + e);
                        // A path that is not a readable jar makes JarFile throw, and the loop
                        // moves on to the next URL.
                        continue; //Try the other jars.
                    }

                    if(returnVersion!=null){
                        return returnVersion;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                logger.warn("File path encoding error while opening " + url + ": " + e);
            }
        }

        return returnVersion; //Not found
    }

    /**
     * Returns null when the jar has no manifest, has no entry for the class, or has no
     * Implementation-Version main attribute. The jar is closed on every path, including when an
     * exception is thrown.
     */
    private static String getVersionFromManifest(File file, Class<?> clazz) throws IOException {
        String returnVersion = null;
        JarFile jarFile = new JarFile(file);
        try {
            Manifest manifest = jarFile.getManifest();
            if(manifest!=null){
                String resourceName = clazz.getName().replace(".","/") + ".class";
                if (jarFile.getEntry(resourceName) != null) {
                    Attributes mainAttributes = manifest.getMainAttributes();
                    if (mainAttributes != null) {
                        returnVersion = mainAttributes.getValue("Implementation-Version");
                    }
                }
            }
        } finally {
            jarFile.close();
        }

        return returnVersion;
    }
}
