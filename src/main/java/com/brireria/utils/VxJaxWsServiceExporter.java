package com.brireria.utils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

import org.apache.log4j.Logger;
import org.springframework.remoting.jaxws.SimpleJaxWsServiceExporter;

/**
 * JaxWsServiceExporter extension that allows to pre-test desired port before
 * publishing endpoints and switch to alternate port if desired one is not
 * available. If none is available leaves port unchanged, leaving JAXWS to
 * fail.
 * <br>
 * Recommended context declaration:
 * 
 * <pre>
 *
 * &lt;bean id="servicePublisher" class="com.brireria.utils.VxJaxWsServiceExporter" &gt;
 * 	&lt;property name="baseAddress" value="http://localhost:9800/" /&gt;
 * 	&lt;property name="basePortNumber" value="9800" /&gt;
 * 	&lt;property name="alternatePortNumber" value="9801" /&gt;
 * &lt;/bean&gt;

 * </pre>
 *
 */
public class VxJaxWsServiceExporter extends SimpleJaxWsServiceExporter {
	
	protected Logger logger = Logger.getLogger(getClass());
	
	private String basePortNumber;
	private String alternatePortNumber;
	private String usedPortNumber;
	/**
	 * Starts at the superclass default, so logging and the port rewrite work when no base address
	 * is configured.
	 */
	private String usedBaseAddress = DEFAULT_BASE_ADDRESS;
	
	
	public void afterPropertiesSet() throws Exception {
		if (basePortNumber != null) {
			// Runs only when basePortNumber is set. The alternate is tried only when the base port
			// is taken, and a null alternatePortNumber then fails in parseInt.
			if (available(Integer.parseInt(basePortNumber))) {
				logger.debug("Port " + basePortNumber + " available.");
				usedPortNumber = basePortNumber;
			} else {
				if (available(Integer.parseInt(alternatePortNumber))) {
					logger.debug("Alternate port " + alternatePortNumber + " available.");
					usedPortNumber = alternatePortNumber;
					// update base address to reflect the change
					usedBaseAddress = usedBaseAddress.replace(":"+basePortNumber+"/", ":"+alternatePortNumber+"/");
					super.setBaseAddress(usedBaseAddress);
				} else {
					// we will use default. Let exception come.
					logger.warn("Port " + basePortNumber + " not available, port " + alternatePortNumber + " not available, exception imminent.");
				}
			}
		}
		
		logger.debug("Trying to publish webservices using baseAddress=" + usedBaseAddress + ".");
		// Publishes whatever the probe found. When neither port was free, binding is expected to
		// fail here.
		publishEndpoints();
		logger.debug("Publishing webservices using baseAddress=" + usedBaseAddress + " OK.");
	}
	
	public void setAlternatePortNumber(String alternatePortNumber) {
		this.alternatePortNumber = alternatePortNumber;
	}
	
	public void setBasePortNumber(String basePortNumber) {
		this.basePortNumber = basePortNumber;
	}

	public String getUsedPortNumber() {
		return usedPortNumber;
	}
	
	@Override
	public void setBaseAddress(String baseAddress) {
		// Recorded so that afterPropertiesSet can rewrite the port in it and log it.
		this.usedBaseAddress = baseAddress;
		super.setBaseAddress(baseAddress);
	}

	/**
	 * Checks to see if a specific port is available.
	 *
	 * @param port the port to check for availability
	 */
	public static boolean available(int port) {
	    // Ports above 49151 throw rather than return false.
	    if (port < 1 || port > 49151) {
	        throw new IllegalArgumentException("Invalid start port: " + port);
	    }

	    ServerSocket ss = null;
	    DatagramSocket ds = null;
	    try {
	        // The port counts as free only if both the TCP and the UDP bind succeed. Both sockets
	        // are closed in finally, so another process can take the port before publishing.
	        ss = new ServerSocket(port);
	        ss.setReuseAddress(true);
	        ds = new DatagramSocket(port);
	        ds.setReuseAddress(true);
	        return true;
	    } catch (IOException e) {
	    } finally {
	        if (ds != null) {
	            ds.close();
	        }

	        if (ss != null) {
	            try {
	                ss.close();
	            } catch (IOException e) {
	                /* should not be thrown */
	            }
	        }
	    }

	    return false;
	}
}
