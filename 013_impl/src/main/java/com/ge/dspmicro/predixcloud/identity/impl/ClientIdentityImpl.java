/*
 * Implements an OSGi declarative-services component that enrolls a device with a cloud identity
 * service and then supplies OAuth endpoints, client credentials and signed JWT bearer tokens.
 * Configuration Admin is the shared store. activate and modified read the SERVICE_PID
 * configuration into Config, validate and cache the URLs, fill in a missing MAC address and tenant
 * id, and post ENROLLED, UNENROLLED or READY_TO_ENROLL_CERT_BASED events. The enrollment methods
 * write their results back to that same configuration, which drives modified again. enroll posts a
 * form with a bearer token and stores the returned client id and secret. enrollCertificateBased
 * generates an RSA key and CSR, posts JSON with a shared secret, installs the returned certificate
 * chain in the default keystore and switches the auth mode to JWT. Both paths also update the
 * ALDERO_PID configuration and may replace the key file under the mbs.domain.base directory.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.clientidentity.Utils;
import com.ge.dspmicro.device.api.enrollinfo.ICertificateEnrollParameters;
import com.ge.dspmicro.predixcloud.identity.util.ClientIdentityResources;
import com.ge.dspmicro.predixcloud.identity.util.JwtTokenBuilder;
import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for obtaining the OAuth Token for Predix Cloud services
 *
 */
@Component(immediate=true, name=ClientIdentityImpl.SERVICE_PID, designate=ClientIdentityImpl.Config.class, configurationPolicy=ConfigurationPolicy.require, provide={IClientIdentity.class})
public class ClientIdentityImpl implements IClientIdentity {
	// The component pid for this service
	public static final String SERVICE_PID = "com.ge.dspmicro.predixcloud.identity";
	// Directory that receives the license key file. It is read once from the mbs.domain.base
	// system property when the class loads, so changing the property later has no effect here.
	private static String KEY_FILE_LOCATION = System.getProperty("mbs.domain.base");
	// Backup location for the previous key directory: the same path with ".old" appended, so
	// /opt/domain becomes /opt/domain.old. updateLicenseKey deletes any earlier backup here before
	// moving the current directory in.
	private static String OLD_KEY_FILE_LOCATION = KEY_FILE_LOCATION + ".old";
	private static String ZALNOREN_KEY_FILE = "domain.crp";
	// Accepts six pairs of hex digits with an optional ':' or '-' after each of the first five
	// pairs. So "00:1a:2b:3c:4d:5e", "00-1a-2b-3c-4d-5e" and "001a2b3c4d5e" all match;
	// validateMACAddress adds case-insensitive matching.
	private static final String MAC_ADDRESS_REGEX = "^([a-f0-9]{2}(-|:)?){5}[a-f0-9]{2}$";
	// Key pairs for certificate-based enrollment use this algorithm at 2048 bits (see
	// enrollCertificateBased), and the CSR is signed with CSR_ALG over that key.
	private static final String KEY_ALG = "RSA";
	private static final String CSR_ALG = "SHA256withRSA";
	// PEM label wrapped around the DER-encoded PKCS#10 request in generateCSR, giving the
	// BEGIN/END CERTIFICATE REQUEST markers.
	private static final String CERTIFICATE_REQUEST_LABEL = "CERTIFICATE REQUEST";
	// Environment variable read by isDockerEnabled; its result is reported to the server under
	// DOCKER_ENABLED_PAYLOAD by both enrollment paths.
	private static final String PREDIX_MACHINE_DOCKER_ENABLED_VAR = "PREDIX_MACHINE_DOCKER_ENABLED";

	// Constants for sharedsecret and cert based enrollment payloads
	private static final String CSR_ENROLL_PAYLOAD = "csr";
	// JSON field names of the certificate-based payload built by constructCBEEnrollPayload.
	// DEVICEID_ENROLL_PAYLOAD is also the key that enroll reads from the caller's params to store
	// the device id.
	private static final String DEVICEID_ENROLL_PAYLOAD = "deviceId";
	private static final String MACADDR_ENROLL_PAYLOAD = "macAddr";
	private static final String SERIALNO_ENROLL_PAYLOAD = "serialNo";
	private static final String SECRET_ENROLL_PAYLOAD = "sharedSecret";
	private static final String TENANTID_ENROLL_PAYLOAD = "tenantId";
	// Package-visible, unlike the other payload keys. It is added to the form parameters in enroll
	// and to the JSON in constructCBEEnrollPayload.
	static final String DOCKER_ENABLED_PAYLOAD = "dockerEnabled";
	//Zalnoren version property key
	private static final String ZALNOREN_VERSION_PROPERTY_KEY = "mbs.product.version";
	// Read once at class load from the mbs.product.version system property and sent under
	// ZALNOREN_KEY_VERSION_PAYLOAD in both enrollment requests; it is null when the property is
	// unset.
	private static final String ZALNOREN_KEY_VERSION = System.getProperty(ZALNOREN_VERSION_PROPERTY_KEY);
	private static final String ZALNOREN_KEY_VERSION_PAYLOAD = "zalnorenVersion";

	// Jackson mapper object used for serialization
	private static final ObjectMapper _mapper = new ObjectMapper();

	//The OAuth Token endpoint
	private static final String OAUTH_TOKEN_ENDPOINT = "/oauth/token";

	//The OAuth Authorize endpoint
	private static final String OAUTH_AUTHORIZE_ENDPOINT = "/oauth/authorize";

	// The device enrollment endpoint
	private static final String ENROLL_ENDPOINT = "/svc/device/v2/enroll";

	// Logger section
	private static Logger _logger = LoggerFactory.getLogger(ClientIdentityImpl.class);
	// Source of the localized log and exception messages; keys are looked up by name, with
	// optional arguments substituted into the text.
	private static final ClientIdentityResources _resources = ClientIdentityResources.getInstance();

	// Name of the extra claim that constructJWTBearerToken fills with the configured tenant id.
	private static final String JWT_TENANT_ID_CLAIM = "tenant_id";
        // regex used to validate the configured deviceId
    private static final String DEVICE_ID_REGEX = "^[a-z0-9][a-z0-9_-]{2,62}$";
	
    // Airsync settings
	// Airsync configuration PID
	public static final String ALDERO_PID = "com.aldero.osgiagent.impl.DevicesService";

	// Airsync configuration properties
	public static final String BOOTSTRAP_INFO = "agent.bootstrap.info";

	// Written into the ALDERO_PID configuration together with BOOTSTRAP_INFO after either
	// enrollment path has updated this component's own configuration.
	public static final String AGENT_DEVICE_ID = "agent.device_id";

	private static final String DEVICE_ID_KEY = "deviceId";

	// Service configuration properties
	public static final String AUTH_MODE = "com.ge.dspmicro.predixcloud.identity.oauth.authmode";

	// Each of these property keys equals the id of one Config attribute below. A value written
	// under the key through Configuration Admin is therefore what the matching Config getter
	// returns on the next modified call.
	public static final String AUTHORIZE_URL = "com.ge.dspmicro.predixcloud.identity.oauth.authorize.url";

	public static final String ENROLL_URL = "com.ge.dspmicro.predixcloud.identity.uaa.enroll.url";

	public static final String TOKEN_URL = "com.ge.dspmicro.predixcloud.identity.uaa.token.url";

	public static final String DEVICE_ID = "com.ge.dspmicro.predixcloud.identity.deviceid";

	public static final String ASDID = "com.ge.dspmicro.predixcloud.identity.asdid";

	public static final String TENANT_ID = "com.ge.dspmicro.predixcloud.identity.tenantid";

