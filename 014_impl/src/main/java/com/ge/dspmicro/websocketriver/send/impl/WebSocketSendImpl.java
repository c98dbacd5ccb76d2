/*
 * Publishes a configured WebSocket river as an OSGi Declarative Services component under
 * IWebsocketSend and IRiverSend, one instance per factory configuration. activate builds the
 * configuration and a WebSocketRiverRequestManager from the injected container and token
 * requester. It also joins or registers the shared ping route. transfer and the deprecated send
 * both turn their input into a request. The private send then gives each request a random transfer
 * id and a deadline, and hands it to the manager. Status callbacks bound here are passed to the
 * manager as a live set, so callbacks bound after activation are also notified.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;

import java.io.InputStream;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.websocket.WebSocketContainer;

import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Web Socket send service implementation.
 *
 */
@Component(immediate = true, name = "com.ge.dspmicro.websocketriver.send", provide = {
        IWebsocketSend.class, IRiverSend.class }, designateFactory = WebSocketSendImpl.WebSocketRiverConfiguration.class, configurationPolicy = ConfigurationPolicy.require)
public class WebSocketSendImpl implements IWebsocketSend, IRiverSend {
    
    // Property keys
    protected static final String PROPKEY_SEND_TYPE = "sendType";

    // Mandatory references such as this one, clientContainer and tokenRequester are bound by the
    // runtime before activate runs, so the manager receives non-null collaborators.
    private ISecurityUtils securityUtils;
    // Fields set from ManagedFactory...
    private IWebSocketRiverConfig wsRiverConfig;
    // Shared with the manager by reference; additions and removals here lock on the set itself.
    private Set<IRiverStatusCallback> callbacks = new HashSet<IRiverStatusCallback>();
    private WebSocketRiverRequestManager manager;
    private WebSocketContainer clientContainer;
    private IValidateRoute validateRoute;
    private ITokenRequester tokenRequester;
    // Static so that every component instance in the bundle serializes the find-or-register step,
    // leaving at most one ping route to be registered by them.
    private static Object validateRouteLock = new Object();
    private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(WebSocketSendImpl.class);

