package com.ge.dspmicro.databus.mqtt.impl;

import com.ge.dspmicro.databus.api.common.DatabusException;
import com.ge.dspmicro.databus.api.common.IDatabus;
import com.ge.dspmicro.databus.api.data.IDataComm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>IoT Databus</p>
 *
 * <p>Description: A mqtt databus is used to communicate data to and from a mqtt
 * broker. The client id, application id and broker url used for the connection
 * are read from a properties config file. The client id is generated if missing.
 *
 */

public class MqttDatabusImpl implements IDatabus, MqttDatabusConstants, MqttCallback {

    /**
     * Holds broker settings and lazily owns one MqttAsyncClient; routes incoming "data/" messages
     * to the data comm handler.
     */
    private static Logger _logger = LoggerFactory.getLogger(MqttDatabusImpl.class);
    private static MqttDatabusResources _resources = MqttDatabusResources.getInstance();

    /** Constants */
    protected static final boolean DEFAULT_CLEAN_SESSION = true;

    /** Databus Information */
    protected String appId;
    protected String mqttBrokerUrl;
    protected String mqttClientId;
    protected SocketFactory socketFactory;

    /** MQTT Client Information */
    private MqttAsyncClient mqttClient;
    private MqttConnectOptions mqttConnectOptions;
    /**
     * In-memory persistence, so QoS 1 and 2 in-flight state does not survive a restart.
     */
    private MemoryPersistence mqttPersistence = new MemoryPersistence();

    /** DataComm implementation */
    private MqttDataCommImpl dataCommHandler;

    /**
     * Flag indicating that the databus is still active in the current container/process.
     * Set when the databus is constructed from a config file and cleared on destroy.
     */
    protected boolean active;

    /**
     * Default Constructor - No operation.
     */
    protected MqttDatabusImpl() {

    }

    /**
     * Hard-Coded Config file name constructor.
     *
     * @param configFileName
     */
    public MqttDatabusImpl(String configFileName) {
        // No socket factory is supplied, so an "ssl:" broker URL gets a null factory on the
        // connect options.
        this(configFileName, null);
    }

    /**
     * Hard-Coded Config file name constructor.
     *
     * @param configFileName
     * @param socketFactory Socket factory used for ssl connections
     */
    public MqttDatabusImpl(String configFileName, SocketFactory socketFactory) {

        // Loading and validation run before the fields are set; a bad config throws before the
        // object is usable.
        Properties databusProps = loadConfigFile(configFileName);
        initDatabus(databusProps);

        this.socketFactory = socketFactory;
        // Only this constructor sets active; the protected no-arg one leaves it false, so
        // connectionLost would not reconnect.
        this.active = true;
    }

    /**
     * Load the Databus config file from classpath.
     *
     * @param configFileName
     * @return the loaded databus properties
     */
    private static Properties loadConfigFile(String configFileName) {
        if (configFileName == null || configFileName.isEmpty()) {
            String message = _resources.getString("MqttDatabusImpl.config.file.name.missing");
            _logger.error(message);
            throw new DatabusException(message);
        }

        // First find the config file on the classpath
        URL configFileURL = MqttDatabusImpl.class.getClassLoader() != null
                ? MqttDatabusImpl.class.getClassLoader().getResource(configFileName)
                : ClassLoader.getSystemClassLoader().getResource(configFileName);

        if (_logger.isDebugEnabled()) _logger.debug("configFileURL = " + configFileURL);

        // Now read the content of the found config file
        Properties databusProps = new Properties();
        // A missing resource leaves configFileURL null; the NullPointerException is caught below
        // and reported as a read error.
        try (InputStream inputStream = configFileURL.openStream()) {
            if (inputStream == null) {
                String message = _resources.getString("MqttDatabusImpl.config.file.not.found", configFileName);
                _logger.error(message);
                throw new DatabusException(message);
            }
            databusProps.load(inputStream);
        } catch (Exception e) {
            String message = _resources.getString("MqttDatabusImpl.config.file.read.error", configFileName);
            _logger.error(message, e);
            throw new DatabusException(message, e);
        }

        // get the options out for setting up the connection options
        String mqttClientId = databusProps.getProperty(PROPKEY_CLIENT_ID);
        if (mqttClientId == null || mqttClientId.isEmpty()) {
            // generate a unique MQTT client Id
            mqttClientId = generateAndPersistClientId(configFileURL);
            databusProps.put(PROPKEY_CLIENT_ID, mqttClientId);
        }

        return databusProps;
    }