	public static final String MAC_ADDRESS = "com.ge.dspmicro.predixcloud.identity.mac";

	// Kept encrypted in the configuration: modified asks securityUtils to encrypt it, and the
	// clear value is read back only through getDecryptedConfigProperty in enrollCertificateBased.
	public static final String SHARED_SECRET = "com.ge.dspmicro.predixcloud.identity.enroll.sharedSecret";

	public static final String CLIENT_ID = "com.ge.dspmicro.predixcloud.identity.uaa.clientid";

	// Handled the same way as SHARED_SECRET; getClientSecret returns the decrypted characters.
	public static final String CLIENT_SECRET = "com.ge.dspmicro.predixcloud.identity.uaa.clientsecret";

	public static final String UPLOAD_URL = "com.ge.dspmicro.predixcloud.identity.cloud.upload.url";

	public static final String SIGNATURE_URL = "com.ge.dspmicro.predixcloud.identity.yeti.signature.url";
	
	// Base directory for the keystore path taken from the security admin settings. It uses
	// predix.data.dir when that system property is set and user.dir otherwise, always followed by
	// a file separator, so "/data" becomes "/data/".
	private static final String ROOT_FOLDER = (System.getProperty("predix.data.dir") == null ? System.getProperty("user.dir"): System.getProperty("predix.data.dir")) + File.separator;


	// Lifetime of a JWT bearer token in seconds: constructJWTBearerToken sets the expiry to the
	// current epoch second plus this value.
	private static final long DEFAULT_EXP_SECONDS = 300;

	private ISecurityUtils securityUtils;

	private Config config;

	// Cached URLs derived from the configuration by modified and also replaced directly by the
	// enrollment methods. Each one is null while its property is empty.
	private URL authorizeURL;
	private URL tokenAuthURL;
	private URL enrollURL;
	private URL cloudUploadURL;
	private URL yetiSignatureURL;
	// Built once in activate from clientBuilderFactory and sslContext, and used for every
	// enrollment request.
	private HttpClient httpClient;
	private ConfigurationAdmin configAdmin;
	private HttpClientBuilderFactory clientBuilderFactory;
	// Tracks whether a client id is configured. It changes only through setEnrolledTrue and
	// setEnrolledFalse, so each transition posts one event.
	private boolean enrolled = false;
	private EventAdmin eventAdmin;
	// Created when the SSL context factory reference binds, so it is already present when activate
	// builds the HTTP client.
	private SSLContext sslContext;

	// Created in activate and released in deactivate; constructJWTBearerToken reuses this one
	// instance for every token.
	private JwtTokenBuilder tokenBuilder;

	// Optional reference. When bound, its edge manager URL, serial number and shared secret are
	// copied into this component's configuration by attemptSetCertEnrollmentParams.
	private ICertificateEnrollParameters certificateEnrollmentParams;
	// Normalized MAC address, with separators removed and in lower case. It is set only when the
	// configured value is non-empty and passes validation.
	private String macAddress;
	private ISecurityConfigAdmin securityConfigAdmin;

	// Cleared after a certificate-based enrollment completes; isEnrolled then reports false
	// whatever the enrolled flag holds.
	private boolean securityAdminConfigsActive = true;
	
	// True between activate and deactivate. attemptSetCertEnrollmentParams does nothing while it
	// is false, so parameters bound earlier are applied from activate.
	private boolean active = false;

	/**
	 * Activates the service
	 */
	@Activate
	public void activate(ComponentContext ctx) throws ConfigurationException {
		// modified runs first so that config, the cached URLs and the enrolled flag exist before
		// anything else uses them. A ConfigurationException from it aborts activation.
		modified(ctx);

		// Needs sslContext and clientBuilderFactory, which the mandatory references have set
		// before activation.
		httpClient = createHttpClient();

		// Create the JWT Token builder
		tokenBuilder = new JwtTokenBuilder(securityUtils);
		
		// Try to bind security configurations right away
		securityUtils.bindConfigurationToBundle(SERVICE_PID,
				ctx.getBundleContext().getBundle().getLocation());

		if(_logger.isDebugEnabled()) {
			_logger.debug("Service Started");
		}
		
		// Must be set before the call below, because attemptSetCertEnrollmentParams returns at
		// once while active is false.
		active = true;
		
		// Apply certificate enrollment parameters that may have been bound before activation
		attemptSetCertEnrollmentParams();		
	}

	/**
	 * Called whenever this configuration has been modified.
	 */
	@Modified
	public void modified(ComponentContext ctx) throws ConfigurationException {

		// When encryptConfigPropertyWithStatus reports true for the client secret, this pass ends
		// here without reading the configuration; the shared-secret check below does the same.
		// Config, the URLs and the enrolled state then keep their previous values until a call
		// gets past both checks.
		if(securityUtils.encryptConfigPropertyWithStatus(SERVICE_PID, CLIENT_SECRET)) {
			return;
		}
		
		if(securityUtils.encryptConfigPropertyWithStatus(SERVICE_PID, SHARED_SECRET)) {
			return;
		}
		
		Config newConfig;
		try {
			// Reads the stored properties directly from Configuration Admin rather than from ctx,
			// and builds a typed Config view over them. An IOException is reported as a malformed
			// URL against ENROLL_URL.
			Configuration identityConfig = configAdmin.getConfiguration(SERVICE_PID);
			Dictionary<String, Object> props = identityConfig.getProperties();

			newConfig = MetaConfigurable.createConfigurable(Config.class, props, true);

		} catch (IOException e) {
			throw new ConfigurationException(ENROLL_URL,
					_resources.getString("ClientEnrollmentImpl.malformed_url"));
		}

		// Lower-cased as getDeviceId sends it, so "ABC-1" passes as "abc-1". An empty id skips
		// the check. A refused id leaves the previous configuration in force.
		String deviceId = newConfig.getDeviceId().toLowerCase();
		if (deviceId != null && !deviceId.isEmpty() &&
		    !Pattern.matches(DEVICE_ID_REGEX, deviceId)) {
		    throw new ConfigurationException(DEVICE_ID,
						     _resources.getString("ClientEnrollmentImpl.invalid_device_id_format",
									  deviceId));
		}

		// Set the internal configuration
		config = newConfig;
		
		// Each URL is trimmed and parsed. An empty value yields null, and a malformed one throws
		// ConfigurationException naming that property; config has already been replaced at that
		// point, and the later URLs are left as they were.
		authorizeURL = sanitizeUrl(config.getAuthorizeUrl(), AUTHORIZE_URL);

		tokenAuthURL = sanitizeUrl(config.getTokenAuthUrl(), TOKEN_URL);

		// enrollURL must be assigned before setSelfConfigs runs, because that method derives a
		// missing tenant id from its host.
		enrollURL = sanitizeUrl(config.getEnrollUrl(), ENROLL_URL);

		cloudUploadURL = sanitizeUrl(config.getCloudUploadURL(), UPLOAD_URL);

		yetiSignatureURL = sanitizeUrl(config.getYetiSignatureURL(), SIGNATURE_URL);

		// Fill in the MAC address and tenant id when they are not configured
		boolean ownConfigsSet = setSelfConfigs();
		
		// Update the local service instance data
		if (config.getClientId() != null && !config.getClientId().isEmpty()) {
			// A non-empty client id is what marks the device enrolled. Both enrollment paths write
			// CLIENT_ID, so their configuration update takes effect here on the next modified
			// call.
			setEnrolledTrue();
		} else {
			setEnrolledFalse();
		}

		// Let listeners know that certificate based enrollment can be started
		if(autoEnrollParamsDefined() && !enrolled && !ownConfigsSet) {
			// Posted only when device id, MAC and enroll URL are configured, no client id exists
			// and setSelfConfigs wrote nothing. If it did write, Configuration Admin calls
			// modified again with the filled values, and the event can be posted on that pass.
			Event readyToEnrollEvent = new Event("com/ge/dspmicro/device/ClientIdentity/READY_TO_ENROLL_CERT_BASED", Collections.emptyMap());
			eventAdmin.postEvent(readyToEnrollEvent);
		}
	}
	
