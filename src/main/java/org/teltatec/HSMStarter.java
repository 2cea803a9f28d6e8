/*
 * Defines the base for the HSM start-up modes: getInstance maps the configured mode name to a
 * concrete starter, and RunPF calls testConfiguration and then start on it. testConfiguration
 * reads the server's hivemodule.xml and halts startup if the JCEManager or CertificateService
 * service point still constructs SunJCEManager or CertificateServiceImpl.
 */
package org.teltatec;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class HSMStarter {
	
	/**
	 * Implementations check their mode's prerequisites against the server data directory; a fatal
	 * check ends the JVM through RunPF.logErrorAndHaltStartup.
	 */
	public abstract void start(File dataDir) throws Exception;
	
	public void testConfiguration() throws Exception {
		// If pf.home is unset, the path starts with the literal text null, and the missing file
		// surfaces as a FileNotFoundException thrown to the caller.
		String path = System.getProperty(RunPF.PF_HOME)
				+ "/server/default/conf/META-INF/hivemodule.xml";
		File f = new File(path);
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		builderFactory.setFeature(
				"http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		try (final FileInputStream file = new FileInputStream(f)) {
			Document xmlDocument = builder.parse(file);
			XPath xPath = XPathFactory.newInstance().newXPath();
			String sunJCEExpr = "/module/service-point[@id='JCEManager']/invoke-factory/construct[@class='com.teltatec.crypto.SunJCEManager']";
			String certServiceExpr = "/module/service-point[@id='CertificateService']/invoke-factory/construct[@class='com.teltatec.crypto.CertificateServiceImpl']";
			Node sunJCENode = (Node) xPath.compile(sunJCEExpr).evaluate(
					xmlDocument, XPathConstants.NODE);
			Node certServiceNode = (Node) xPath.compile(certServiceExpr)
					.evaluate(xmlDocument, XPathConstants.NODE);
			// Either match alone is enough to halt; an absent service point, or one constructing a
			// different class, passes.
			if (sunJCENode != null || certServiceNode != null) {
				RunPF.logErrorAndHaltStartup("PF is running in HSM mode.  Please ensure that the service points "
						+ "\"JCEManager\" and \"CertificateService\" is configured properly in "
						+ path);
			}
		} 
	}
	
    public static HSMStarter getInstance(String key) throws Exception {
    	// Lowercasing makes the match case-insensitive, e.g. LUNA selects LunaStarter.
    	key = key.toLowerCase();
    	switch(key) {
    		case RunPF.LUNA_MODE: return new LunaStarter();
    		case RunPF.NCIPHER_MODE: return new NCipherStarter();
    		case RunPF.AWS_CLOUDHSM_MODE: return new CloudHSMStarter();
    		// null tells RunPF to skip HSM setup and go straight on with startup.
    		case "off": return null;
    		default: throw new Exception("Unrecognized HSM Mode");
    	}
    } 
}
