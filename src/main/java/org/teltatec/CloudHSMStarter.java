/*
 * Prepares the cloud HSM mode before the server starts. It checks that the 3.x-or-newer client
 * library is on the classpath and that the password file exists, then registers the client's JCE
 * provider. It then reads the partition and crypto user from an XML file under the data directory
 * and logs in through the client's LoginManager. A missing library, password file or configuration
 * entry, an unreadable configuration or invalid credentials end the JVM through
 * RunPF.logErrorAndHaltStartup; a JDK other than 1.8 only logs an error.
 */
package org.teltatec;

import com.cavium.cfm2.CFM2Exception;
import com.cavium.cfm2.LoginManager;
import com.cavium.provider.CaviumProvider;
import com.teltatec.console.PasswordFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Security;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class CloudHSMStarter  extends HSMStarter {
	@Override
	public void start(File dataDir) {
		
		// The version string comes from the package metadata of the provider's jar and is only
		// written to the boot log.
		Package caviumProviderPackage = Package.getPackage( "com.cavium.provider" );
		RunPF.logMessage(String.format("AWS CloudHSM mode detected (CloudHSM JCE Client Version %s).", caviumProviderPackage.getImplementationVersion())); 
		// the CloudHsmKeyStore class is only present in the 3.x or newer client library
		try {
			Class.forName("com.cavium.key.store.CloudHsmKeyStore");
		} catch (ClassNotFoundException e) {
			// halt(1) ends the JVM here, so none of the steps below run against an older client
			// library.
			RunPF.logErrorAndHaltStartup("AWS CloudHSM client and java library are not 3.x or newer. Please upgrade.");
		}
		// print warning if JDK version is not 1.8
		if (!System.getProperty("java.version").startsWith("1.8.")) {
			// Only a warning: startup continues on any other JDK.
			RunPF.logError("Staring in AWS CloudHSM mode with a JDK other than 1.8 is not supported. Please use JDK 1.8.");
		}

		// test for hsmpasswd.txt file
		File hsmpassFile = new File(dataDir,"hsmpasswd.txt");
		// Only existence is checked here; the file's contents are read later by PasswordFile
		// during login.
		if (!hsmpassFile.exists()) {
			
			RunPF.logErrorAndHaltStartup("The hsmpass.txt was not found."
					+ "  Please run the hsmpass utility located in <pf_install>/bin."
					+ "  See PingFederate documentation for further instructions on using this utility with an HSM.");
		}
		
		try {
			// addProvider appends the provider after those already installed, and does nothing if
			// a provider of the same name is already registered.
			Security.addProvider(new CaviumProvider());
			LoginManager lm = LoginManager.getInstance();
			String path = dataDir.getAbsolutePath()
					+ "/config-store/com.teltatec.crypto.AWSCloudHSM.xml";
			File f = new File(path);
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE in the configuration file makes parse throw a SAXException, which the
			// outer catch turns into a halt, so no DTD or entity declaration is processed.
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			try(FileInputStream file = new FileInputStream(f)) {
				Document xmlDocument = builder.parse(file);
				XPath xPath = XPathFactory.newInstance().newXPath();
				String partitionExpr = "/config/item[@name='Partition']";
				String cryptoUserExpr = "/config/item[@name='CryptoUser']";
				// XPathConstants.NODE yields the first matching item element in document order, or
				// null when there is none, which the check below relies on.
				Node partitionNode = (Node) xPath.compile(partitionExpr).evaluate(xmlDocument, XPathConstants.NODE);
				Node cryptoUserNode = (Node) xPath.compile(cryptoUserExpr).evaluate(xmlDocument, XPathConstants.NODE);
				if(partitionNode == null || cryptoUserNode == null) {
					RunPF.logErrorAndHaltStartup("AWS CloudHSM unavailable: cannot find partition or the crypto user.");
				} else {
					RunPF.logMessage("partition: " + partitionNode.getTextContent());
				    RunPF.logMessage("user: " + cryptoUserNode.getTextContent());
				    // The element text is passed unchanged as partition and user; the password
				    // comes from PasswordFile, given the data directory's absolute path.
				    lm.login(partitionNode.getTextContent(), cryptoUserNode.getTextContent(), PasswordFile.getAndDeobfuscateHSMPassword(dataDir.getAbsolutePath(), true));
				    RunPF.logMessage("Login successful. Running AWS CloudHSM.");
			    }
			} catch(CFM2Exception e) {
				if(CFM2Exception.isAuthenticationFailure(e)) {
					RunPF.logErrorAndHaltStartup("AWS CloudHSM unavailable: detected invalid credentials.");
				}
			}
		} catch(IOException | XPathExpressionException | SAXException | ParserConfigurationException ex) {
			// Reached for a missing or unreadable configuration file, malformed XML, a rejected
			// DOCTYPE, or a parser that cannot enable the DOCTYPE feature.
			RunPF.logErrorAndHaltStartup("AWSC CloudHSM unavailable: cannot read configuration.");
		}
	}
}