    /**
     * A common method for generating a new MQTT client ID. Once auto-generated, store it
     * to the databus properties config file for future use.
     *
     * @param configFileURL The configuration file to update with the new generated MQTT client ID.
     * @return The auto-generated MQTT Client ID.
     */
    private static String generateAndPersistClientId(URL configFileURL) {
        // Resolve the config file on the file system so it can be updated
        File configFile;
        try {
            // Requires a file: URL; a resource inside a jar cannot be updated, so its id is used
            // for this run only.
            configFile = new File(configFileURL.toURI());
        } catch (URISyntaxException e) {
            String message = _resources.getString("MqttDatabusImpl.config.file.read.error", configFileURL);
            _logger.error(message, e);
            throw new DatabusException(message, e);
        } catch (IllegalArgumentException e) {
            String msg = _resources.getString("MqttDatabusImpl.config.file.update.error", configFileURL);
            _logger.warn(msg, e);
            return MqttAsyncClient.generateClientId();
        }

        // Generate and persist the client ID
        String clientId = MqttAsyncClient.generateClientId();
        // Append mode keeps the existing content; the new key follows it inside a comment banner.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(configFile, true))) {
            out.newLine();
            out.append("#");
            out.newLine();
            out.append("# Generated by MQTT Databus on " + new SimpleDateFormat().format(new Date()));
            out.newLine();
            out.append("#");
            out.newLine();
            out.append(PROPKEY_CLIENT_ID + "=" + clientId);
            out.newLine();
            out.flush();
        } catch (IOException e) {
            String msg = _resources.getString("MqttDatabusImpl.config.file.update.error", configFile.getName());
            // A failed write is only a warning; the id is still used for this run, but a new one
            // is generated next start.
            _logger.warn(msg, e);
        }

