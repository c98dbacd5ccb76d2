/*
 * Receives machine-type commands as JSON maps, runs each one through a bound IMachineCommand or
 * one of its own handlers, and returns a CommandStatus. When a command fails, a reason may be
 * appended to the caller's buffer. The built-in handlers restart or stop the framework on a
 * background thread, upload one log file by HTTP PUT, and zip the configured folders and push them
 * to up to two cloud clients. They also toggle the tech console, set the active flag on HTTP
 * tunnel configurations, and rewrite polling intervals through Configuration Admin. activate reads
 * the folder list and optional extra upload URL, then builds cloud clients from whichever
 * factories and identity service are bound; the bind and unbind methods keep those fields current,
 * and resetCloudClient re-syncs the main client before each push. Work that touches files,
 * configuration or the framework runs inside AccessController.doPrivileged blocks.
 */
package com.ge.dspmicro.commandhandler.machine.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineCommand;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;
import com.ge.dspmicro.device.api.config.ConfigsPushException;
import com.ge.dspmicro.device.api.config.ICloudClient;
import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Handles all operations to execute for machine command type
 *
 */
@Component(name = MachineCommandHandler.SERVICE_PID, designate = MachineCommandHandler.MachineHandlerConfiguration.class, provide = {
        ICommandHandler.class, ICloudClient.class }, 
        properties = { "handler=" + MachineCommandHandler.SERVICE_PID }, 
        configurationPolicy = ConfigurationPolicy.require)
public class MachineCommandHandler implements ICommandHandler, ICloudClient {


    // local constants
    public static final String SERVICE_PID = "com.ge.dspmicro.device.commandhandler.machine";

    // Factory PID whose configurations setHttpTunnelActiveState finds with a service.factoryPid
    // filter; each matching configuration gets its active flag set.
    public static final String HTTP_TUNNEL_SERVICE_PID = "com.ge.dspmicro.httptunnel.client";

    // Property read and rewritten on each tunnel configuration; the code casts the stored value to
    // Boolean.
    public static final String HTTP_TUNNEL_ACTIVE_STATE_PROPERTY = "com.ge.dspmicro.httptunnel.client.start.state.active";

    // Read only for debug messages, to name the tunnel configuration that was or was not changed.
    public static final String HTTP_TUNNEL_NAME_PROPERTY = "com.ge.dspmicro.httptunnel.client.tunnel.name";
    
    // Property key of the upload folder list; it is also the attribute id declared in
    // MachineHandlerConfiguration.
    public static final String KEY_FOLDERS = "com.ge.dspmicro.device.commandhandler.machine.folders";

    // Property key of the optional second upload URL; it is also the key reported in the
    // ConfigurationException when that URL does not parse.
    public static final String KEY_ADDITIONAL_UPLOAD_URL = "com.ge.dspmicro.device.commandhandler.machine.additional.upload.url";

    // Handler key returned by getKey; processCommand accepts a command only when its handler type
    // equals this ignoring case, so "machine" also matches.
    private static final String MACHINE_COMMAND_HANDLER_TYPE = "Machine";

    // Root for the log directory, the temp folder and every zipped config folder: the data
    // directory system property when it is set, else the working directory. It is evaluated once,
    // when the class loads, so later property changes have no effect.
    public static String DATA_ROOT_FOLDER = System.getProperty("predix.data.dir") == null ? System
            .getProperty("user.dir") : System.getProperty("predix.data.dir");

    // Relative to the data root; zipConfigs writes its archive here and skips any folder entry
    // spelled exactly like this, so the archive folder itself is not zipped.
    public static final String TEMP_FOLDER = "appdata/temp";
    
    // Archive name used both on disk under the temp folder and as the file name passed to each
    // cloud client's push.
    public static final String CONFIGS_ZIP_FILE_NAME = "configs.zip";

    // Ends with a separator so that the path part of a log URI can be appended as a plain string.
    public static final String MACHINE_LOG_FILE_PATH = MachineCommandHandler.DATA_ROOT_FOLDER + File.separator + "logs" + File.separator;
    
    // getMachineLog accepts only URIs with exactly this scheme; file:/app.log, or a relative name
    // with no scheme, is rejected.
    private static final String MACHINE_PATH_SCHEME = "machine";
    
    // PFA constants

    public static final String ALDERO_SERVICE_PID = "com.aldero.osgiagent.impl.DevicesService";

    // Polling interval key in the configuration under ALDERO_SERVICE_PID; setPolling stores the
    // value there as the raw string it received.
    public static final String KEY_ALDERO_POLLING_TIME = "agent.sdk.sync.msg.interval";

    // the techconsole enabled and disabled polling times.
    public static final String KEY_CONSOLE_ENABLED_POLLING_TIME = "com.ge.dspmicro.device.techconsole.aldero.polling.techconsole.enabled";

    // setPolling writes one of these two console polling keys, chosen by whether the console is
    // enabled at that moment; the other key is left as it was.
    public static final String KEY_CONSOLE_DISABLED_POLLING_TIME = "com.ge.dspmicro.device.techconsole.aldero.polling.techconsole.disabled";

    static Logger _logger = LoggerFactory.getLogger(MachineCommandHandler.class);

    // Shared message bundle; every log message and failure reason in this class is looked up here
    // by key, with arguments passed along.
    private static MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

    // instance variables
    @SuppressWarnings("unused")
    private ConfigurationAdmin configAdmin;

    // Saved in activate; the restart and stop handlers use it to reach the system bundle, so they
    // depend on activate having run.
    private ComponentContext componentCtx;

    // Never null after activate, because an unset property yields an empty list. Holds folder
    // paths relative to the data root.
    private List<String> folders;

    // Null when the property is missing or blank; initCloudClient builds the second client only
    // when this is set.
    private URL extraUploadUrl;

    /* private predixCloudClient to be used when IClientIdentity is available */
    private CloudConfigManagementClient predixCloudClient;

    /*
     * private client used only for the additional upload URL
     */
    private CloudConfigManagementClient extraUploadCloudClient;

