package com.evdenix.chronos.tomcat;

import com.evdenix.security.KeyManager;
import com.evdenix.security.PrivateKeyManager;

import java.io.File;
import java.net.URI;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Realm;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.catalina.startup.Embedded;
import org.apache.coyote.http11.Http11Protocol;

/**
 * Implement a TomcatService service using {@code org.apache.catalina.startup.Embedded}
 * to deploy a Tomcat 6 embedded service running an HTTPS connector.
 * 
 * The default HTTPS connector is configured on port 8443 with a temporarily private keystore.
 */

public class Tomcat6Service implements TomcatService {

//+******************************************************************************************************************************************************************************************************  	
// 						CONSTANTS 								
//+******************************************************************************************************************************************************************************************************
	public static final int    DEFAULT_SECURE_CONNECTOR_PORT = 8443; //HTTPSTomcat default port
	public static final String LOCALHOST_NAME = "localhost"; //Localhost name
	public static final String DEFAULT_SERVICE_NAME_PREFIX = "Cloud Seance Chronos service for application "; //Local Host service name prefix
    
    private final static String PRIVATE_TEST_KEYSTORE_CREDENTIALS = "ChanGeTh!s"; //default private keystore credentials
	private final static String DEFAULT_PRIVATE_TEST_KEYSTORE_KEYALIAS = "tomcat"; //Private Key alias
	private final static KeyManager.Storage DEFAULT_PRIVATE_TEST_KEYSTORE_FORMAT = KeyManager.Storage.JCEKS;//Keystore format
	    
//+******************************************************************************************************************************************************************************************************  	
//							Fields
//+******************************************************************************************************************************************************************************************************  	
	//Access to the embedded tomcat guest admin services
	private Embedded service = new Embedded(buildGuestRealm());
	//mapping between logical host name and underlying tomcat framework host
    private Map<String, Host> hosts = new ConcurrentHashMap<String, Host>(1);

//+******************************************************************************************************************************************************************************************************  	
// 								Constructors 	
//+******************************************************************************************************************************************************************************************************  	 
    
    public Tomcat6Service(String hostName, URI applicationDirectory, String appName) {
    	 // The host is created and registered under hostName first, then read back by that name.
    	 // init registers the same instance again, which only replaces the entry.
    	 final Host host = addHost(hostName,applicationDirectory).getHost(hostName);
    	 // new File(URI) takes only an absolute file: URI and throws IllegalArgumentException for
    	 // anything else.
    	 init(host ,new File(applicationDirectory).getAbsoluteFile().toURI(), appName);
    }
    
    /**
     * Delegates to {@code Tomcat6Service(String, URI, String)} by
     * setting {@code LOCALHOST_NAME} for {@code hostName}.
     */
	public Tomcat6Service(URI applicationDirectory, String appName) {
    	this(LOCALHOST_NAME, applicationDirectory, appName);
	}
	
	/**
	 * The host's own appBase is kept as is. applicationDirectory only sets the context docBase and
	 * the keystore location.
	 */
	public Tomcat6Service(Host host, URI applicationDirectory, String appName) {
		init(host ,applicationDirectory, appName);
	}
    
    //Local helper to complete the constructor initialization
    private void init(Host host, URI applicationDirectory, String appName) {
       // Registers the host under its own name, replacing any host already stored under that name.
       addHost(host);
       // Makes the docBase (applicationDirectory/appName) and the keystore path absolute.
       applicationDirectory = new File(applicationDirectory).getAbsoluteFile().toURI();
       setServiceName(DEFAULT_SERVICE_NAME_PREFIX + appName);
	   service.setUseNaming(true); //allow the use of JNDI in the created context
       //Tomcat framework context
	   final Context restServiceURIContext = service.createContext("/" + appName, 
							                                				     new File(new File(applicationDirectory), appName).getAbsolutePath());
	   //Add the created context to the host
	   host.addChild(restServiceURIContext);
	  
	   //Engine is also container
	   final Engine requestEngine = service.createEngine();
	   // The engine sends requests whose Host header matches no host to this one.
	   requestEngine.setDefaultHost(host.getName());
	   requestEngine.setName(appName); //Set the engine name
	   //add host to the created container
	   requestEngine.addChild(host);
	   
	   // The engine goes in before the connector, because Embedded attaches a connector to the
	   // service of the last added engine.
	   service.addEngine(requestEngine);
	   
	   //add default HTTPS connectors keyed on 8443 port
	   try {
		    // The keystore is regenerated as foo.keystore in the application directory each time a
		    // service is built.
		    final Connector connector = createHTTPSConnector(host, new File(new File(applicationDirectory), "foo.keystore").toURI());
		    service.addConnector(connector); 
		    service.setAwait(true);
		    System.out.println("\n\n Deploying to web context " + "https://" + host.getName() + ":" + connector.getPort() + "/" + appName + " from " + restServiceURIContext.getDocBase() + "\n\n");
	   }catch (KeyManager.KeyManagerException exception) {
		   // The exception is rethrown unchecked so the constructors declare nothing, and its
		   // message is kept.
		   throw new RuntimeException(exception.getMessage());
	   }
    }
 
//+******************************************************************************************************************************************************************************************************  	
//						Service methods
/**
* Starts the service
*/
	@Override
	public synchronized void start() throws LifecycleException {
		// Synchronized so that start and stop never overlap on the embedded server.
		if (service != null)
		   service.start();
	}

	/**
	* Stops the service
	*/
	@Override
	public synchronized void stop() throws LifecycleException {
		if (service != null)
			service.stop();
	}
	