        return clientId;
    }

    /**
     * Initialize internal settings for this Databus.
     *
     * @param properties
     */
    private void initDatabus(Properties properties) {
        if (properties == null || properties.isEmpty()) {
            // The resource key here is empty.
            String message = _resources.getString("", "properties");
            _logger.error(message);
            throw new DatabusException(message);
        }

        this.mqttClientId = properties.getProperty(PROPKEY_CLIENT_ID);

        this.appId = properties.getProperty(PROPKEY_APP_ID);
        if (appId == null || appId.isEmpty()) {
            String message = _resources.getString("MqttDatabusImpl.app.id.missing");
            _logger.error(message);
            throw new DatabusException(message);
        }

        this.mqttBrokerUrl = properties.getProperty(PROPKEY_CONN_URL);
        if (mqttBrokerUrl == null || mqttBrokerUrl.isEmpty()) {
            String message = _resources.getString("MqttDatabusImpl.mqtt.broker.url.missing");
            _logger.error(message);
            throw new DatabusException(message);
        }
    }

    /**
     * @return The MQTT data communication handler for this Databus instance.
     */
    public IDataComm getDataComm() {
        // Lazily creates and registers a handler if none was set, for example by the OSGi service.
        if (dataCommHandler == null) {
            dataCommHandler = new MqttDataCommImpl(this);
        }
        return dataCommHandler;
    }

    /**
     * Called when this instance of the Databus is no longer needed. This will remove
     * the connection to the MQTT broker.
     */
    public void destroy() {
        // Cleared first so a connectionLost fired by the disconnect does not reconnect.
        active = false;
        destroyBroker();
    }

    /**
     * Retrieves the MQTT asynchronous client for the databus broker.
     * Reconnects to the broker if the connection was lost.
     *
     * @return The MQTT client
     */
    public MqttAsyncClient getMqttClient() {
        // The client is created and connected on first use, not at construction. Unsynchronized,
        // so concurrent first calls may race.
        if (mqttClient == null) { // this is the first time this method is called
            setupMqttClient();
        } else if (!mqttClient.isConnected()) { // Connection lost
            // Reconnects synchronously on the caller's thread; a failure surfaces as
            // DatabusException to whoever asked for the client.
            connectToBroker();
        }

        return mqttClient;
    }

    /**
     * Set the data communication implementation handler.
     *
     * @param handler
     */
    public void setDataCommHandler(MqttDataCommImpl handler) {
        this.dataCommHandler = handler;
    }

    /**
     * Private method to construct the MQTT Client & connect to the MQTT Broker with
     * default parameters to be used for the connection.
     */
    private void setupMqttClient() {
        // The order matters: connectToBroker needs both the client and the options set.
        createMqttClient();
        setupMqttConnectOptions();
        connectToBroker();
    }

    /**
     * Creates the MQTT client for the supplied MQTT broker URL.
     */
    private void createMqttClient() {
        try {
            // Construction alone does not connect; the callback is set before connect so no early
            // messages are missed.
            mqttClient = new MqttAsyncClient(mqttBrokerUrl, mqttClientId, mqttPersistence);
            mqttClient.setCallback(this);
            if (_logger.isDebugEnabled())
                _logger.debug(_resources.getString("MqttDatabusImpl.create.mqtt.client.success"));
        } catch (Exception e) {
            String msg = _resources.getString("MqttDatabusImpl.create.mqtt.client.failed");
            _logger.error(msg, e);
            throw new DatabusException(msg, e);
        }
    }

    /**
     * Set up the connection options for the mqtt client/broker connection.
     */
    private void setupMqttConnectOptions() {
        mqttConnectOptions = new MqttConnectOptions();
        // Clean session means the broker drops subscriptions on disconnect; connectToBroker renews
        // the subscriptions listed in the data comm handler.
        mqttConnectOptions.setCleanSession(DEFAULT_CLEAN_SESSION);
        if (mqttBrokerUrl.startsWith("ssl:")) {
            mqttConnectOptions.setSocketFactory(socketFactory);
        }
        if (_logger.isDebugEnabled())
            _logger.debug(String.format("MQTT connection options: %s", mqttConnectOptions.toString()));
    }

    /**
     * Connects to the MQTT broker, or reattempts a connection if there was a
     * connection failure.
     */
    private void connectToBroker() {
        try {
            mqttClient.connect(mqttConnectOptions).waitForCompletion();
            // waitForCompletion can return without throwing in some cases, so the connected state
            // is checked explicitly.
            if (!mqttClient.isConnected()) {
                String msg = _resources.getString("MqttDatabusImpl.connect.failed", mqttBrokerUrl);
                _logger.error(msg);
                throw new DatabusException(msg);
            }
            _logger.info(_resources.getString("MqttDatabusImpl.connect.success", mqttBrokerUrl));
            // The session is clean, so the topics the data comm handler holds are subscribed anew
            if (dataCommHandler != null) {
                dataCommHandler.subscribeTopics(mqttClient);
            }

        } catch (Exception e) {
            String msg = _resources.getString("MqttDatabusImpl.connect.failed", mqttBrokerUrl);
            _logger.error(msg, e);
            throw new DatabusException(msg, e);
        }
    }

    /**
     * Disconnects from the MQTT broker.
     */
    protected void destroyBroker() {
        // Only a connected client is closed and nulled; a disconnected one keeps its reference and
        // is reused by getMqttClient.
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.disconnect().waitForCompletion();
                mqttClient.close();
                _logger.info(_resources.getString("MqttDatabusImpl.disconnect.success", mqttBrokerUrl));
            } catch (Exception e) {
                String msg = _resources.getString("MqttDatabusImpl.disconnect.failed", mqttBrokerUrl);
                _logger.warn(msg, e);
            }
            finally {
                // reset the internal variables
                mqttClient = null;
            }
        }
    }


    /****************************************************************************************************
     * MqttCallback implementation methods
     ****************************************************************************************************/

    public void connectionLost(Throwable cause) {
        // After destroy no reconnect is attempted.
        if (!active) {
            return;
        }

        _logger.warn(_resources.getString("MqttDatabusImpl.connection.lost", mqttBrokerUrl), cause);
        // Runs on the client's callback thread; a failed reconnect throws from the callback and no
        // retry follows.
        connectToBroker();
    }

    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // The payload is decoded with the platform charset just for the log line; binary payloads
        // may print garbled.
        if (_logger.isDebugEnabled())
            _logger.debug(_resources.getString("MqttDatabusImpl.data.received", topic, new String(message.getPayload())));

        // Decide where the message has to be sent based on message type
        if (topic.startsWith(DATA_TOPIC_ROOT)) {

            if (dataCommHandler == null) {
                if (_logger.isDebugEnabled()) _logger.debug("No data handler configured to handle the data.");
            } else {
                // Handle data callback
                dataCommHandler.messageArrived(topic, message);
            }
        } else {
            // Log it & move on..
            _logger.warn(_resources.getString("MqttDatabusImpl.unrecognized.topic", topic, message.toString()));
        }
    }

    /**
     * Publish completion is handled by the per-publish action listener instead.
     */
    public void deliveryComplete(IMqttDeliveryToken token) {}

}
