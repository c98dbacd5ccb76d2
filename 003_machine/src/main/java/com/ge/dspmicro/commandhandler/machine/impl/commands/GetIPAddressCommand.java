/*
 * Answers the IP address command by collecting each network interface's name, display name and
 * IPv4/IPv6 addresses with prefix lengths, serializing the list to JSON and sending it by HTTP PUT
 * to the callback URL. The component creates its HTTP client from the injected factory in activate
 * and gives it back to the factory on deactivate or when the factory reference is unset, so
 * doCommand depends on activate having run. The work runs inside AccessController.doPrivileged,
 * and a CommandException thrown there is unwrapped and rethrown unchanged. Any status other than
 * 200, 201, 202 or 204 fails the command.
 */
package com.ge.dspmicro.commandhandler.machine.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineCommand;
import com.ge.dspmicro.commandhandler.machine.impl.CommandException;
import com.ge.dspmicro.commandhandler.machine.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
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
 * Command to generate IP address of all interfaces
 *
 */
@Component(immediate = true)
public class GetIPAddressCommand implements IMachineCommand {

    /**
     * Serializes NetworkIfc through its getters, giving objects with name, displayName, inet4 and
     * inet6 fields.
     */
    private static final ObjectMapper _mapper = new ObjectMapper();

    private static Logger _logger = LoggerFactory.getLogger(GetIPAddressCommand.class);

    private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

    /**
     * Null before activate and again after closeHttpClient, so a command only works while the
     * component is active.
     */
    private IHttpClient httpClient;
    /**
     * Set through the reference setter; activate uses it to create the client and closeHttpClient
     * uses it to delete that client.
     */
    private IPredixCloudHttpClientFactory httpClientFactory;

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

        // Each activation creates a new client, which deactivate hands back to the same factory.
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
    public CommandStatus doCommand(final Map<String, String> commandMap, final URL callback) throws CommandException {
        try {
            // The enclosed code runs with this class's own permissions, whatever its callers hold;
            // checked exceptions from run arrive wrapped in PrivilegedActionException.
            return AccessController.doPrivileged(new PrivilegedExceptionAction<CommandStatus>() {
                @Override
                public CommandStatus run() throws CommandException {
                    // The interfaces are read before any HTTP traffic, so a SocketException fails
                    // the command without contacting the callback.
                    List<NetworkIfc> ifcList = buildInterfaceList();
                    String ifcListJson = null;
                    HttpResponseWrapper response;

                    try {
                        ifcListJson = _mapper.writeValueAsString(ifcList);
                    } catch (IOException e) {
                        // shouldn't have error serializing payload
                        throw new CommandException(_resources.getString("GetIPAddressCommand.error_serializing"), e);
                    }

                    try {
                        StringEntity entity = new StringEntity(ifcListJson);
                        entity.setContentType(ContentType.APPLICATION_JSON.toString());

                        // A callback URL that is not a valid URI throws URISyntaxException here,
                        // reported below as a sending failure.
                        final HttpPut request = new HttpPut(callback.toURI());
                        request.addHeader("Content-Type", "application/octet-stream");
                        request.setEntity(entity);
                        // getHttpClient is protected, so a subclass can supply a different client.
                        response = getHttpClient().sendRequest(request);
                    } catch (UnsupportedEncodingException e) {
                        throw new CommandException(
                                _resources.getString("GetIPAddressCommand.error_creating_entity"), e);
                    } catch (InterruptedException | URISyntaxException e) {
                        // unable to create entity or send payload
                        throw new CommandException(_resources.getString("GetIPAddressCommand.error_sending_payload"),
                                e);
                    }

                    // Success covers 200, 201, 202 and 204; a status such as 500 becomes a
                    // CommandException whose message carries that status.
                    if (response.getStatusCode() != HttpStatus.SC_OK && response.getStatusCode() != HttpStatus.SC_CREATED
                            && response.getStatusCode() != HttpStatus.SC_ACCEPTED
                            && response.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
                        // response code indicates error
                        throw new CommandException(
                                _resources.getString("GetIPAddressCommand.error_sending_payload_with_status",
                                        response.getStatusCode()));
                    }
                    return CommandStatus.SUCCESS;
                }
            });
        } catch (PrivilegedActionException pae) {
            // run declares only CommandException, so that is the checked cause expected here;
            // unchecked exceptions thrown in run are not wrapped by doPrivileged and pass through
            // without reaching this catch.
            Throwable th = pae.getCause();

            if (th instanceof CommandException) {
                throw (CommandException) th;
            } else {
                throw (RuntimeException) th;
            }
        }
    }