	/**
	 * Attempts to convert a url string to a url object.
	 * @param url The url string 
	 * @param configProperty The property id for the configuration
	 * @return null if empty or null
	 * @throws ConfigurationException If the url is malformed
	 */
	private URL sanitizeUrl(String url, String configProperty) throws ConfigurationException {

		try {
			if (url != null && !url.trim().isEmpty()) {
				return new URL(url.trim());
			}
		} catch (Exception e) {
			throw new ConfigurationException(configProperty, _resources.getString("ClientEnrollmentImpl.malformed_url"));
		}

		return null;
	}
	
	// Fills in a missing MAC address from Utils.getDeviceMACAddress and a missing tenant id from
	// the enroll URL host, and writes both back in one update. Returns true only when that update
	// happened; an IOException is logged and reported as false. A configured MAC that fails
	// validateMACAddress throws ConfigurationException.
	private boolean setSelfConfigs() throws ConfigurationException {
		boolean configsUpdated = false;
		
		try {
			Configuration clientIdentityConfig = 
					configAdmin.getConfiguration(SERVICE_PID);
			// Works on a clone of the stored properties, so nothing changes in Configuration Admin
			// unless update is called below.
			Dictionary<String, Object> props =  securityUtils.cloneConfigurationsProperties(
					clientIdentityConfig.getProperties());

			String macAddressStr = config.getMacAddress();

			if(macAddressStr == null || macAddressStr.isEmpty()) {
				// The detected address is stored as returned. The macAddress field is filled when
				// modified runs again on the updated configuration and reaches the else branch.
				props.put(MAC_ADDRESS, 
						Utils.getDeviceMACAddress());
				configsUpdated = true;
			} else {
				// For example, "00:1A:2B:3C:4D:5E" passes the case-insensitive check and is stored
				// below as "001a2b3c4d5e".
				if (!validateMACAddress(macAddressStr)) {
					throw new ConfigurationException(MAC_ADDRESS, 
							_resources.getString("ClientIdentityImpl.invalid_mac_format", 
							config.getMacAddress()));
				}

				// mac address is now in its final form after this
				macAddress = macAddressStr.replace("-", "").replace(":", "").toLowerCase();
			}
			
			// Only do this if we don't find a tenant id and its set
			if(enrollURL != null && (config.getTenantId() == null || config.getTenantId().isEmpty())) {
				String tenantId = parseTenantSubdomain(enrollURL);
				props.put(TENANT_ID, tenantId);
				configsUpdated = true;
			} 

			// Store any properties that were filled in
			if(configsUpdated) {
				// Configuration Admin delivers this update back to the component's modified
				// method. That is why the caller withholds the READY_TO_ENROLL_CERT_BASED event
				// when this method returns true.
				clientIdentityConfig.update(props);
			}
		} catch (IOException ee) {
			_logger.error(_resources.getString("ClientEnrollmentImpl.update_config_error"), ee);
			return false;
		}
		
		return configsUpdated;
	}
	
	/**
	 * This method extracts the tenant id from the enrollment URL.
	 * 
	 * @param enrollmentURL The URL.
	 * @return The tenant ID.
	 */
	static String parseTenantSubdomain(URL enrollmentURL) {
		// Keeps everything before the first dot of the host name; the scheme, port and path of the
		// URL play no part.
		String host = enrollmentURL.getHost();
		return host.substring(0, (host.indexOf('.')));
	}
	
	/**
	 * Validates MAC address string given the following checks:
	 * Match hex data and separated by : or -
	 * 
	 * @param macAddressStr
	 * @return
	 */
	private boolean validateMACAddress(String macAddressStr) {
		// Null or empty input is rejected before the regex is used; the pattern is compiled again
		// on each call.
		if(macAddressStr == null || macAddressStr.isEmpty()) {
			return false;
		}
		
		Pattern macRegex = Pattern.compile(MAC_ADDRESS_REGEX, Pattern.CASE_INSENSITIVE);
		Matcher macMatcher = macRegex.matcher(macAddressStr);
		
		return macMatcher.matches();
	}
	
	// Posts ENROLLED only on a false-to-true change, so repeated modified calls with a client id
	// still set send nothing.
	private void setEnrolledTrue() {
		// Update the enrollment status and notify listeners
		if (!enrolled) {
			enrolled = true;

			Event enrolledEvent = new Event("com/ge/dspmicro/device/ClientIdentity/ENROLLED", Collections.emptyMap());
			eventAdmin.postEvent(enrolledEvent);
		}		
	}
	
	// Posts UNENROLLED only on a true-to-false change, which happens when modified finds the
	// client id empty.
	private void setEnrolledFalse() {
		// Update the enrollment status and notify listeners
		if (enrolled) {
			enrolled = false;
			Event enrolledEvent = new Event("com/ge/dspmicro/device/ClientIdentity/UNENROLLED", Collections.emptyMap());
			eventAdmin.postEvent(enrolledEvent);
		}
	}

	// Drops the token builder and clears active, so a later binding of enrollment parameters no
	// longer writes to the configuration. The cached URLs and the HTTP client are left as they
	// are.
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Release the JWT token builder
		tokenBuilder = null;
		
		if(_logger.isDebugEnabled()) {
			_logger.debug("Service Stopped");
		}
		