    @Activate
    public void activate(ComponentContext ctx) {
        Dictionary<String, Object> origDictionary = ctx.getProperties();
        if (origDictionary != null) {
            try {
                // Configuration errors surface as RiverException, so activation fails and no
                // manager is created.
                wsRiverConfig = new WebSocketRiverConfigImpl(origDictionary);
            } catch (ConfigurationException ce) {
                throw new RiverException(ce);
            }

            registerPingService(ctx);

            manager = new WebSocketRiverRequestManager(this.wsRiverConfig, this.callbacks, new PredixTimeSeriesServiceRequestFormatter(), this.clientContainer, this.tokenRequester);
            // Passes the configuration's PID and this bundle's location to the security utilities.
            String servicePid = (String)ctx.getProperties().get(Constants.SERVICE_PID);
            securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());
            
        } else {
            throw new RiverException(_resources.getString("WebSocketSendImpl.config.read.fail"));
        }

    }

    // Looks for an existing service named "WebSocket River Route" and adds this sender to it. If
    // none is found, it creates a WebSocketRiverPing and registers it under both IValidateRoute
    // and IRiverStatusCallback. Registering it as a callback lets the dynamic callback reference
    // bind it, so it receives transfer status changes.
    private void registerPingService(ComponentContext ctx) {
        // ping service
        synchronized (validateRouteLock) {
            boolean pingServiceAvailable = false;
            try {
                // A null filter asks for every service registered under IValidateRoute.
                ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx.getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);
                if (pingServices != null) {
                    for (ServiceReference<IValidateRoute> route : pingServices) {
                        IValidateRoute service = ctx.getBundleContext().getService(route);
                        // The route found under this name is cast to WebSocketRiverPing, so it
                        // must be that class.
                        if ((service != null) && ("WebSocket River Route".equals(service.getRouteName()))) {
                            ((WebSocketRiverPing) service).addIWebsocketSend(WebSocketSendImpl.this);
                            pingServiceAvailable = true;
                            break;
                        }
                    }
                }

                if (!pingServiceAvailable) {
                    WebSocketRiverPing pingService = new WebSocketRiverPing();
                    pingService.addIWebsocketSend(WebSocketSendImpl.this);
                    ctx.getBundleContext().registerService(IValidateRoute.class, pingService, null);
                    ctx.getBundleContext().registerService(IRiverStatusCallback.class, pingService, null);
                }
            } catch (InvalidSyntaxException e) {

            }
        }
    }

    // Stops the manager first, so the timeout thread ends and the session is closed. It then
    // removes this sender from the shared ping route, which stays registered for other instances.
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        if (manager != null) {
            manager.stop();
        }
        try {
            ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx.getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);
            if (pingServices != null) {
                for (ServiceReference<IValidateRoute> route : pingServices) {
                        IValidateRoute service = ctx.getBundleContext().getService(route);
                        if ((service != null) && ("WebSocket River Route".equals(service.getRouteName()))) {
                            ((WebSocketRiverPing) service).removeIWebsocketSend(WebSocketSendImpl.this);
                            break;
                        }
                }
            }
        } catch (InvalidSyntaxException e) {

        }
    }

    // Dynamic 0..n reference: callbacks can arrive or leave at any time, which is why add and
    // remove lock on the set.
    @Reference(type = '*')
    public void addRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("WebSocketSendImpl.callback.added"));
        }
        synchronized (this.callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("WebSocketSendImpl.callback_removed"));
        }
        synchronized (this.callbacks) {
            callbacks.remove(callback);
        }
    }

    // Only the route named "WebSocket River Route" is kept; removing that route clears the field
    // to null.
    @Reference(type = '*')
    public void addValidateRoute(IValidateRoute route) {
        if ("WebSocket River Route".equals(route.getRouteName())) {
            this.validateRoute = route;
        }
    }

    public void removeValidateRoute(IValidateRoute route) {
        if ("WebSocket River Route".equals(route.getRouteName())) {
            this.validateRoute = null;
        }
    }

    public UUID getRiverId() {
        // No specific ID
        return null;
    }

    @Override
    public String getRiverName() {
        return wsRiverConfig.getName();
    }

    public IValidateRoute getValidateRoute() {
        return this.validateRoute;
    }

    // A request is a ping only when the sendType property equals the enum name "PING". Null
    // properties or any other value give a default request. The stream is passed on as the request
    // data.
    @Override
    public UUID transfer(InputStream data, Map<String, String> properties) {
        WebSocketRiverRequest request;
        if (properties != null && WebSocketRiverRequest.WebSocketSendType.PING.name().equals(properties.get(PROPKEY_SEND_TYPE))){
            request = new WebSocketRiverRequest(WebSocketRiverRequest.WebSocketSendType.PING);
        } else {
            request = new WebSocketRiverRequest();
        }
        request.setRiverName(this.getRiverName());
        request.setData(data);
        return send(request);
    }
    
    /**
     *
     * @see IWebsocketSend#send(com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest)
     */
    @Override
    @Deprecated
    public UUID send(com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest request) {

        WebSocketRiverRequest newRequest;
        if (com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest.WebSocketSendType.PING.equals(request.getType())){
            newRequest = new WebSocketRiverRequest(WebSocketRiverRequest.WebSocketSendType.PING);
        } else {
            newRequest = new WebSocketRiverRequest();
        }
        newRequest.setRiverName(this.getRiverName());
        newRequest.setData(request.getData());
        return send(newRequest);
    }

    // Fails immediately when no destination URL is set, before any id is created or connection is
    // tried.
    private UUID send(WebSocketRiverRequest request) {
        if (wsRiverConfig.getDestinationUrl() == null || wsRiverConfig.getDestinationUrl().isEmpty()) {
            throw new RiverException(_resources.getString("WebSocketRiverSendImpl.no_url_configured", wsRiverConfig.getName()));
        }

        UUID transferId = UUID.randomUUID();

        // add timeout value
        request.setTimeout((new Date()).getTime() + this.wsRiverConfig.getTimeout());

        // pass request to the manager to format and send
        manager.addRequest(transferId, request);

        return transferId;
    }

    @Reference
    public void setWebSocketContainer(WebSocketContainer container) {
        this.clientContainer = container;
    }

    public void unsetWebSocketContainer(WebSocketContainer container) {
        this.clientContainer = null;
    }
    
    @Reference
    public void setTokenRequester(ITokenRequester requester){
        this.tokenRequester = requester;
    }
    
    public void unsetTokenRequester(ITokenRequester getter){
        this.tokenRequester = null;
    }
    
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils){
        this.securityUtils = securityUtils;
    }
    
    public void unsetSecurityUtils(ISecurityUtils securityUtilsService){
        this.securityUtils = null;
    }


    // Metatype for the factory configuration. The river name is required; the other fields default
    // as shown. An empty destination URL makes every send fail, and an empty zone value makes the
    // connection attempt fail.
    @Meta.OCD(name = "%websocketRiverSend.name", localization = "OSGI-INF/l10n/bundle")
    interface WebSocketRiverConfiguration {

        @Meta.AD(name = "%riverName.name", description = "%riverName.description", id = "com.ge.dspmicro.websocketriver.send.river.name", required = true, deflt = "")
        String riverName();

        @Meta.AD(name = "%destinationUrl.name", description = "%destinationUrl.description", id = "com.ge.dspmicro.websocketriver.send.destination.url", required = false, deflt = "")
        String destinationUrl();
        
        @Meta.AD(name = "%zoneHeaderName.name", description = "%zoneHeaderName.description", id = "com.ge.dspmicro.websocketriver.send.header.zone.name", required = false, deflt = "Predix-Zone-Id")
        String zoneHeaderName();
        
        @Meta.AD(name = "%zoneHeaderValue.name", description = "%zoneHeaderValue.description", id = "com.ge.dspmicro.websocketriver.send.header.zone.value", required = false, deflt = "")
        String zoneHeaderValue();
        
        /**
         * Milliseconds: it is both the connect wait limit and the per-request deadline offset.
         */
        @Meta.AD(name = "%timeout.name", description = "%timeout.description", id = "com.ge.dspmicro.websocketriver.send.timeout", required = false, deflt = "10000")
        int timeout();
    }
}