    // Optional service; when it is absent, log uploads fail at once and no main cloud client is
    // built.
    private IPredixCloudHttpClientFactory predixCloudHttpClientFactory;

    // Optional factory for the extra upload client; unbinding it releases that client's HTTP
    // client.
    private IHttpClientFactory httpClientFactory;

    // Optional identity service; it supplies the device id, the enrolment state and the main
    // upload URL.
    private IClientIdentity cloudIdentityService;

    // Typed view of the component properties, built by loadDictionary.
    private MachineHandlerConfiguration config;

    // Filled lazily by pushConfigFolders from the identity service and then kept, so a device id
    // that has been read once is reused for later pushes.
    private String deviceId;

    // When bound, uploadConfigurations hands the folder list to this callback and returns
    // DELIVERED instead of pushing the zip itself.
    private IConfigurationsReadyCallback configReadyCallback;

    // Mandatory reference; activate uses it to bind this component's configuration to its bundle,
    // and the config-editing handlers use it to copy configuration dictionaries before they change
    // them.
    private ISecurityUtils securityUtils;

    // Mandatory reference queried by the console, stop and polling handlers for console and
    // watchdog state.
    private ITechconsole techconsole;
    
    // Read from an environment variable in activate; when true, the console and stop handlers skip
    // the watchdog check. Boolean.parseBoolean yields false for an unset variable.
    private boolean isDockerEnabled;
    

    // Commands contributed by bound IMachineCommand services, keyed by type; an entry here
    // overrides the built-in switch in processCommand for that type.
    private Map<MachineCommandType, IMachineCommand> commands = new HashMap<MachineCommandType, IMachineCommand>();

    /**
     * Called when a command handler is activated.
     * 
     * @param ctx
     */
    @Activate
    public void activate(ComponentContext ctx) throws ConfigurationException {

        // Ties the configuration stored under SERVICE_PID to this bundle's location before the
        // properties are read.
        securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());

        this.componentCtx = ctx;
        
        isDockerEnabled = Boolean.parseBoolean(System.getenv("PREDIX_MACHINE_DOCKER_ENABLED"));

        @SuppressWarnings("rawtypes")
        Dictionary props = ctx.getProperties();

        // Must come before initCloudClient, which reads the extraUploadUrl set here; a malformed
        // URL throws here, so activation fails before any client is built.
        loadDictionary(props);

