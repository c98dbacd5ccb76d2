package com.ge.dspmicro.commandhandler.machine.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineCommand;
import com.ge.dspmicro.commandhandler.machine.impl.CommandException;
import com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the list of available log files and sends it to the callback URL.
 * <p>
 * Each entry of the list maps {@link #FILEPATH_KEY} to a machine path uri
 * produced by {@link #buildMachineLogEntry(String)}.
 * </p>
 *
 */
@Component(immediate = true)
public class GetAvailableLogs implements IMachineCommand {

	private static final String LOG_EXTENSION = ".log";

	private static final String LOG_COMPRESS_EXTENSION = ".log.gz";

	private static final String MACHINE_PATH_SCHEME = "machine";

	public static final String FILEPATH_KEY = "filepath";

	private IHttpClient httpClient;
	private IPredixCloudHttpClientFactory httpClientFactory;

	private static Logger _logger = LoggerFactory.getLogger(GetAvailableLogs.class);

	private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

	private static final String DEFAULT_LOGS_FOLDER = MachineCommandHandler.DATA_ROOT_FOLDER + File.separatorChar
			+ "logs";

	private static final ObjectMapper _mapper = new ObjectMapper();

	private String logsFolder;

	public GetAvailableLogs() {
		setLogsFolder(DEFAULT_LOGS_FOLDER);
	}

	/**
	 * Set the folder where active (user readable)logs can be found
	 * @param folder
	 */
	public void setLogsFolder(String folder) {
		try {
			// Canonical form is required because getLogsList compares each file's canonical path
			// against this prefix and buildMachineLogEntry strips it by length.
			logsFolder = new File(folder).getCanonicalPath();
		} catch (IOException e) {
			_logger.error("Error occured while setting log folder path. Reverting to default path instead");
			// On failure the raw path is kept, so prefix checks may then drop files whose
			// canonical path differs from it.
			logsFolder = folder;
		}

	}

	/**
	 * Service activator
	 *
	 * @throws ConfigurationException
	 */
	@Activate
	public void activate() throws ConfigurationException {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Service starting");
		}

		// The factory must be bound first; the mandatory reference makes it available before
		// activation.
		this.httpClient = this.httpClientFactory.createPredixCloudHttpClient();
	}

	/**
	 * service stopping callback
	 */
	@Deactivate
	public void deactivate() {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Service stopping");
		}

		this.closeHttpClient();
	}

	@Override
	public MachineCommandType getMachineCommandType() {
		return MachineCommandType.GET_AVAILABLE_LOGS;
	}

	@Override
	public CommandStatus doCommand(final Map<String, String> commandMap, final URL callback) throws CommandException {
		try {
			// Runs under this bundle's own permissions so file listing and network calls work
			// whatever the caller's rights.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<CommandStatus>() {

				@Override
				public CommandStatus run() throws CommandException {
					List<Map<String, String>> logs = getLogsList();
					HttpResponseWrapper response = null;

					try {
						String payload = _mapper.writeValueAsString(logs);
						StringEntity entity = new StringEntity(payload);
						entity.setContentType(ContentType.APPLICATION_JSON.toString());

						final HttpPut request = new HttpPut(callback.toURI());
						// This header is added alongside the entity's JSON content type; the
						// entity type is set separately and the request sends both.
						request.addHeader("Content-Type", "application/octet-stream");
						request.setEntity(entity);
						response = getHttpClient().sendRequest(request);
					} catch (IOException e) {
						throw new CommandException(_resources.getString("GetAvailableLogs.error_serializing"), e);
					} catch (InterruptedException | URISyntaxException e) {
						// unable to create entity or send payload
						throw new CommandException(_resources.getString("GetIPAddressCommand.error_sending_payload"),
								e);
					}

					// 200, 201, 202 and 204 are accepted; any other status fails the command.
					if (response.getStatusCode() != HttpStatus.SC_OK && response.getStatusCode() != HttpStatus.SC_CREATED
							&& response.getStatusCode() != HttpStatus.SC_ACCEPTED
							&& response.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
						// response code indicates error
						throw new CommandException(_resources.getString("GetIPAddressCommand.error_sending_payload"));
					}
					return CommandStatus.SUCCESS;
				}
			});
		} catch (PrivilegedActionException pae) {
			Throwable th = pae.getCause();

			if (th instanceof CommandException) {
				throw (CommandException) th;
			} else {
				// Only CommandException is checked in run, so any other cause is unchecked and can
				// be rethrown as is.
				throw (RuntimeException) th;
			}
		}
	}

	/**
	 * Build a list of acceptable machine log files found in {@link #logsFolder}
	 * Note if {@link #logsFolder} does not exists or is not a directory then a
	 * {@link CommandException} is thrown
	 *
	 * @return
	 * @throws CommandException
	 */
	private List<Map<String, String>> getLogsList() throws CommandException {
		List<Map<String, String>> logFilesList = new ArrayList<>();

		try {
			File logsFolderFile = new File(logsFolder);

			if (!logsFolderFile.exists() || !logsFolderFile.isDirectory()) {
				throw new CommandException(_resources.getString("GetAvailableLogs.logs_folder_not_exist"));
			}

			// Used as a stack, so the walk is depth first and output order follows directory
			// listing order, not sorted.
			Deque<File> trav = new LinkedList<File>();

			trav.push(logsFolderFile);

			while (!trav.isEmpty()) {
				File nextFile = trav.pop();

				if (nextFile.isFile()) {
					// find log or gz files, check path allowed
					if (nextFile.getName().endsWith(LOG_EXTENSION) || nextFile.getName().endsWith(LOG_COMPRESS_EXTENSION)) {

						// check that file is in proper directory
						String canonicalPath = nextFile.getCanonicalPath();

						// Drops files, such as symlink targets, whose real location lies outside
						// the logs folder, so only files under it are reported.
						if (!canonicalPath.startsWith(logsFolder)) {
							continue;
						}

						logFilesList.add(buildMachineLogEntry(canonicalPath));
					}
				} else if (nextFile.isDirectory()) {
					File[] children = nextFile.listFiles();
					// unreadable directories are skipped
					if (children == null) {
						continue;
					}
					for (File file : children) {
						trav.push(file);
					}
				}
			}

		} catch (URISyntaxException e) {
			throw new CommandException(_resources.getString("GetAvailableLogs.uri_syntax_error", e.getMessage()));
		} catch (IOException e) {
			throw new CommandException(_resources.getString("GetAvailableLogs.canonicalization_error"), e);
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug("Found the following log files " + logFilesList);
		}
		return logFilesList;
	}

	/**
	 *
	 * @param canonicalPath
	 *            an absolute canonical path
	 * @return A map containing an entry mapping {@link #FILEPATH_KEY} to a
	 *         machine path uri
	 * @throws URISyntaxException
	 *             thrown if the log file name does not comply to URI standards
	 */
	private Map<String, String> buildMachineLogEntry(String canonicalPath) throws URISyntaxException {
		// Relies on the prefix check above; for a folder "/data/logs" and file
		// "/data/logs/a/x.log" this gives "/a/x.log".
		String subPath = canonicalPath.substring(logsFolder.length());
		// Windows separators are turned into slashes so the URI path is the same on every
		// platform.
		String universalPath = subPath.replace('\\', '/');

		// With scheme "machine" and path "/a/x.log" this yields "machine:/a/x.log"; illegal
		// characters are quoted by the URI constructor.
		URI uri = new URI(MACHINE_PATH_SCHEME, null, universalPath, null);

		return Collections.singletonMap(FILEPATH_KEY, uri.toString());
	}

	/**
	 * @param service
	 */
	@Reference
	public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
		this.httpClientFactory = service;
	}

	/**
	 * @param service
	 */
	public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
		// The client belongs to the factory, so it is deleted before the factory goes away; the
		// field for the factory itself is left set.
		this.closeHttpClient();
	}

	private void closeHttpClient() {
		// if we already created a client then remove it.
		if (this.httpClient != null) {
			// Clearing the field after deletion makes a second call, from deactivate and unset
			// both, a no-op.
			this.httpClientFactory.deleteHttpClient(this.httpClient);
			this.httpClient = null;
		}
	}

	/**
	 * @return the http client
	 */
	protected IHttpClient getHttpClient() {
		return this.httpClient;
	}
}
