/*
 * Contract to start and stop an embedded Tomcat service and look up its hosts by name.
 */
package com.evdenix.chronos.tomcat;

import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;

public interface TomcatService {

    public void start() throws LifecycleException;
    
    public void stop() throws LifecycleException;

    public Host getHost(String name);
}