    /**
     * Creates and adds a new TomcatService host with the given name.
     * Automatic application deployment will be enabled.
     * 
     * @param hostname host name
     * @param restServiceDeploymentDirectory host application base directory
     * @return this service for chaining purposes
     */
    public Tomcat6Service addHost(String hostname, URI restServiceDeploymentDirectory){
    	// Hosts created through this overload always have auto deploy on.
    	return addHost(hostname, restServiceDeploymentDirectory, true);
    }
	
    /**
     * Creates and adds a new TomcatService host with the given name.
     * 
     * @param hostname host name
     * @param restServiceDeploymentDirectory host application base directory
     * @param autoDeployEnabled determines if applications are automatically
     * deployed
     * @return this service for chaining purposes
     */
    public Tomcat6Service addHost(String hostname, URI restServiceDeploymentDirectory, boolean autoDeployEnabled) {
		final Host host = service.createHost(hostname, new File(restServiceDeploymentDirectory).getAbsolutePath());
		host.setAutoDeploy(autoDeployEnabled);
		// A host with the same name replaces the earlier entry. The host is only recorded here and
		// is not added to any engine.
		hosts.put(hostname, host);
		return this;
	}
    
    /**
     * Adds a new TomcatService host that has already been created.  The host's
     * name is used.
     * 
     * @param host host instance
     * @return this service for chaining purposes
     */
    public Tomcat6Service addHost(Host host) {
		// ConcurrentHashMap rejects null keys, so a host with a null name throws
		// NullPointerException.
		hosts.put(host.getName(), host);
		return this;
	}

    /**
     * Returns the configured TomcatService host matching the specified host name
     * 
     * @param name host host name
     * @return TomcatService host instance or null if it does not exist
     */
	public Host getHost(String name) {
		// A null name throws NullPointerException, because ConcurrentHashMap does not allow null
		// lookups.
		return hosts.get(name);
	}

	/**
	* Sets a new name for the embedded service.
	* 
	* @param serviceName the new name for the embedded service
	* @return this service for chaining purposes
	*/
	public Tomcat6Service setServiceName(String serviceName) {
		//exit you have not specified a valid name
		if (serviceName == null || serviceName.equals("")) return this; 
		
		//truncate if necessary
		if (serviceName.length() > 10000)
		   serviceName = serviceName.substring(0, 10000);
		//now, set the name
		service.setName(serviceName);
		
		return this;
	}
	
    /**
     * Binds an HTTPS secure connector to the TomcatService guest service.
     * 
     * @param tomcatHost the targeted virtual TomcatService host to secure
     * @param keystoreLocation location of the keystore to create
     * 
     * @return new HTTPS connector
     */
    private Connector createHTTPSConnector(Host tomcatHost, URI keystoreLocation)throws KeyManager.KeyManagerException { 
    	   final boolean SECURE = true;
    	   // The host name is passed as the bind address, so the connector listens only where that
    	   // name resolves; for "localhost" that is loopback.
    	   final Connector secureConnector = service.createConnector(tomcatHost.getName(), DEFAULT_SECURE_CONNECTOR_PORT, SECURE);
    	   // The JSSE Http11Protocol reads the keystoreFile, keystorePass and keystoreType
    	   // attributes set below.
    	   secureConnector.setProtocolHandlerClassName(Http11Protocol.class.getName());
    	   secureConnector.setAttribute("SSLEnabled", "true");
    	   secureConnector.setScheme("https");
    	   secureConnector.setAttribute("clientAuth", "false");
    	   secureConnector.setAttribute("sslProtocol", "TLS");
    	   // The keystore must exist on disk before Tomcat starts and opens it.
    	   createHTTPSKeyStore(keystoreLocation);
    	   secureConnector.setAttribute("keystoreFile", new File(keystoreLocation).getAbsolutePath());
		   // No keyPass is set, so Tomcat also uses this value for the key. It must match the key
		   // password used in createHTTPSKeyStore.
		   secureConnector.setAttribute("keystorePass", PRIVATE_TEST_KEYSTORE_CREDENTIALS);
		   // Must name the same format the keystore was written in.
		   secureConnector.setAttribute("keystoreType", DEFAULT_PRIVATE_TEST_KEYSTORE_FORMAT.getStorageName());
    	   return secureConnector;
    }
	
    /**
     * Creates a private key store to allow secure HTTPS communication.
     * <p/>
     * The created keystore is formatted in a JCEKS format and contains only the one private key.
     *
     * @param keystoreLocation
     * @return certificate of the generated private key
     * @throws KeyManager.KeyManagerException
     */
    private Certificate createHTTPSKeyStore(URI keystoreLocation)throws KeyManager.KeyManagerException {
    	final PrivateKeyManager keyManager = PrivateKeyManager.create(keystoreLocation, PRIVATE_TEST_KEYSTORE_CREDENTIALS.toCharArray(), DEFAULT_PRIVATE_TEST_KEYSTORE_FORMAT);
    	// This is the only key in the store, and the connector sets no keyAlias, so Tomcat picks
    	// this key.
    	return keyManager.addKey(DEFAULT_PRIVATE_TEST_KEYSTORE_KEYALIAS, PRIVATE_TEST_KEYSTORE_CREDENTIALS.toCharArray(), KeyManager.AsymmetricKeyAlgorithm.RSA);
    }
	
	//Realm guest configuration 
	private Realm buildGuestRealm() {
        // Every user name is accepted with password "guest" and gets the single role "guest".
        return new RealmBase() {
                @Override
                public String getName() {
                        return "Guest Realm";
                }

                @Override
                public Principal getPrincipal(String username) {
                    // A new roles list is built on each lookup, so principals share no state.
                    final ArrayList<String> roles = new ArrayList<String>();
                    roles.add("guest");
                    return new GenericPrincipal(this, username, "guest", roles);
                }

                @Override
                public String getPassword(String username) {
                    return "guest";
                }
        };
	}
}