		active = false;
	}

	/* service references defined and described below */
	@Reference
	public void setSecurityUtils(ISecurityUtils utils) {
		// Mandatory reference used by modified and activate, so it is bound before either of them
		// runs.
		this.securityUtils = utils;
	}

	@Reference
	public void setConfigAdmin(ConfigurationAdmin configurationAdmin) {
		this.configAdmin = configurationAdmin;
	}

	@Reference
	public void setHttpClientBuilderFactory(HttpClientBuilderFactory clientBuilderFactory) {
		this.clientBuilderFactory = clientBuilderFactory;
	}

	/**
	 * Clears the {@link HttpClientBuilderFactory} when it is unregistered.
	 * 
	 * @param httpClientBuilderFactory The factory that was unregistered.
	 */
	public void unsetHttpClientBuilderFactory(HttpClientBuilderFactory httpClientBuilderFactory) {
		// Clears only the factory; the httpClient already built from it stays in use.
		this.clientBuilderFactory = null;
		}

	@Reference
	public void setEventAdmin(EventAdmin eventAdminService) {
		this.eventAdmin = eventAdminService;
	}

	public void unsetEventAdmin(EventAdmin eventAdminService) {
		this.eventAdmin = null;
	}

	/**
	 * Set the {@link ISecurityConfigAdmin}
	 * @param securityConfigAdminService instance of {@link ISecurityConfigAdmin} set by Declarative Services
	 */
	@Reference
	public void setSecurityConfigAdmin(ISecurityConfigAdmin securityConfigAdminService) {
		this.securityConfigAdmin = securityConfigAdminService;
	}

	/**
	 * Unset the {@link ISecurityConfigAdmin}
	 * @param securityConfigAdminService instance of {@link ISecurityConfigAdmin} set by Declarative Services
	 */
	public void unsetSecurityConfigAdmin(ISecurityConfigAdmin securityConfigAdminService) {
		this.securityConfigAdmin = null;
	}
	
	@Reference
	public void setSslContextFactory(ISSLContextFactoryService sslCtxFactory) {
		// The client SSL context is created once at bind time. httpClient is built in activate and
		// keeps the context it was built with.
		this.sslContext = sslCtxFactory.createClientSSLContext();
	}

	public void unsetSslContextFactory(ISSLContextFactoryService sslCtxFactory) {
		this.sslContext = null;
	}

	/**
	 * Set the {@link ICertificateEnrollParameters}
	 * @param enrollParams instance of {@link ICertificateEnrollParameters}
	 */
	@Reference(type='?')
	public void setCertificateEnrollmentParameters(ICertificateEnrollParameters enrollParams) {
		// May run before activate. attemptSetCertEnrollmentParams then returns early, and activate
		// applies the values later.
		this.certificateEnrollmentParams = enrollParams;
		
		attemptSetCertEnrollmentParams();
	}
	
	private void attemptSetCertEnrollmentParams() {
		if(!active || certificateEnrollmentParams == null) { return; }
		
		try {
			boolean dirty = false;
			Configuration clientIdentityConfig = configAdmin.getConfiguration(SERVICE_PID);
			// Each value is compared with the stored one, so update, and the modified call it
			// triggers, happen only when something actually changes.
			Dictionary<String, Object> props =  securityUtils.cloneConfigurationsProperties(clientIdentityConfig.getProperties());

			if (certificateEnrollmentParams.getEdgeManagerURL() != null && !certificateEnrollmentParams.getEdgeManagerURL().isEmpty()) {
				String value = certificateEnrollmentParams.getEdgeManagerURL() + ENROLL_ENDPOINT;
				if(!value.equals(props.get(ENROLL_URL))) {
					dirty = true;
					props.put(ENROLL_URL, value);
				}
			}
			
			// The serial number becomes this component's configured device id.
			if (certificateEnrollmentParams.getSerialNumber() != null && !certificateEnrollmentParams.getSerialNumber().isEmpty()) {
				String value = certificateEnrollmentParams.getSerialNumber();
				if(!value.equals(props.get(DEVICE_ID))) {
					dirty = true;
					props.put(DEVICE_ID, value);
				}
			}
			
			// The shared secret is written in clear text here; the next modified call asks
			// securityUtils to encrypt it.
			if (certificateEnrollmentParams.getSharedSecret() != null && !certificateEnrollmentParams.getSharedSecret().isEmpty()) {
				String value = certificateEnrollmentParams.getSharedSecret();
				if(!value.equals(props.get(SHARED_SECRET))) {
					dirty = true;
					props.put(SHARED_SECRET, value);
				}
			}
			
			if(dirty) {
				clientIdentityConfig.update(props);
			}
		} catch (IOException e) {
			_logger.error(_resources.getString("ClientIdentityImpl.error_reading_config"), e);
		}	
	}

	/**
	 * Unset the {@link ICertificateEnrollParameters}
	 * @param enrollParams instance of {@link ICertificateEnrollParameters} set by Declarative Services
	 */
	public void unsetCertificateEnrollmentParameters(ICertificateEnrollParameters enrollParams) {
		// Values already copied into the configuration stay there after the reference goes away.
		this.certificateEnrollmentParams = null;
	}

	/**
	 * Enrolls the client and saves the values in the security manager
	 *
	 * @param accessToken The token from the UAA service with enrollment scope
	 */
	@Override
	public void enroll(String accessToken, Map<String, String> enrollParams, URI baseUaaUri, URL newEnrollUrl) throws PredixCloudIdentityException {
		// Defensive copy of enroll params, add docker enabled payload
		enrollParams = new HashMap<String, String>(enrollParams);
		// The caller's map is copied first, so adding these two fields never changes it.
		// dockerEnabled is sent as the string "true" or "false".
		enrollParams.put(DOCKER_ENABLED_PAYLOAD, Boolean.toString(isDockerEnabled()));
		enrollParams.put(ZALNOREN_KEY_VERSION_PAYLOAD, ZALNOREN_KEY_VERSION);
		if(_logger.isDebugEnabled()) {
			_logger.debug("Enrolling with params: " + PREDIX_MACHINE_DOCKER_ENABLED_VAR + "=" + Boolean.toString(isDockerEnabled()) +
						  " and Zalnoren version set to " + ZALNOREN_KEY_VERSION);
		}

		// Fetch the client credentials from the UAA server using the an enrollment token
		ClientCredentials creds = fetchCredentials(accessToken, enrollParams, newEnrollUrl);
		// fetchCredentials throws on a transport error or a non-200 reply, so execution gets here
		// only with parsed credentials.
		try {
			// Missing verification or repository URLs are stored as empty strings, and the
			// matching cached URL fields are then left unchanged below.
			String yetiSignatureURLStr = creds.getVerificationUrl() != null ? creds.getVerificationUrl() : "";
			String cloudUploadURLStr = creds.getRepositoryUrl() != null ? creds.getRepositoryUrl() : "";
			
			// Obtain the configuration for this site
			Configuration identityConfig = configAdmin.getConfiguration(SERVICE_PID);
			// Working on a clone means the stored configuration changes only at the single update
			// call below.
			Dictionary<String, Object> props = securityUtils.cloneConfigurationsProperties(identityConfig.getProperties());

			// Update values in the configuration
			props.put(TOKEN_URL, baseUaaUri.toString() + OAUTH_TOKEN_ENDPOINT);
			props.put(AUTHORIZE_URL, baseUaaUri.toString() + OAUTH_AUTHORIZE_ENDPOINT);
			props.put(ENROLL_URL, newEnrollUrl.toString());
			props.put(UPLOAD_URL, cloudUploadURLStr);
			props.put(SIGNATURE_URL, yetiSignatureURLStr);
			// The device id comes from the caller's params under the deviceId key, not from the
			// current configuration.
			props.put(DEVICE_ID, enrollParams.get(DEVICEID_ENROLL_PAYLOAD));
		    props.put(CLIENT_ID, creds.getClientId());
			// The secret is written in clear text. The modified call that this update triggers
			// asks securityUtils to encrypt it, and the non-empty CLIENT_ID marks the device
			// enrolled.
			props.put(CLIENT_SECRET, new String(creds.getClientSecret()));

			identityConfig.update(props);

			// Set cached values
			authorizeURL = new URL(baseUaaUri.toString() + OAUTH_AUTHORIZE_ENDPOINT);
			tokenAuthURL = new URL(baseUaaUri.toString() + OAUTH_TOKEN_ENDPOINT);
			enrollURL = newEnrollUrl;

			if(!cloudUploadURLStr.isEmpty()) {
				cloudUploadURL = new URL(cloudUploadURLStr);
			}

			if(!yetiSignatureURLStr.isEmpty()) {
				yetiSignatureURL = new URL(yetiSignatureURLStr);
			}
			
		} catch (IOException e) {
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.update_config_error"), e);
		}

		try {
			// A second configuration, ALDERO_PID, receives the bootstrap info and the device id. A
			// failure here throws after this component's own configuration has already been
			// updated.
			Configuration deviceServiceConfig = configAdmin.getConfiguration(ALDERO_PID);
			Dictionary<String, Object> props = securityUtils.cloneConfigurationsProperties(deviceServiceConfig.getProperties());

			// Set DeviceService configurations
			props.put(BOOTSTRAP_INFO, creds.getBootstrapInfo());
			props.put(AGENT_DEVICE_ID, enrollParams.get(DEVICEID_ENROLL_PAYLOAD));

			deviceServiceConfig.update(props);

		} catch (IOException e) {
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.update_airsync_config_error"), e);
		}

		// Runs last; a missing or empty license key leaves the key directory untouched.
		updateLicenseKey(creds.getLicenseKey());
	}

	/**
	 * Acts as a helper to update the license key given a byte array representation
	 * @param licenseKey        Byte array with the license key contents
	 * @throws PredixCloudIdentityException If the license key contents cannot be written to the file system
	 */
	private void updateLicenseKey(byte[] licenseKey) throws PredixCloudIdentityException {
		//Check if license key even exists
		if(null == licenseKey || licenseKey.length == 0) { return; }

		// Otherwise write out the result
		try {
		// Clean the old directory, rename current dir to be old
		Path keyFileDir = Paths.get(KEY_FILE_LOCATION);

		//If there is an existing key file...
		if(keyFileDir.toFile().exists()) {
			//Move the key directory to the old key directory
			Path oldKeyDir = Paths.get(OLD_KEY_FILE_LOCATION);
			// Any earlier backup is removed first, because Files.move without options fails when
			// the target already exists. The current directory then becomes the backup and a fresh
			// one is created for the new file.
			deepDelete(oldKeyDir);
			Files.move(keyFileDir, oldKeyDir);
		}

		//Create the directory if it doesn't exist
		keyFileDir.toFile().mkdirs();

		//Write the contents of the file to the directory
		Files.write(keyFileDir.resolve(ZALNOREN_KEY_FILE), licenseKey);

		// Logged only after the key file has been written successfully.
		if(_logger.isDebugEnabled()) {
			_logger.debug("A new license key was installed.");
		}
		} catch (IOException e) {
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.license_error"), e);
		}
	}
	
	// Removes a file, or a directory tree depth-first with children before their parent, because
	// File.delete cannot remove a non-empty directory. A missing path returns at once, and failed
	// deletions are not reported.
	private void deepDelete(Path p) {
		if(!p.toFile().exists()) {
			return;
		}
		
		if (p.toFile().isFile()) {
			p.toFile().delete();
			return;
		}
		
		for(String entry : p.toFile().list()) {
			deepDelete(p.resolve(entry));
		}
		p.toFile().delete();
	}

	// Runs certificate-based enrollment from the stored configuration: the configured MAC, the
	// lower-cased device id, the decrypted shared secret and the configured enroll URL. A
	// malformed enroll URL is logged, and the method then returns without enrolling or throwing.
	@Override
	public void enrollCertificateBased() throws PredixCloudIdentityException {
		try {
			enrollCertificateBased(config.getMacAddress(), getDeviceId(),
								   securityUtils.getDecryptedConfigProperty(SERVICE_PID, SHARED_SECRET),
								   new URL(config.getEnrollUrl()));
		} catch (MalformedURLException e) {
			_logger.error(_resources.getString("ClientEnrollmentImpl.malformed_url"), e);
		}
	}

	// Generates a new RSA key pair and a CSR whose common name is deviceId, posts it with the
	// shared secret to enrollmentURL, and installs the returned chain with the private key in the
	// default keystore. It then points the SSL client and server settings at that key, records the
	// new URLs, device UUID, client id and JWT auth mode, updates ALDERO_PID and installs any
	// license key. Throws IllegalStateException when device id, MAC or enroll URL is not
	// configured.
	@Override
	public void enrollCertificateBased(String macAddr, String deviceId,
									   char[] sharedSecret, URL enrollmentURL) throws PredixCloudIdentityException {
		//Make sure all the mandatory enrollment parameters have been defined
		if (!autoEnrollParamsDefined()) {
			throw new IllegalStateException("Not all fields are available, cannot enroll");
		}
		
		//Certificate Fields
		//CN - deviceId
		//OU - "Digital"
		//O - "GE"
		//L - "San Ramon"
		//ST - "CA"
		//C - "US"
		Map<String, String> certFields = new HashMap<String,String>();
		// Subject fields of the CSR; only CN depends on the input, and the other fields are fixed
		// values.
		certFields.put("CN", deviceId);
		certFields.put("OU", "Digital");
		certFields.put("O", "GE");
		certFields.put("L", "San Ramon");
		certFields.put("ST", "CA");
		certFields.put("C", "US");
		
		KeyPair keyPair = null;
		String csr = null;
		//Create KeyPair and CSR
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_ALG);
			// 2048-bit keys; the private key is used to sign the CSR and is later stored in the
			// keystore with the returned chain.
			keyGen.initialize(2048);
			keyPair = keyGen.generateKeyPair();
			csr = generateCSR(keyPair, certFields);
		} catch (NoSuchAlgorithmException | OperatorCreationException | IOException e) {
			// The cause is not attached, so only the localized message reaches the caller.
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.generate_csr_error"));
		}
		
		// deviceId fills both the device id and the serial number fields of the JSON payload,
		// while the MAC and tenant id come from the configuration.
		ClientCredentialsCBE creds = fetchCBECredentials(csr, deviceId, config.getMacAddress(),
		                                                 deviceId, sharedSecret, config.getTenantId(), enrollmentURL);

		// The response carries the chain as Base64 text; the first certificate is then checked as
		// the device's own.
		Certificate[] certChain = decodeCertificateData(creds.getCert());

		//Validate returned certs
		validateReturnedContents(certChain[0], keyPair);
		
		//Add new entries to keystore
		addKeystoreEntries(certChain, keyPair.getPrivate());
		
		//Write out new entries for component to be configurable for other components
		writeSecurityAdminConfig();
		
		//No longer need to use security admin configs
		securityAdminConfigsActive = false;
		
		// Writes CLIENT_ID among other values, so the modified call that follows sets the enrolled
		// flag.
		updateConfigFiles(creds, deviceId);
		updateLicenseKey(creds.getLicenseKey());
	}
	
	// Rejects the chain when the first certificate's public key differs from the generated one,
	// meaning the certificate was not issued for this key pair.
	void validateReturnedContents(Certificate cert, KeyPair keypair) throws PredixCloudIdentityException {
		//Verify cert regeneration
		if(!keypair.getPublic().equals(cert.getPublicKey())) {
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.pubkey_no_match"));
		}
	}
	
	// Decodes the Base64 text and parses every X.509 certificate in it, in the order given, into
	// an array. A parse failure throws PredixCloudIdentityException.
	private Certificate[] decodeCertificateData(String cert) throws PredixCloudIdentityException {
		Certificate[] certChain = null;
		byte[] decodedCert = Base64.decodeBase64(cert);
		
		try(InputStream certIS = new ByteArrayInputStream(decodedCert)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Collection<? extends Certificate> certfile = cf.generateCertificates(certIS);
			certChain = certfile.toArray(new Certificate[certfile.size()]);
		} catch (IOException e1) {
			_logger.warn(_resources.getString("ClientEnrollmentImpl.error_closing_stream"), e1);
		} catch (CertificateException e1) {
			throw new PredixCloudIdentityException(
				_resources.getString("ClientEnrollmentImpl.error_generating_certificate", e1));
		} 
		
		return certChain;
	}
	
	// Loads the default keystore from ROOT_FOLDER plus its configured path and adds the key and
	// chain under an unused alias protected by the keystore password. It writes the file back in
	// place and records the alias and its password as the default keystore alias settings.
	// writeSecurityAdminConfig must run after this, because it copies those alias settings.
	protected void addKeystoreEntries(Certificate[] certChain, 
			                          PrivateKey privateKey) throws PredixCloudIdentityException {
		
		String newAlias = "1";
		int aliasSuffix = 1;
		String compAlias = newAlias;
		char[] newAliasPword = securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.password").toCharArray();
		
		String pword = securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.password");
		try(FileInputStream kis = new FileInputStream(ROOT_FOLDER + securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.path"))) {
			KeyStore keystore = KeyStore.getInstance(securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.type"));
			keystore.load(kis, pword.toCharArray());
			KeyStore.PrivateKeyEntry privKeyEntry = new KeyStore.PrivateKeyEntry(privateKey, certChain);
			
			//Make sure there isn't already a name that matches the one we are attempting to add
			while(keystore.containsAlias(compAlias)) {
				// The alias search appends a counter to "1". With "1" taken, the next tries are
				// "11", then "12", "13" and so on, until an unused alias is found.
				compAlias = newAlias + aliasSuffix++;
			}
			
			keystore.setEntry(compAlias, privKeyEntry, new KeyStore.PasswordProtection(newAliasPword));
			
			// Stored to the same file it was loaded from, with the same store password.
			try(FileOutputStream kos = new FileOutputStream(ROOT_FOLDER + securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.path"))) {
				keystore.store(kos, pword.toCharArray());
			}
			
			//Set the new alias that was created
			Map<String, String> updateProps = new HashMap<String, String>();
			updateProps.put("com.ge.dspmicro.securityadmin.default.keystore.alias", new String(compAlias));
			updateProps.put("com.ge.dspmicro.securityadmin.default.keystore.aliasPassword", new String(newAliasPword));
			securityConfigAdmin.setProperties(updateProps);
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e1) {
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.keystore_modify_error"), e1);
		} 
	}
	
	// Copies the default keystore path, type, password, alias and alias password into both the SSL
	// client and server settings in one setProperties call, so both use the key just installed.
	private void writeSecurityAdminConfig() throws PredixCloudIdentityException {
		//client specific
		String dfltKeyStorePath = securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.path");
		String dfltKeyStoreType = securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.type");
		String dfltKeyStorePw = securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.password");
		String dfltAlias = securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.alias");
		String dfltAliasPw = securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.aliasPassword");
		
		//Update the client
		Map<String, String> securityProps = new HashMap<String, String>();
		securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.client.keystore.path", dfltKeyStorePath);
		securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.client.keystore.type", dfltKeyStoreType);
		securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.client.keystore.password", dfltKeyStorePw);
		securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.alias", dfltAlias);
		securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.password", dfltAliasPw);
		//server specific
		securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.server.keystore.path", dfltKeyStorePath);
		securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.server.keystore.type", dfltKeyStoreType);
		securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.server.keystore.password", dfltKeyStorePw);
		securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.server.keymanager.alias", dfltAlias);
		securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.server.keymanager.password", dfltAliasPw);
		
		try {
			securityConfigAdmin.setProperties(securityProps);
		} catch (IOException e) {
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.security_configs_modify_error"));
		}
	}
	
	// Writes the UAA token URL, upload and signature URLs, device UUID, client id and JWT auth
	// mode to this component's configuration, then bootstrap info and device id to ALDERO_PID. The
	// authorize URL is only cached here and not stored.
	private void updateConfigFiles(ClientCredentialsCBE creds, String deviceId) throws PredixCloudIdentityException {
		try {
			String yetiSignatureURLStr = creds.getVerificationUrl() != null ? creds.getVerificationUrl() : "";
			String cloudUploadURLStr = creds.getRepositoryUrl() != null ? creds.getRepositoryUrl() : "";
			
			// Obtain the config for this component
			Configuration identityConfig = configAdmin.getConfiguration(SERVICE_PID);
			Dictionary<String, Object> props = securityUtils.cloneConfigurationsProperties(identityConfig.getProperties());
			
			// Set Config Admin properties
			props.put(TOKEN_URL, creds.getUaaUrl() + OAUTH_TOKEN_ENDPOINT);
			props.put(UPLOAD_URL, cloudUploadURLStr);
			props.put(SIGNATURE_URL, yetiSignatureURLStr);
			props.put(ASDID, creds.getDeviceUUID());
			props.put(CLIENT_ID, creds.getClientId());
			// After the modified call that this update triggers, getAuthMode returns JWT.
			props.put(AUTH_MODE, AuthMode.JWT.toString());
			
			identityConfig.update(props);
			
			// Set cached values
			authorizeURL = new URL(creds.getUaaUrl() + OAUTH_AUTHORIZE_ENDPOINT);
			tokenAuthURL = new URL(creds.getUaaUrl() + OAUTH_TOKEN_ENDPOINT);
			
			if(!cloudUploadURLStr.isEmpty()) {
				cloudUploadURL = new URL(cloudUploadURLStr);
			}

			if(!yetiSignatureURLStr.isEmpty()) {
				yetiSignatureURL = new URL(yetiSignatureURLStr);
			}
			
		} catch (IOException e) {
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.update_config_error"));
		}

		try {
			Configuration deviceServiceConfig = configAdmin.getConfiguration(ALDERO_PID);
			Dictionary<String, Object> props = securityUtils.cloneConfigurationsProperties(deviceServiceConfig.getProperties());

			// Set DeviceService configurations
			props.put(BOOTSTRAP_INFO, creds.getBootstrapInfo());
			props.put(AGENT_DEVICE_ID, deviceId);

			deviceServiceConfig.update(props);

		} catch (IOException e) {
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.update_airsync_config_error"));
		}
	}
	
	// Posts the JSON payload to enrollmentURL and parses a 200 reply into ClientCredentialsCBE.
	// Any other status goes to badResponse, which always throws.
	private ClientCredentialsCBE fetchCBECredentials(String csr, 
					  String deviceId,
					  String macAddr,
					  String serialNo,
					  char[] sharedSecret,
					  String tenantId,
					  URL enrollmentURL) throws PredixCloudIdentityException {
		// Perform the http request to obtain the credentials
		HttpResponse response = null;

		try {
			// This guard checks the configured enroll URL, while the request itself is sent to the
			// enrollmentURL argument.
			if (config.getEnrollUrl() == null) {
				throw new PredixCloudIdentityException(
						_resources.getString("ClientEnrollmentImpl.enroll_url_property_not_set"));
			}

			HttpPost enrollRequest = new HttpPost(enrollmentURL.toURI());
			StringEntity csrEntity = new StringEntity(constructCBEEnrollPayload(csr, deviceId, macAddr, serialNo, sharedSecret, tenantId));
			csrEntity.setContentType(ContentType.APPLICATION_JSON.getMimeType());
			enrollRequest.setEntity(csrEntity);
			response = httpClient.execute(enrollRequest);

		} catch (IOException | URISyntaxException ee) {
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.http_request_error"), ee);
		} 

		// check HTTP response code
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			badResponse(response);
		}

		try {
			return parseCBEResponseBody(response.getEntity());
		} catch (IOException ee) {
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.content_invalid"));
		}
	}

	// Builds the JSON body. The PEM CSR is Base64url-encoded without padding, the shared secret
	// becomes a String, and dockerEnabled is a JSON boolean here rather than the string form that
	// enroll sends.
	private String constructCBEEnrollPayload(String csr,
							  String deviceId,
							  String macAddr,
							  String serialNo,
							  char[] sharedSecret,
							  String tenantId)
		throws JsonGenerationException,
			   JsonMappingException,
			   IOException {

		// Payload for CBE enrollment
		Map<String,Object> payload = new HashMap<String,Object>();
		payload.put(CSR_ENROLL_PAYLOAD, Base64.encodeBase64URLSafeString(csr.getBytes()));
		payload.put(DEVICEID_ENROLL_PAYLOAD, deviceId);
		payload.put(MACADDR_ENROLL_PAYLOAD, macAddr);
		payload.put(SECRET_ENROLL_PAYLOAD, new String(sharedSecret));
		payload.put(SERIALNO_ENROLL_PAYLOAD, serialNo);
		payload.put(TENANTID_ENROLL_PAYLOAD, tenantId);
		payload.put(DOCKER_ENABLED_PAYLOAD, isDockerEnabled());
		payload.put(ZALNOREN_KEY_VERSION_PAYLOAD, ZALNOREN_KEY_VERSION);

		return _mapper.writeValueAsString(payload);
	}

	/**
	 * @return - True/False is the PREDIX_MACHINE_DOCKER_ENABLED env variable is set to "true".
	 */
	private boolean isDockerEnabled() {
		// Boolean.valueOf accepts "true" in any letter case, so "TRUE" gives true, while "1",
		// "yes" or an unset variable give false.
		String dockerEnabled = System.getenv(PREDIX_MACHINE_DOCKER_ENABLED_VAR);
		return dockerEnabled == null ? false : Boolean.valueOf(dockerEnabled);
	}

	/**
	 * Responsible for reading the bad response stream and throwing an exception with the body of the response
	 * @param response          {@link HttpResponse} object with the bad response
	 * @throws PredixCloudIdentityException
	 */
	private void badResponse(HttpResponse response) throws PredixCloudIdentityException {
		// Get the content and read
		String responseStr = "";
		// Reads the whole body using the platform default charset. The method never returns
		// normally, because every path below throws PredixCloudIdentityException.
		try(BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent())) {
			StringWriter writer = new StringWriter();
			IOUtils.copy(bis, writer, Charset.defaultCharset());
			responseStr = writer.toString();

			//Output the contents to the response for debugging purposes
			System.out.println(responseStr);
		} catch (IOException e) {
			_logger.error(_resources.getString("ClientEnrollmentImpl.could_not_read_error_response"), e);
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.could_not_read_error_response"));
		}

		_logger.error(_resources.getString("ClientEnrollmentImpl.enrollment_failed", responseStr));
		CloudErrorResponse exc = new CloudErrorResponse();
		try {
			// A JSON error body yields its message field, or an empty string when that field is
			// absent. A body that does not map onto CloudErrorResponse puts the raw text into the
			// exception instead.
			exc = _mapper.readValue(responseStr, CloudErrorResponse.class);
		} catch (IOException e) {
			_logger.error(_resources.getString("ClientEnrollmentImpl.could_not_read_error_response"), e);
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.enrollment_failed", responseStr));
		}
		
		throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.enrollment_failed_message", exc.getMessage() == null ? "" : exc.getMessage()));
	}
	
	// Reads the whole body, closes the content stream and maps the JSON onto ClientCredentialsCBE.
	// Closing the stream hands the single pooled connection back for the next request.
	private ClientCredentialsCBE parseCBEResponseBody(HttpEntity response) throws JsonParseException, JsonMappingException, IOException {
		InputStream contentStream = response.getContent();
		StringWriter writer = new StringWriter();
		
		IOUtils.copy(contentStream, writer, Charset.defaultCharset());
		contentStream.close();
		
		return _mapper.readValue(writer.toString(), ClientCredentialsCBE.class);
	}

	// Builds the subject by joining the fields as "KEY=value" with ", " between them, following
	// HashMap iteration order, which is not fixed; for example, {CN=dev1, C=US} gives "CN=dev1,
	// C=US" or "C=US, CN=dev1". The request is signed with CSR_ALG and returned as PEM text.
	private String generateCSR(KeyPair keypair, Map<String, String> certFields) throws OperatorCreationException, IOException {
		PublicKey publicKey = keypair.getPublic();
		PrivateKey privateKey = keypair.getPrivate();
		
		String certName = "";
		for (String certFieldKey: certFields.keySet()) {
			certName += ", " + certFieldKey + "=" + certFields.get(certFieldKey);
		}
		// Removes the ", " that the loop placed before the first field.
		certName = certName.substring(2);
		
		X500Principal subject = new X500Principal(certName);
		
		ContentSigner signGen = new JcaContentSignerBuilder(CSR_ALG).build(privateKey);
		  
		PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
		PKCS10CertificationRequest pkcs10Request = builder.build(signGen);
		
		//Will output a CSR in PEM Format
		PemObject pemObject = new PemObject(CERTIFICATE_REQUEST_LABEL, pkcs10Request.getEncoded()); 
		StringWriter strWriter = new StringWriter();
		try(JcaPEMWriter pemWriter = new JcaPEMWriter(strWriter)) {
		    pemWriter.writeObject(pemObject);
		    pemWriter.flush();
		    return strWriter.toString();
		} 
	}
	

	/**
	 * Connects to the UAA server and fetches the client ID and Secret
	 * @param bearerToken
	 * @param enrollParams			Enrollment params mapping. Null and empty maps signify that
	 * 								there are no enrollParams.
	 * @param newEnrollUrl
	 * @return
	 * @throws PredixCloudIdentityException
	 */
	private ClientCredentials fetchCredentials(String bearerToken, Map<String, String> enrollParams, URL newEnrollUrl) throws PredixCloudIdentityException {
		// Perform the http request to obtain the credentials
		HttpResponse response = null;

		// A null URL throws before any request is made. Every other path either returns parsed
		// ClientCredentials or throws, because badResponse never returns.
		try {

			if (newEnrollUrl == null) {
				throw new PredixCloudIdentityException(
						_resources.getString("ClientEnrollmentImpl.enroll_url_property_not_set"));
			}

			HttpPost enrollRequest = new HttpPost(newEnrollUrl.toURI());
			// The enrollment access token is sent as a bearer Authorization header.
			enrollRequest.addHeader("Authorization", "Bearer " + bearerToken);
			if(enrollParams != null && !enrollParams.isEmpty()) {
				List<BasicNameValuePair> paramsList = new ArrayList<>();
				for (String key : enrollParams.keySet()) {
					paramsList.add(new BasicNameValuePair(key, enrollParams.get(key)));
				}
				// The params are sent as a form-encoded body, one pair per map entry; with no
				// params the POST is sent without a body.
				HttpEntity params = new UrlEncodedFormEntity(paramsList);
				enrollRequest.setEntity(params);
			}
			response = httpClient.execute(enrollRequest);

		} catch (IOException | URISyntaxException ee) {
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.http_request_error"), ee);
		} 

		// check HTTP response code
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			badResponse(response);
		}

		try {
			return parseResponseBody(response.getEntity());
		} catch (IOException ee) {
			throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.content_invalid"), ee);
		}

	}

	// Builds a client with the bound SSL context, the default host-name verifier and a pool capped
	// at one connection in total. Each response body must therefore be read and closed before the
	// next request can get a connection.
	HttpClient createHttpClient() {
		return clientBuilderFactory.newBuilder()
				.setSSLContext(sslContext)
				.setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier())
				.setMaxConnTotal(1)
				.build();
	}

	// Uses the same reading steps as parseCBEResponseBody, but maps the JSON onto
	// ClientCredentials.
	private ClientCredentials parseResponseBody(HttpEntity response) throws JsonParseException, JsonMappingException, IOException {
		InputStream contentStream = response.getContent();
		StringWriter writer = new StringWriter();
		
		IOUtils.copy(contentStream, writer, Charset.defaultCharset());
		contentStream.close();
		
		return _mapper.readValue(writer.toString(), ClientCredentials.class);
	}

	/**
	 * Obtains the cached authorize URL to the UAA server instance
	 *
	 * @return
	 */
	@Override
	public URL getAuthorizeUrl() {
		// Null until an authorize URL is configured or set by an enrollment.
		return authorizeURL;
	}

	@Override
	/**
	 * Obtains the cached OAuth Token URL to the UAA server instance
	 *
	 * @return
	 */
	public URL getOAuthTokenURL() {
		return tokenAuthURL;
	}

	/**
	 * Obtains the configured device id.
	 *
	 * @return
	 */
	@Override
	public String getDeviceId() {
		// Always send device id lowercase
		return config.getDeviceId().toLowerCase();
	}
	
	/**
	 * Obtains the cached client id.
	 *
	 * @return
	 */
	@Override
	public String getClientId() {
		// Throws ClientIdentityServiceException when no client id has been configured.
		checkEnrolledState();
		return config.getClientId();
	}

	/**
	 * Obtains the clear text client secret
	 *
	 * @return
	 */
	@Override
	public char[] getClientSecret() {
		checkEnrolledState();
		// Returns the decrypted secret read from the configuration on each call, not a cached
		// copy.
		return securityUtils.getDecryptedConfigProperty(SERVICE_PID, CLIENT_SECRET);
	}

	/**
	 * Verifies that the state of the client registration is enrolled
	 */
	private void checkEnrolledState() {
		if (!enrolled) {
			throw new ClientIdentityServiceException(_resources.getString("ClientEnrollmentImpl.client_not_enrolled"));
		}
	}

	/**
	 * Returns the enrollment status
	 */
	@Override
	public boolean isEnrolled() {
		// True only while a client id is configured and no certificate-based enrollment has
		// completed in this component instance, because that flow clears
		// securityAdminConfigsActive.
		return securityAdminConfigsActive && enrolled;
	}

	/**
	 * Returns the enroll URL
	 */
	@Override
	public URL getEnrollUrl() {
		return enrollURL;
	}

	/**
	 * Returns the cloud upload URL
	 */
	@Override
	public URL getCloudUploadURL() {
		return cloudUploadURL;
	}

	/**
	 * Returns the yeti signature URL
	 */
	@Override
	public URL getYetiSignatureURL() {
		return yetiSignatureURL;
	}


	@Override
	public String constructJWTBearerToken() {
		// Fills the shared builder on each call with RS256, the token URL as audience, an expiry
		// of the current epoch second plus 300 (second 1000 gives 1300), the client id as issuer
		// and the ASDID as subject. getClientId throws when the device is not enrolled, so no
		// token is built in that case.
		tokenBuilder
			.setAlg("RS256")
			.setAudience(getOAuthTokenURL().toString())
			.setExpiration((System.currentTimeMillis() /1000) + DEFAULT_EXP_SECONDS)
			.setIssuer(getClientId())
			.setSubject(config.getAsdid());
		
		// The tenant_id claim is added on every call to the same builder instance.
		tokenBuilder.addClaim(JWT_TENANT_ID_CLAIM, config.getTenantId());
		
		return tokenBuilder.buildToken();
	}
	
	/**
	 * Returns true if all the auto-enrollment params have been defined
	 * These params include:
	 *   deviceId
	 *   macAddress
	 *   enrollUrl
	 */
	public boolean autoEnrollParamsDefined(){
		// Checks the raw configured values, so a MAC address filled in by setSelfConfigs counts
		// only once modified has read its update back.
		return config.getDeviceId() != null && !config.getDeviceId().isEmpty() &&
                config.getMacAddress() != null && !config.getMacAddress().isEmpty() &&
                config.getEnrollUrl() != null && !config.getEnrollUrl().isEmpty();
	}

	@Override
	public AuthMode getAuthMode() {
		return config.getAuthMode();
	}

	@Override
	public String getAsdid() {
		return config.getAsdid();
	}

	@Override
	public String getMacAddress() {
		// Returns null until a configured MAC value has passed validation in setSelfConfigs.
		return this.macAddress;
	}
	
	// Shape of a JSON error body from the enrollment server, read by badResponse through the
	// shared mapper; only message is used.
	static class CloudErrorResponse {
		private long timestamp;
		private int status;
		private String error;
		private String message;
		private String exception;
		private String path;
		
		public long getTimestamp() {
			return timestamp;
		}
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public String getError() {
			return error;
		}
		public void setError(String error) {
			this.error = error;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		public String getException() {
			return exception;
		}
		public void setException(String exception) {
			this.exception = exception;
		}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
	}
	

	// Typed view of this component's configuration, built by MetaConfigurable.createConfigurable
	// in modified. Each id matches one of the property-key constants above, and every attribute is
	// optional with an empty default, except auth mode, which defaults to CLIENT_CREDENTIALS.
	@Meta.OCD(localization = "OSGI-INF/l10n/bundle", name = "%component.name")
	static interface Config {

		@Meta.AD(deflt = "CLIENT_CREDENTIALS", name = "%authmode.name", description = "%authmode.description", id = "com.ge.dspmicro.predixcloud.identity.oauth.authmode", required = false)
		AuthMode getAuthMode();

		@Meta.AD(deflt = "", name = "%authorizationURL.name", description = "%authorizationURL.description", id = "com.ge.dspmicro.predixcloud.identity.oauth.authorize.url", required = false)
		String getAuthorizeUrl();

		@Meta.AD(deflt = "", name = "%enrollmentURL.name", description = "%enrollmentURL.description", id = "com.ge.dspmicro.predixcloud.identity.uaa.enroll.url", required = false)
		String getEnrollUrl();

		@Meta.AD(deflt = "", name = "%tokenURL.name", description = "%tokenURL.description", id = "com.ge.dspmicro.predixcloud.identity.uaa.token.url", required = false)
		String getTokenAuthUrl();

		@Meta.AD(deflt = "", name = "%deviceId.name", description = "%deviceId.description", id = "com.ge.dspmicro.predixcloud.identity.deviceid", required = false)
		String getDeviceId();

		@Meta.AD(deflt = "", name = "%asdid.name", description = "%asdid.description", id = "com.ge.dspmicro.predixcloud.identity.asdid", required = false)
		String getAsdid();

		@Meta.AD(deflt = "", name = "%tenantid.name", description = "%tenantid.description", id = "com.ge.dspmicro.predixcloud.identity.tenantid", required = false)
		String getTenantId();

		@Meta.AD(deflt = "", name = "%mac.name", description = "%mac.description", id = "com.ge.dspmicro.predixcloud.identity.mac", required = false)
		String getMacAddress();

		@Meta.AD(deflt = "", name = "%clientId.name", description = "%clientId.description", id = "com.ge.dspmicro.predixcloud.identity.uaa.clientid", required = false)
		String getClientId();
		
		@Meta.AD(deflt = "", name = "%clientSecret.name", description = "%clientSecret.description", id = "com.ge.dspmicro.predixcloud.identity.uaa.clientsecret", required = false)
		String getClientSecret();

		@Meta.AD(deflt = "", name = "%cloudUploadURL.name", description = "%cloudUploadURL.description", id = "com.ge.dspmicro.predixcloud.identity.cloud.upload.url", required = false)
		String getCloudUploadURL();

		@Meta.AD(deflt = "", name = "%yetiSignatureURL.name", description = "%yetiSignatureURL.description", id = "com.ge.dspmicro.predixcloud.identity.yeti.signature.url", required = false)
		String getYetiSignatureURL();
		
		@Meta.AD(deflt = "", name = "%sharedSecret.name", description = "%sharedSecret.description", id = "com.ge.dspmicro.predixcloud.identity.enroll.sharedSecret", required = false)
		String getSharedSecret();
	}

}
