/*
 * Starts an embedded Tomcat 6 service that serves the TestApp context from the ./apps directory.
 */
package com.evdenix.chronos;

import com.evdenix.chronos.tomcat.Tomcat6Service;
import com.evdenix.chronos.tomcat.TomcatService;

import java.io.File;

public class Main {

	public static void main(String... args) throws Exception {
		final TomcatService service = new Tomcat6Service(new File("./apps").getAbsoluteFile().toURI(),"TestApp");
	    service.start();
	    
	    // Loops forever so main never returns once the service has started.
	    while (true) {
	       Thread.sleep(1000);
	    }
	}
	
	//Main class constructor made private to prevent instance
	private Main() {}
}