        // Declarative Services binds the available references before calling activate, so clients
        // are built for the services present at this point.
        initCloudClient();

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
        }
    }

    @SuppressWarnings("rawtypes")
    private void loadDictionary(Dictionary props) throws ConfigurationException {
        // Configurable maps property keys to the annotated methods of MachineHandlerConfiguration,
        // applying their declared defaults when a key is absent.
        config = Configurable.createConfigurable(MachineHandlerConfiguration.class, props);

        String[] folderNames = config.uploadFolders();
        if (folderNames != null) {
            folders = Arrays.asList(folderNames);
        } else {
            folders = Arrays.asList(new String[] {});
        }

        try {
            String extraUploadUrlStr = config.extraUploadUrl();
            extraUploadUrl = null;
            
            if (extraUploadUrlStr != null && !extraUploadUrlStr.trim().isEmpty()) {
                extraUploadUrl = new URL(extraUploadUrlStr.trim());
            }
        } catch (Exception e) {
            throw new ConfigurationException(KEY_ADDITIONAL_UPLOAD_URL, _resources.getString("MachineCommandHandler.malformed_url"));
        }
    }

    /**
     * Called when a command handler is deactivated
     */
    @Deactivate
    public void deactivate(ComponentContext componentContext) {
        // Only logs; the cloud clients and bound services are released by the unbind methods, not
        // here.
        if (_logger.isDebugEnabled()) {
            _logger.debug(componentContext.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
        }
    }

    /**
     * Process a command
     * 
     * @param commandHandlerType
     *            the type of command handler intended to process the command
     * @param command
     *            the command to process
     * @param commandUploadUrl
     *            the URL to use when uploading the results of the command. will be null if no upload required.
     * @param failureReason
     *            an optional string buffer which could be used to return a failure reason if the command could not be
     *            successfully processed.
     * @return the CommandStatus indication the results of the operation.
     */
    public CommandStatus processCommand(String commandHandlerType, String command, 
            URL commandUploadUrl, StringBuffer failureReason) {
        
        // Parses the body as a flat JSON object of string keys and string values. A parse or
        // mapping error is only logged and leaves the map null, so the command is reported
        // NOTSUPPORTED rather than FAILURE.
        Map<String, String> commandMap = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            TypeReference<HashMap<String, String>> typeRef = 
                    new TypeReference<HashMap<String, String>>() {
                    };
            commandMap = mapper.readValue(command, typeRef);
        } catch (IOException e) {
            String warnMsg = _resources.getString("MachineCommandHandler.command.not_processed");
            _logger.warn(warnMsg);
        }
        if (commandMap == null) {
            return CommandStatus.NOTSUPPORTED;
        }

        CommandStatus returnStatus = null;

        // The handler type is checked after parsing, so a body that does not parse is NOTSUPPORTED
        // whatever the type.
        if (commandHandlerType.equalsIgnoreCase(MACHINE_COMMAND_HANDLER_TYPE)) {
            // The command name comes from the "Command" entry; other entries such as "name" or
            // "PollingTime" are read only by the handlers that need them.
            MachineCommandType commandType = MachineCommandType.getMachineCommand(commandMap
                    .get("Command"));
            // A bound IMachineCommand for this type takes precedence over the built-in cases
            // below, and it receives the whole map and the upload URL.
            if (commands.containsKey(commandType)) {
                IMachineCommand machineCommand = commands.get(commandType);
                // and process the command
                try {
                    returnStatus = machineCommand.doCommand(commandMap, commandUploadUrl);
                } catch (CommandException e) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("command had an exception", e);
                    }
                    
                    // Only a non-empty reason is copied, so the buffer may stay empty even when
                    // the result is FAILURE.
                    String reason = e.getReason();
                    if (reason != null && !reason.isEmpty()) {
                        failureReason.append(reason);
                    }
                    
                    returnStatus = CommandStatus.FAILURE;
                }
            } else {
                // REFRESH goes to restartMachine, which updates the system bundle, and RESTART
                // goes to stopMachine, which stops it; both return DELIVERED before that work
                // happens.
                switch (commandType) {
                case REFRESH:
                    returnStatus = restartMachine(failureReason);
                    break;

                case RESTART:
                    returnStatus = stopMachine(failureReason);
                    break;

                case GETLOG:
                    returnStatus = getMachineLog(commandMap.get("name"), commandUploadUrl, failureReason);
                    break;

                case UPLOADCONFIG:
                    returnStatus = uploadConfigurations(failureReason);
                    break;

                case ENABLE_WEB:
                    returnStatus = enableConsole(failureReason);
                    break;

                case DISABLE_WEB:
                    returnStatus = disableConsole(failureReason);
                    break;

                case ENABLEHTTPTUNNEL:
                    returnStatus = enableHttpTunnel(failureReason);
                    break;

                case DISABLEHTTPTUNNEL:
                    returnStatus = disableHttpTunnel(failureReason);
                    break;

                case SET_POLLING:
                    returnStatus = setPolling(commandMap.get("PollingTime"), failureReason);
                    break;

                default:
                    returnStatus = CommandStatus.NOTSUPPORTED;
                    break;
                }
            }
        } else {
            // error its not for me
            returnStatus = CommandStatus.NOTSUPPORTED;
        }
        return returnStatus;
    }

    // Writes the same interval to two configurations: as a string under the polling key of
    // ALDERO_SERVICE_PID, and as an Integer under one of the two console polling keys. A value
    // that does not parse, or is below 1, fails before anything is touched: "0" or "ten" give
    // FAILURE, while "30" proceeds.
    private CommandStatus setPolling(final String pollingValueStr, final StringBuffer failureReason) {
        int pollingValue;
        try {
            // A null value makes parseInt throw NumberFormatException, so a command without a
            // PollingTime entry lands in the catch below.
            pollingValue = Integer.parseInt(pollingValueStr);
            if (pollingValue < 1) {
                throw new IllegalArgumentException();
            }
        } catch (Exception ee) {
            String errMsg = _resources.getString("MachineCommandHandler.bad.polling.value", pollingValueStr);
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }
        // Fields are copied into finals so the anonymous privileged action can use them.
        final ConfigurationAdmin fConfigAdmin = configAdmin;
        final ITechconsole fTechconsole = techconsole;
        final ISecurityUtils fsecurityUtils = securityUtils;
        
        return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
            @Override
            public CommandStatus run() {
                try {
                    Configuration configuration = fConfigAdmin.getConfiguration(ALDERO_SERVICE_PID);
                    Dictionary<String, Object> props = 
                        fsecurityUtils.cloneConfigurationsProperties(configuration.getProperties());

                    // The cloned properties are written back only when the stored value differs,
                    // so repeating the current interval does not trigger a configuration update.
                    if (!props.get(KEY_ALDERO_POLLING_TIME).equals(pollingValueStr)) {
                        props.put(KEY_ALDERO_POLLING_TIME, pollingValueStr);
                        configuration.update(props);
                    }

                    configuration = fConfigAdmin.getConfiguration("com.ge.dspmicro.device.techconsole");
                    Dictionary<String, Object> consoleProps = 
                        fsecurityUtils.cloneConfigurationsProperties(configuration.getProperties());
                    // Console state is read at call time; if the console is toggled later, this
                    // call has not set the other key's interval.
                    String key = fTechconsole.isConsoleEnabled() ? KEY_CONSOLE_ENABLED_POLLING_TIME
                            : KEY_CONSOLE_DISABLED_POLLING_TIME;
                    if (!consoleProps.get(key).equals(pollingValue)) {
                        consoleProps.put(key, pollingValue);
                        configuration.update(consoleProps);
                    }
                } catch (Throwable ex) {
                    // Any Throwable, such as a missing property or a failed update, becomes
                    // FAILURE with the message appended; an update already made to the first
                    // configuration stays in place.
                    String errMsg =
                            _resources.getString("MachineCommandHandler.polling.error",
                                    ex.getMessage());
                    _logger.error(errMsg, ex);
                    if (failureReason != null) {
                        failureReason.append(errMsg);
                    }
                    return CommandStatus.FAILURE;
                }
                
                return CommandStatus.SUCCESS;
            }
        });
    }

    private CommandStatus enableHttpTunnel(StringBuffer failureReason) {
        return setHttpTunnelActiveState(true, failureReason);
    }

    private CommandStatus disableHttpTunnel(StringBuffer failureReason) {
        return setHttpTunnelActiveState(false, failureReason);
    }

    // Sets the active flag on every configuration of the tunnel factory to the requested value and
    // leaves those already at that value untouched. Returns FAILURE when no such configuration
    // exists, and SUCCESS otherwise, even if nothing changed.
    private CommandStatus setHttpTunnelActiveState(boolean active, StringBuffer failureReason) {
        final ConfigurationAdmin configurationAdmin = configAdmin;
        final Boolean setActive = active;
        final ISecurityUtils fsecurityUtils = securityUtils;
        
        return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
            @Override
            public CommandStatus run() {
                try {
                    String filter = "(service.factoryPid=" + HTTP_TUNNEL_SERVICE_PID + ")";
    
                    // Configuration Admin returns null rather than an empty array when the filter
                    // matches nothing, which is why null is tested below.
                    Configuration[] configurations = configurationAdmin.listConfigurations(filter);
    
                    if (null == configurations) {
                        if (_logger.isDebugEnabled()) {
                            _logger.debug(_resources.getString("MachineCommandHandler.no.tunnel.config",
                                    setActive));
                        }
    
                        if (failureReason != null) {
                            failureReason.append(_resources.getString("MachineCommandHandler.no.tunnel.config",
                                    setActive));
                        }
    
                        return CommandStatus.FAILURE;
                    }
    
                    for (Configuration cfg : configurations) {
                        @SuppressWarnings("unchecked")
                        Dictionary<String, Object> props = 
                            fsecurityUtils.cloneConfigurationsProperties(cfg.getProperties());
                        // Configurations that have no properties yet are skipped and do not affect
                        // the result.
                        if (props != null) {
                            boolean activeState = (Boolean) props.get(HTTP_TUNNEL_ACTIVE_STATE_PROPERTY);
                            if (activeState != setActive.booleanValue()) {
                                props.put(HTTP_TUNNEL_ACTIVE_STATE_PROPERTY, setActive);
                                cfg.update(props);
                                if (_logger.isDebugEnabled()) {
                                    _logger.debug(_resources.getString(
                                            "MachineCommandHandler.updated.tunnel.config",
                                            props.get(HTTP_TUNNEL_NAME_PROPERTY), setActive));
                                }
                            } else {
                                if (_logger.isDebugEnabled()) {
                                    _logger.debug(_resources.getString(
                                            "MachineCommandHandler.no-update.tunnel.config",
                                            props.get(HTTP_TUNNEL_NAME_PROPERTY), setActive));
                                }
                            }
                        }
                    }
                    return CommandStatus.SUCCESS;
                } catch (IOException e) {
                    // I/O errors and filter syntax errors are reported the same way and fall
                    // through to the FAILURE return below.
                    String errMsg =
                           _resources.getString("MachineCommandHandler.error.tunnel.config",
                                    setActive, e.getMessage());
                    _logger.error(errMsg);
                    if (failureReason != null) {
                        failureReason.append(errMsg);
                    }
                } catch (InvalidSyntaxException e) {
                    String errMsg = _resources.getString("MachineCommandHandler.error.tunnel.config",
                            setActive, e.getMessage());
                    _logger.error(errMsg);
                    if (failureReason != null) {
                        failureReason.append(errMsg);
                    }
                }
                
                return CommandStatus.FAILURE;
            }
        });
    }

    // An already enabled console counts as SUCCESS, though the note is still appended to
    // failureReason. Otherwise the change needs the watchdog to be active or isDockerEnabled to be
    // set; enableConsole(true) then runs in a privileged block, and any exception becomes FAILURE.
    @SuppressWarnings("unused")
    private CommandStatus enableConsole(StringBuffer failureReason) {

        if (techconsole.isConsoleEnabled()) {
            String dbgMsg = _resources.getString("MachineCommandHandler.console.already.enabled");
            if (_logger.isDebugEnabled()) {
                _logger.debug(dbgMsg);
            }
            if (failureReason != null) {
                failureReason.append(dbgMsg);
            }
            // we are done already enabled.
            return CommandStatus.SUCCESS;
        }

        if (!techconsole.isWatchdogActive() && !isDockerEnabled) {
            // we can't enable the console.
            String errMsg = _resources.getString("MachineCommandHandler.watchdog.not_running");
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }
        
        final ITechconsole tech = techconsole;
        return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
            @Override
            public CommandStatus run() {
                try {
                    tech.enableConsole(true);
                    return CommandStatus.SUCCESS;
                } catch (Exception ex) {
                    String errMsg =
                            _resources.getString("MachineCommandHandler.enable.tech.error",
                                    ex.getMessage());
                    _logger.error(errMsg, ex);
                    if (failureReason != null) {
                        failureReason.append(errMsg);
                    }
                    return CommandStatus.FAILURE;
                }
            }
        });
    }

    // Mirrors enableConsole: an already disabled console is SUCCESS with a note in failureReason,
    // and otherwise the watchdog or isDockerEnabled check gates the call to disableConsole(true).
    @SuppressWarnings("unused")
    private CommandStatus disableConsole(StringBuffer failureReason) {

        if (!techconsole.isConsoleEnabled()) {
            String dbgMsg = _resources.getString("MachineCommandHandler.console.already.disabled");
            if (_logger.isDebugEnabled()) {
                _logger.debug(dbgMsg);
            }
            if (failureReason != null) {
                failureReason.append(dbgMsg);
            }
            // we are done already disabled
            return CommandStatus.SUCCESS;
        }

        if (!techconsole.isWatchdogActive() && !isDockerEnabled) {
            // we can't disable the console.
            String errMsg = _resources.getString("MachineCommandHandler.watchdog.not_running");
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }
        
        final ITechconsole tech = techconsole;
        return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
            @Override
            public CommandStatus run() {
                try {
                    tech.disableConsole(true);
                    return CommandStatus.SUCCESS;
                } catch (Exception ex) {
                    String errMsg =
                            _resources.getString("MachineCommandHandler.disable.tech.error",
                                    ex.getMessage());
                    _logger.error(errMsg, ex);
                    if (failureReason != null) {
                        failureReason.append(errMsg);
                    }
                    return CommandStatus.FAILURE;
                }
            }
        });
    }

    /**
     * Method to restartMachine. Spawns a thread to restart machine
     * 
     */
    protected CommandStatus restartMachine(final StringBuffer failureReason) {
        // The system bundle is looked up through componentCtx, so this handler works only after
        // activate.
        BundleContext bundleContext = this.componentCtx.getBundleContext();
        final Bundle systemBundle = bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID);
        _logger.info(_resources.getString("MachineCommandHandler.update"));

        return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
            @Override
            public CommandStatus run() {
                // The update runs on its own thread so that DELIVERED can be returned at once; the
                // 2000 ms sleep delays it, and an interrupt only cuts the wait short.
                Thread t = new Thread("Refresh Thread") {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ie) {
                            ;
                        }
                        _logger.info(_resources.getString("MachineCommandHandler.shutting_down"));

                        try {
                            // Updating the OSGi system bundle stops and restarts the framework; a
                            // BundleException is only logged, because the command has already been
                            // reported as delivered.
                            systemBundle.update();
                        } catch (BundleException be) {
                            String errMsg =
                                    _resources.getString("MachineCommandHandler.error_restarting",
                                            be.getMessage());
                            _logger.error(errMsg);
                        }
                    }
                };

                t.start();
                return CommandStatus.DELIVERED;
            }
        });
    }

    /**
     * Method to get machine logs from the local device to upload to cloud
     * 
     */
    private CommandStatus getMachineLog(String machineLogFileURIString, URL url, StringBuffer failureReason) {
        
        // A command without a "name" entry fails before any file is touched.
        if (machineLogFileURIString == null) {
            String errMsg = _resources.getString("MachineCommandHandler.no.machinelog.filename");
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }
            
        // Checked before the file, so an absent factory is reported as such rather than as an
        // upload error.
        if (predixCloudHttpClientFactory == null) {
            String errMsg = _resources.getString("MachineCommandHandler.no.predix.clientfactory");
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }
        
        File machineLogFile = null;
        
        try {
            URI machineLogFileURI = new URI(machineLogFileURIString);
            // The URI's path is appended to the log directory; with data root /opt/data and URI
            // machine:/app.log the file is /opt/data/logs//app.log, which java.io.File normalizes
            // to /opt/data/logs/app.log.
            machineLogFile = new File(MACHINE_LOG_FILE_PATH + machineLogFileURI.getPath());
    
            // check if file exists, is not hidden and uses the machine scheme.
            // also check if file path is resolved under log directory
            if (!machineLogFile.exists() 
                    || machineLogFile.isHidden()
                    || machineLogFileURI.getScheme() == null
                    || ! machineLogFileURI.getScheme().equals(MACHINE_PATH_SCHEME)) {
                throw new URISyntaxException(machineLogFileURIString, machineLogFile + " not found.");
            }
            
            // Both paths are canonical, so ".." segments and symbolic links are resolved before
            // the prefix test. machine:/../other.txt resolves to /opt/data/other.txt and is
            // rejected, and the trailing separator also rejects siblings such as logs2.
            String parent = new File(MACHINE_LOG_FILE_PATH).getCanonicalPath();
            String child = machineLogFile.getCanonicalPath();
            if (! child.startsWith(parent + File.separator)) {
                throw new URISyntaxException(machineLogFileURIString, machineLogFile + " not found.");
            }
        } catch (Exception ee) {
            // Every validation failure, whether a bad URI, a missing or hidden file, a wrong
            // scheme or a path outside the log directory, ends here with the same not-found
            // message.
            String errMsg = _resources.getString(
                    "MachineCommandHandler.LogFileNotFound.exception", machineLogFileURIString);
            _logger.error(errMsg, ee);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }
        
        // Go ahead and actually upload the file!
        final File fmachineLogFileName = machineLogFile;

        // Builds the multipart body in a privileged block because it opens the file; a null result
        // means opening failed.
        HttpEntity entity = AccessController.doPrivileged(new PrivilegedAction<HttpEntity>() {
            @Override
            public HttpEntity run() {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                try {
                    String name = fmachineLogFileName.getName();
                    // A .gz file is sent decompressed, under its name without the suffix, so
                    // app.log.gz uploads as app.log; the length test keeps a file named just ".gz"
                    // from getting an empty name.
                    if (name.endsWith(".gz") && name.length() > 3) {
                        builder.addBinaryBody("file", 
                                new GZIPInputStream(new FileInputStream(fmachineLogFileName)), 
                                ContentType.create("application/octet-stream"), 
                                name.substring(0, name.length()-3));
                    } else {
                        builder.addBinaryBody("file", new FileInputStream(fmachineLogFileName), 
                                ContentType.create("application/octet-stream"), name);
                    }
                } catch (Exception ee) {
                    _logger.error(_resources.getString("MachineCommandHandler.LogFileNotFound.exception",
                            fmachineLogFileName), ee);
                    return null;
                }
                
                return builder.build();
            }
        });

        if (entity == null) {
            String errMsg = _resources.getString("MachineCommandHandler.no.machine-log-file", fmachineLogFileName);
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }
        
        IHttpClient predixHttpClient = null;

        try {
            // The upload URL comes from the caller; a null URL throws here and is reported by the
            // general catch as an upload error.
            HttpPut request = new HttpPut(url.toURI());
            request.addHeader("Content-Type", "application/octet-stream");
            request.setEntity(entity);
            // A fresh client is created for each upload and handed back to the factory in the
            // finally block; a ConfigurationException while creating it is reported as a missing
            // client.
            predixHttpClient = predixCloudHttpClientFactory.createPredixCloudHttpClient();
            HttpResponseWrapper response = predixHttpClient.sendRequest(request);

            // Only 200, 201, 202 and 204 count as success; any other code becomes an exception
            // that the general catch below reports as FAILURE.
            if (response.getStatusCode() != HttpURLConnection.HTTP_OK
                    && response.getStatusCode() != HttpURLConnection.HTTP_CREATED
                    && response.getStatusCode() != HttpURLConnection.HTTP_ACCEPTED
                    && response.getStatusCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                String errMsg =
                        _resources.getString("MachineCommandHandler.logfile.http.error",
                                response.getStatusCode(), response.getReasonPhrase());
                _logger.error(errMsg);
                throw new RuntimeException(errMsg);
            }
        } catch (ConfigurationException ce) {
            String errMsg = _resources.getString("MachineCommandHandler.no.predixclient");
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        } catch (Exception e) {
            String errMsg =
                    _resources.getString("MachineCommandHandler.logfile.upload.error", url,
                            e.getCause(), e.getMessage());
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        } finally {
            if (predixHttpClient != null && predixCloudHttpClientFactory != null) {
                predixCloudHttpClientFactory.deleteHttpClient(predixHttpClient);
            }
        }
        return CommandStatus.SUCCESS;
    }

    /*
     * Method to upload ALL configurations to predix cloud
     */
    private CommandStatus uploadConfigurations(final StringBuffer failureReason) {

        // fail if no folders to zip
        if (getFolders() == null || getFolders().isEmpty()) {
            String errMsg = _resources.getString("MachineCommandHandler.config.push.no.config.folders.error");
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }

        // getPredixCloudServiceUrl also calls resetCloudClient, so this check may create or drop
        // the main client. It passes when at least one URL is available, and the main URL counts
        // only while the device is enrolled.
        if (getPredixCloudServiceUrl() == null && getExtraUploadServiceUrl() == null) {
            String errMsg =
                    _resources.getString("MachineCommandHandler.config.upload.client.missing.error");
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }

        return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
            @Override
            public CommandStatus run() {
                try {
                    // push the ZIP directly to the URL accepting the http put.
                    if (getConfigReadyCallback() == null) {
                        // we are not using the device manager, take the old way out.
                        pushConfigFolders();
                        // pushConfigFolders throws on any push error, so reaching this line means
                        // every client it used accepted the archive.
                        return CommandStatus.SUCCESS;
                    } else {
                        // use the push model.
                        getConfigReadyCallback().configurationsReady(getFolders().toArray(new String[] {}));
                        // With the callback bound the push happens elsewhere, so the result is
                        // DELIVERED, not SUCCESS; the folder names are passed as configured,
                        // without the configuration/install folder that the direct push adds.
                        _logger.info(_resources.getString("MachineCommandHandler.config.push.inprogress"));
                        return CommandStatus.DELIVERED;
                    }
                } catch (Exception ex) {
                    String errMsg =
                            _resources.getString("MachineCommandHandler.config.push.unexpected.error",
                                    ex.getMessage());
                    _logger.error(errMsg, ex);
                    if (failureReason != null) {
                        failureReason.append(errMsg);
                    }
                    return CommandStatus.FAILURE;
                }
            }
        });
    }

    /**
     * Method to stop the machine. Spawns a thread to stop the system bundle
     * 
     */
    protected CommandStatus stopMachine(StringBuffer failureReason) {
        // Unlike restartMachine, stopping requires the watchdog to be active or isDockerEnabled to
        // be set; otherwise nothing is scheduled and FAILURE is returned.
        if (!techconsole.isWatchdogActive() && !isDockerEnabled) {
            // we can't stop machine
            String errMsg = _resources.getString("MachineCommandHandler.watchdog.not_running");
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }
        BundleContext bundleContext = this.componentCtx.getBundleContext();
        final Bundle systemBundle = bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID);
        _logger.info(_resources.getString("MachineCommandHandler.stop"));

        return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {
            @Override
            public CommandStatus run() {
                // Same pattern as the refresh thread: DELIVERED is returned now, and the system
                // bundle, and so the framework, is stopped about 2 seconds later; a
                // BundleException is only logged.
                Thread t = new Thread("Restart Thread") {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ie) {
                            ;
                        }
                        _logger.info(_resources.getString("MachineCommandHandler.shutting_down"));

                        try {
                            systemBundle.stop();
                        } catch (BundleException be) {
                            _logger.error(_resources.getString("MachineCommandHandler.error_stopping",
                                    be.getMessage()));
                        }
                    }
                };

                t.start();
                return CommandStatus.DELIVERED;
            }
        });
    }

    /**
     * Get The Handler Key
     * 
     * @return the handler key
     */
    public String getKey() {
        return MACHINE_COMMAND_HANDLER_TYPE;
    }

    // Builds each client only when its prerequisites are present. The main client needs the cloud
    // client factory, the identity service and an upload URL, and the extra client needs the plain
    // factory and extraUploadUrl. A ConfigurationException is logged, and if it comes from the
    // main client's factory, the extra client is not attempted in that call.
    private void initCloudClient() {
        try {
            if (predixCloudHttpClientFactory != null && cloudIdentityService != null
                    && cloudIdentityService.getCloudUploadURL() != null) {
                predixCloudClient =
                        new CloudConfigManagementClient(predixCloudHttpClientFactory.createPredixCloudHttpClient(),
                                cloudIdentityService.getCloudUploadURL(), true);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Set Predix cloud HTTP Client");
                }
            }

            if (httpClientFactory != null && extraUploadUrl != null) {
                IHttpClient httpClient = httpClientFactory.createHttpClient();

                extraUploadCloudClient = new CloudConfigManagementClient(httpClient, extraUploadUrl, false);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Set additional upload HTTP Client");
                }
            }
        } catch (ConfigurationException e) {
            _logger.error(_resources.getString("MachineCommandHandler.config.predix.cloud.http.client.create.error",
                    e.getMessage()), e);
        }
    }

    /**
     * Get the configuration folders to push to REST Server
     * 
     * @return the folders to push to REST Server
     */
    public List<String> getFolders() {
        // Returns a copy, so callers can modify the list without touching the configured folders.
        return new ArrayList<String>(folders);
    }

    /**
     * Zip the configs folder and push it to REST Server using machine id
     * 
     * @throws ConfigsPushException
     */
    public void pushConfigFolders() throws ConfigsPushException {
        // Declared outside the try so the finally block can delete the archive after both success
        // and failure.
        Path zipConfigs = null;

        try {
            // Pod/Job is not registered yet, end here and let device manager
            // push configs
            if (deviceId == null && cloudIdentityService != null) {
                // Asked only while the id is still unknown; after the first success the cached
                // value is kept.
                deviceId = cloudIdentityService.getDeviceId();
            }

            // Without a device id nothing is zipped or sent, and the caller gets a
            // ConfigsPushException.
            if (deviceId == null) {
                String errMsg =
                        _resources.getString("MachineCommandHandler.config.push.no.deviceid.error");
                _logger.error(errMsg);
                throw new ConfigsPushException(errMsg);
            }

            // Brings the main client in line with the identity service's current upload URL and
            // enrolment before anything is pushed.
            resetCloudClient();

            // need to zip configuration/install folder
            List<String> realFolders = new ArrayList<String>(folders);
            // configuration/install is zipped in addition to the configured folders; it is added
            // to a copy, so the field keeps its configured contents.
            realFolders.add("configuration/install");

            // One archive is built and sent to both clients; if the main push throws, the extra
            // client is not tried.
            zipConfigs = zipConfigs(DATA_ROOT_FOLDER, realFolders, CONFIGS_ZIP_FILE_NAME);
            // The main client is used only while the device is enrolled; an unenrolled device
            // pushes only to the extra URL, if there is one.
            if ((predixCloudClient != null) && (cloudIdentityService != null) && 
                    (cloudIdentityService.isEnrolled())) {
                predixCloudClient.pushZipConfig(deviceId, zipConfigs, CONFIGS_ZIP_FILE_NAME);
                _logger.info(_resources.getString(
                        "MachineCommandHandler.config.pushed", CONFIGS_ZIP_FILE_NAME, 
                        predixCloudClient.getRestServerUrl()));
            }

            if (extraUploadCloudClient != null) {
                extraUploadCloudClient.pushZipConfig(deviceId, zipConfigs, CONFIGS_ZIP_FILE_NAME);
                _logger.info(_resources.getString(
                        "MachineCommandHandler.config.pushed", CONFIGS_ZIP_FILE_NAME, 
                        extraUploadCloudClient.getRestServerUrl()));
            }
        } catch (IOException |  InterruptedException | URISyntaxException e) {
            // Missing-file, other I/O, interrupt and URI errors all become ConfigsPushException
            // with the original as cause; only the missing-file branch logs the stack trace.
            if (e instanceof FileNotFoundException || e instanceof NoSuchFileException) {
                String errMsg =
                        _resources.getString("MachineCommandHandler.config.push.missing.file.error",
                                e.getMessage());
                _logger.error(errMsg, e);
                throw new ConfigsPushException(errMsg, e);
            } else {

                String errMsg =
                        _resources.getString("MachineCommandHandler.config.push.missing.file.error",
                                e.getMessage());
                _logger.error(errMsg);
                throw new ConfigsPushException(errMsg, e);
            }
        } finally {
            // A deletion failure is logged and not thrown, so it cannot replace an exception
            // already leaving the try block.
            if (zipConfigs != null && Files.exists(zipConfigs)) {
                try {
                    Files.delete(zipConfigs);
                } catch (IOException ioex) {
                    _logger.error("Failed to delete " + zipConfigs, ioex);
                }
            }
        }
    }

    /**
     * Zip the folders into the given zip file. Must provide Apache Felix root folder. Must provide Path to the folders.
     * This method will create the zip file under <osgi.root>/appdata/temp and maintains the relative path
     * e.g. if <osgi.root> is /rootosgi and configuration/install is the Path to the folders then zip file will contain
     * configuration/install/config1 etc.
     * 
     * 
     * @param osgiRoot
     * @param configFolders
     * @param zipFileName
     * @return the path of the created zip file
     * @throws IOException
     */
    public Path zipConfigs(String osgiRoot, List<String> configFolders, String zipFileName) throws IOException {
        // create output file to receive zip data
        final int BUFFER_SIZE = 1024;
        // One buffer is reused for every file copied into the archive.
        byte[] writeBuffer = new byte[BUFFER_SIZE];

        Path osgiRootPath = Paths.get(osgiRoot);

        Path parentPath = osgiRootPath.resolve(TEMP_FOLDER);
        // The mkdirs result is not checked; if the folder still does not exist, opening the output
        // stream below throws FileNotFoundException.
        if (!Files.exists(parentPath)) {
            parentPath.toFile().mkdirs();
        }

        Path zipFile = parentPath.resolve(zipFileName);

        // Any archive left from an earlier call is removed before a new one is written.
        if (Files.exists(zipFile)) {
            Files.delete(zipFile);
        }

        // Opened before the loop and closed in finally, so the stream is closed even when a folder
        // fails part-way through.
        ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile.toFile())));
        try {
            for (String folder : configFolders) {
                // Exact string match only: "appdata/temp/" or "./appdata/temp" would not be
                // skipped.
                if (!TEMP_FOLDER.equals(folder)) {
                    Path folderPath = osgiRootPath.resolve(folder);
                    zipFolder(osgiRootPath, folderPath, zipStream, writeBuffer);
                }
            }
        } finally {
            zipStream.close();
        }
        return zipFile;
    }


    // Adds only regular, non-hidden files directly inside the folder and does not descend into
    // subfolders; a null or missing folder adds nothing and is not an error.
    private void zipFolder(Path osgiRootPath, Path folderPath, ZipOutputStream zipStream, byte[] writeBuffer)
            throws IOException {
        DirectoryStream<Path> stream = null;
        try {
            if (folderPath != null && Files.exists(folderPath)) {
                stream = Files.newDirectoryStream(folderPath, "*");
                for (Path entry : stream) {
                    if (!Files.isHidden(entry) && entry.toFile().isFile()) {
                        // Entry
                        zipFile(osgiRootPath, entry, zipStream, writeBuffer);
                    }
                }
            }
        } finally {
            // Errors from closing the directory stream are ignored, so they cannot replace an
            // exception thrown while copying.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    private void zipFile(Path osgiRootPath, Path filePath, ZipOutputStream zipStream, byte[] writeBuffer)
            throws IOException {
        // The entry name is the file path without the root's leading names: with root /rootosgi (1
        // name) and file /rootosgi/configuration/install/a.cfg (4 names), subpath(1, 4) gives
        // configuration/install/a.cfg. This relies on the file lying under the root in the same
        // path form.
        Path relativePath = filePath.subpath(osgiRootPath.getNameCount(), filePath.getNameCount());

        // Configuration Admin maintains relative path
        ZipEntry zipEntry = new ZipEntry(relativePath.toString());
        zipStream.putNextEntry(zipEntry);

        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(filePath.toFile()));
        try {
            int length = 0;
            // Copies in chunks of up to the buffer size until read returns -1; read does not
            // return 0 here because the buffer is not empty.
            while ((length = inputStream.read(writeBuffer)) > 0) {
                zipStream.write(writeBuffer, 0, length);
            }
        } finally {
            // The input file is closed first, and the zip entry is closed even when reading fails.
            inputStream.close();
            zipStream.closeEntry();
        }
    }

    // With a main client, it takes the latest upload URL while the device is enrolled, and it is
    // dropped when the identity service or its URL is gone. Without one, a client is built once
    // the device is enrolled and has a URL; otherwise nothing changes.
    private void resetCloudClient() {
        if (predixCloudClient != null) {
            if (cloudIdentityService != null && cloudIdentityService.getCloudUploadURL() != null) {
                // make sure rest server url is the latest one
                if (cloudIdentityService.isEnrolled()) {
                    predixCloudClient.setRestServerUrl(cloudIdentityService.getCloudUploadURL());
                }
            } else {
                predixCloudClient = null;
            }
        } else if (cloudIdentityService != null && cloudIdentityService.isEnrolled()
                && cloudIdentityService.getCloudUploadURL() != null) {

            // initCloudClient also rebuilds the extra upload client whenever its factory and URL
            // are present.
            initCloudClient();
        }
    }

    /**
     * Get the REST Server URL
     * 
     * @return the REST Server URL
     */
    public URL getPredixCloudServiceUrl() {
        // This call can create or drop the main client before reporting; it returns null unless a
        // client exists and the device is enrolled.
        resetCloudClient();
        if (predixCloudClient != null && (cloudIdentityService != null) && (cloudIdentityService.isEnrolled())) {
            return predixCloudClient.getRestServerUrl();
        }

        return null;
    }

    /**
     * add a machine command to the machine command commandHandler. If two commands handle the same machine command
     * type, a warning is logged and the later one replaces the earlier one.
     * 
     * @param command
     *            the machine command to add
     */
    @Reference(type = '*')
    public void addMachineCommand(IMachineCommand command) {
        // The later service replaces the earlier one for the same type; only a warning is logged.
        if (commands.containsKey(command.getMachineCommandType())) {
            _logger.warn(_resources.getString("MachineCommandHandler.duplicate_machine_commands", command
                    .getMachineCommandType().toString()));
        }
        commands.put(command.getMachineCommandType(), command);
    }

    /**
     * remove a machine command from the machine command commandHandler. If the command is not in the map then we don't
     * care.
     * 
     * @param command
     *            the machine command to remove
     */
    public void removeMachineCommand(IMachineCommand command) {
        // Removal is by type, so unbinding any command of a type clears whatever is currently
        // registered for that type.
        commands.remove(command.getMachineCommandType());
    }

    /**
     * Get the extra upload URL
     * 
     * @return the extra upload URL
     */
    public URL getExtraUploadServiceUrl() {
        // Null when no extra client was built, either because no URL is configured or because its
        // factory is not bound.
        if (extraUploadCloudClient != null) {
            return extraUploadCloudClient.getRestServerUrl();
        }

        return null;
    }

    /**
     * Set Cloud Identity Service
     * 
     * @param service
     *            cloud client identity service
     */
    @Reference(type = '?')
    public void setIdentityService(IClientIdentity service) {
        // The clients are not rebuilt here; resetCloudClient picks up the new service on the next
        // push or URL query.
        cloudIdentityService = service;
    }

    /**
     * UnSet Cloud Identity Service
     * 
     * @param service
     *            cloud client identity service
     */
    public void unsetIdentityService(IClientIdentity service) {
        // Clears the field whatever instance is passed; the main client is dropped at the next
        // resetCloudClient.
        cloudIdentityService = null;
    }

    @Reference(type = '?')
    public void setHttpClientFactory(IHttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    // Ignores the unbind of a factory other than the one held; for the held one, the extra
    // client's HTTP client is handed back to that factory before both fields are cleared.
    public void unsetHttpClientFactory(IHttpClientFactory factory) {
        // release the additional upload client created by this factory.
        if (factory == httpClientFactory) {
            if (extraUploadCloudClient != null) {
                httpClientFactory.deleteHttpClient(extraUploadCloudClient.getHttpClient());
                extraUploadCloudClient = null;
            }
            httpClientFactory = null;
        }
    }

    @Reference(type = '?')
    public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory httpClientFactory) {
        this.predixCloudHttpClientFactory = httpClientFactory;
    }

    public void unsetPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory clientFactory) {
        // Same pattern for the main client: its HTTP client goes back to the factory that created
        // it, then both fields are cleared.
        if (clientFactory == predixCloudHttpClientFactory) {
            if (predixCloudClient != null) {
                predixCloudHttpClientFactory.deleteHttpClient(predixCloudClient.getHttpClient());
                predixCloudClient = null;
            }
            predixCloudHttpClientFactory = null;
        }
    }

    /**
     * The bind method for the IConfigurationsReadyCallback service
     * 
     * @param callback
     *            the configurations ready callback
     */
    @Reference(type = '?')
    public void setConfigReadyCallback(IConfigurationsReadyCallback callback) {
        this.configReadyCallback = callback;
    }

    /**
     * The unbind method for the IConfigurationsReadyCallback service
     * 
     * @param callback
     *            the configurations ready callback
     */
    public void unsetConfigReadyCallback(IConfigurationsReadyCallback callback) {
        // Once this is cleared, uploadConfigurations goes back to zipping and pushing the folders
        // directly.
        this.configReadyCallback = null;
    }

    /**
     * Method getConfigReadyCallback.
     * 
     * @return IConfigurationsReadyCallback
     */
    public IConfigurationsReadyCallback getConfigReadyCallback() {
        return this.configReadyCallback;
    }

    /**
     * Bind the Configuration Admin reference.
     * 
     * @param configAdmin
     */
    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    /**
     * Unbind the Configuration Admin reference.
     * 
     * @param configAdmin
     */
    public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = null;
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    @Reference
    public void setTechconsole(ITechconsole techconsole) {
        this.techconsole = techconsole;
    }

    public void unsetTechconsole(ITechconsole techconsole) {
        this.techconsole = null;
    }

    // Metatype description of the component properties; the labels come from the bundle's
    // localization file, and loadDictionary reads the values through this interface.
    @Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
    interface MachineHandlerConfiguration {
        /**
         * By default two folders relative to the data root are uploaded, and the extra URL
         * defaults to blank, so no extra client is built. An empty folder list makes
         * uploadConfigurations fail with its no-folders error.
         */
        @Meta.AD(id = KEY_FOLDERS, name = "%uploadfolders.name", description = "%uploadfolders.description", required = false, deflt = "configuration/machine , configuration/pfa")
        String[] uploadFolders();
        
        /*
         * Additional upload URL
         */
        @Meta.AD(id = KEY_ADDITIONAL_UPLOAD_URL, name = "%extrauploadurl.name", description = "%extrauploadurl.description", required = false, deflt = "")
        String extraUploadUrl();
    }
}