    /**
     * @param service
     */
    @Reference
    public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
        // Bound as a reference, so the factory is in place before activate calls it.
        this.httpClientFactory = service;
    }

    /**
     * @param service
     */
    public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
        // The field keeps the old factory, so closeHttpClient can still return the client to the
        // factory that made it.
        this.closeHttpClient();
    }

    /**
     * Nulling the field makes a second call a no-op, for example unset followed by deactivate.
     */
    private void closeHttpClient() {
        // if we already created a client then remove it.
        if (this.httpClient != null) {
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

    /**
     * Every enumerated interface is listed, including one with no addresses, which gets empty
     * inet4 and inet6 lists.
     */
    protected List<NetworkIfc> buildInterfaceList() throws CommandException {
        try {
            Enumeration<NetworkInterface> ifcs = NetworkInterface.getNetworkInterfaces();
            List<NetworkIfc> ifcList = new ArrayList<NetworkIfc>();

            while (ifcs.hasMoreElements()) {
                NetworkInterface currentIfc = ifcs.nextElement();
                NetworkIfc ifc = new NetworkIfc();

                ifc.setName(currentIfc.getName());
                ifc.setDisplayName(currentIfc.getDisplayName());

                List<InterfaceAddress> addrs = currentIfc.getInterfaceAddresses();

                for (InterfaceAddress ifcAddr : addrs) {
                    InetAddress addr = ifcAddr.getAddress();

                    String subnet = "/" + ifcAddr.getNetworkPrefixLength();

                    // Addresses that are neither Inet4Address nor Inet6Address are skipped.
                    if (addr instanceof Inet4Address) {
                        ifc.addInet4(addr.getHostAddress() + subnet);
                    } else if (addr instanceof Inet6Address) {
                        // drop the scope id suffix
                        String hostAddress = addr.getHostAddress().split("%")[0];

                        // For example "fe80:0:0:0:1:2:3:4%eth0" splits to "fe80:0:0:0:1:2:3:4"
                        // and, with prefix 64, is stored as "fe80:0:0:0:1:2:3:4/64".
                        ifc.addInet6(hostAddress + subnet);
                    }
                }

                ifcList.add(ifc);
            }

            return ifcList;
        } catch (SocketException e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Error occured getting network interfaces", e);
            }
            // The stack trace goes to the log only at debug level, but the thrown CommandException
            // keeps the SocketException as its cause.
            throw new CommandException(_resources.getString("GetIPAddressCommand.error_getting_network_ifcs"), e);
        }
    }

    @Override
    public MachineCommandType getMachineCommandType() {
        // Ties this command to the "ipaddress" string that MachineCommandType.getMachineCommand
        // matches.
        return MachineCommandType.GET_IP;
    }

    /**
     *
     * POJO to wrap needed values of a {@link NetworkInterface}
     *
     */
    static class NetworkIfc {
        private String name;
        private String displayName;
        /**
         * Holds "address/prefix" strings in the order the interface reported them; the getters
         * return the live lists.
         */
        private List<String> inet4 = new ArrayList<String>();
        private List<String> inet6 = new ArrayList<String>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public List<String> getInet4() {
            return inet4;
        }

        public void addInet4(String inet4address) {
            this.inet4.add(inet4address);
        }

        public List<String> getInet6() {
            return inet6;
        }

        public void addInet6(String inet6address) {
            this.inet6.add(inet6address);
        }

    }
}
