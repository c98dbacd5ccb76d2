/*
 * Sends river transfers over one shared WebSocket session and finalizes each with a status
 * callback. addRequest is the entry point. It starts the timeout thread once, opens the session
 * under sessionLock if needed, records the request by transfer id and sends either formatted data
 * or a ping. A transfer ends in one of three ways: handleResponse finalizes it from a parsed
 * server reply, handlePong finalizes it from an echoed ping, or run() fails it once its deadline
 * passes. finalizeRequest notifies every callback and then drops the id. stop() closes the session
 * and ends the run() loop.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketResponseHandler;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manager class to handle requests for a WebSockets River Send.
 *
 */
public class WebSocketRiverRequestManager implements Runnable {
    
    private static final String TIMESERIES_USER_TOKEN_SCOPE_PREFIX = ".user";
    private static final String TIMESERIES_INGEST_TOKEN_SCOPE_SUFFIX = ".ingest";
    private static final String TIMESERIES_ZONES_TOKEN_SCOPE_PREFIX = "timeseries.zones.";
    private static final int THREAD_SLEEP_INTERVAL = 100;
    private static final int MIN_THREAD_SLEEP_INTERVAL = 25;
    private static Logger _logger = LoggerFactory.getLogger(WebSocketRiverRequestManager.class);
    private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    
    /**
     * Pending transfers keyed by transfer id; a ConcurrentHashMap because the sending threads, the
     * WebSocket callback threads and the timeout thread all add, read and remove entries.
     */
    private Map<UUID, WebSocketRiverRequest> requests;
    private boolean stop;
    /**
     * Shared by reference with the caller, so callbacks added or removed there later are also
     * notified here.
     */
    private Set<IRiverStatusCallback> callbacks;
    private String riverName;
    private IWebSocketResponseHandler responseHandler;
    private IWebSocketRiverConfig config;
    private WebSocketContainer clientContainer;
    private Session session;
    /**
     * Guards the check-then-open of session so that concurrent addRequest calls open at most one
     * connection at a time.
     */
    private Object sessionLock;
    private IRiverRequestFormatter formatter;
    private Thread timeoutThread;
    private ITokenRequester tokenGetter;
    
    
    public WebSocketRiverRequestManager(IWebSocketRiverConfig config, Set<IRiverStatusCallback> callbacks, IRiverRequestFormatter formatter,
            WebSocketContainer container, ITokenRequester tokenGetter) {
        
        this.riverName = config.getName();
        this.requests = new ConcurrentHashMap<UUID, WebSocketRiverRequest>();
        this.callbacks = callbacks;
        this.responseHandler = new PredixTimeSeriesServiceResponseHandler();
        this.config = config;
        this.sessionLock = new Object();
        this.formatter = formatter;
        this.clientContainer = container;
        this.tokenGetter = tokenGetter;
        
    }
    
    /**
     *  Add a new request to the manager.
     *  <br/>
     *  If there is no open web socket connection, try
     *  to open one (up to the configured timeout value).
     *  If a connection can't be opened, throw an exception.
     * 
     * @param transferId ID of the transfer
     * @param request Request to be sent to the server.
     */
    public void addRequest(UUID transferId, WebSocketRiverRequest request) {
        
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("WebSocketRiverRequestManager.adding_request", transferId));
        }
        
        if (config.getDestinationUrl() == null || config.getDestinationUrl().isEmpty()) {
            throw new RiverException(_resources.getString("WebSocketRiverConfigImpl.config.emptyUrl"));
        }
        
        // Lazily starts the timeout thread on the first request; start() is synchronized and
        // idempotent.
        this.start();
        
        synchronized (sessionLock) {
            // if there's no session, open one.
            if (this.session == null || !session.isOpen()) {
                if (_logger.isDebugEnabled()) {                    
                    _logger.debug("WebSocketRiverRequestManager.opening_session", transferId);
                }

                // Each failure path clears session, so a half-opened connection is not reused and
                // the next request retries the connect.
                try {
                    establishSession();
                } catch (TimeoutException e) {
                    this.session = null;
                    throw new RiverException(_resources.getString("WebSocketRiverRequestManager.unable_to_connect"), e);
                } catch (InterruptedException e) {
                    this.session = null;
                    throw new RiverException(_resources.getString("WebSocketRiverRequestManager.connect_interrupted"), e);
                } catch (ExecutionException e) {
                    this.session = null;
                    throw new RiverException(_resources.getString("WebSocketRiverRequestManager.execution_exception",
                            e.getMessage(), e));
                }
                
                // Guards a normal return from establishSession that still left no session
                // assigned.
                if (session == null) {
                    throw new RiverException(_resources.getString("WebSocketRiverRequestManager.error_connecting"));
                }        
            }
        }
                
        // Only DATA and PING types are sent; any other type returns without storing or sending
        // anything.
        if (WebSocketRiverRequest.WebSocketSendType.DATA.equals(request.getType())) {
            
            // format request as expected by the destination service
            String requestBody = formatter.generateRequest(transferId, request.getData());
            
            // The id is stored before the asynchronous send so that a reply arriving quickly finds
            // it in requests; stored after, handleResponse would log it as unknown.
            this.requests.put(transferId, request);
            session.getAsyncRemote().sendObject(requestBody);
            
        } else if (WebSocketRiverRequest.WebSocketSendType.PING.equals(request.getType())) {
            
            try {
                
                // The ping payload is the transfer id's text. A UUID string is 36 ASCII
                // characters, so its character length equals its UTF-8 byte length. handlePong
                // decodes the same text back to the id.
                ByteBuffer pingContents = ByteBuffer.wrap(transferId.toString().getBytes(StandardCharsets.UTF_8), 0, transferId.toString().length());
                this.requests.put(transferId, request);
                session.getAsyncRemote().sendPing(pingContents);
                
            // trap errors with message not set correctly 
            } catch (IllegalArgumentException | IOException e) {
                throw new RiverException(_resources.getString("WebSocketRiverRequestManager.could_not_send_ping"));
            }
            
            
        }
        
    }
    
    
    /**
     * Runs openConnection on a throwaway single-thread executor so that the wait is bounded by
     * config.getTimeout() in milliseconds. A RiverException thrown inside openConnection arrives
     * here wrapped in an ExecutionException.
     */
    private void establishSession() throws InterruptedException, ExecutionException, TimeoutException {
        
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Object> future = executor.submit(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                openConnection();
                return null;
            }
            
        });
        
        try {
            future.get(config.getTimeout(), TimeUnit.MILLISECONDS);
        } finally {
            // shutdownNow runs whether or not the wait succeeded, interrupting a connect attempt
            // that is still running after a timeout.
            executor.shutdownNow();
        }
        
    }
      

    /**
     * Timeout loop: about every 100 ms it fails each pending request whose deadline has passed. It
     * runs until stop() sets the flag.
     */
    @Override
    public void run() {
                
        while (requests != null && !stop) {
            
            Date iterationStart = new Date();
                
            // check for timeouts
            Set<UUID> currentRequests = requests.keySet();
            // The ConcurrentHashMap key-set iterator tolerates finalizeRequest removing entries
            // during the loop.
            Iterator<UUID> currentRequestsIterator = currentRequests.iterator();
            while (currentRequestsIterator.hasNext()) {
                
                Date now = new Date();

                UUID requestId = currentRequestsIterator.next();
                WebSocketRiverRequest request = requests.get(requestId);

                // the request may have been finalized by a response in the meantime
                if (request != null && request.getTimeout() < now.getTime()) {
                    
                    String message;
                    // With no session, the failure is reported as a connect failure rather than as
                    // a reply timeout.
                    if (session == null) {
                        message = _resources.getString( "WebSocketRiverRequestManager.unable_to_connect");
                    } else {
                        message =
                                _resources.getString("WebSocketRiverRequestManager.timed_out", requestId);
                    }

                    // Timeouts are reported with status code -1100 and state FAILED.
                    TransferStatus status =
                            new WebSocketRiverTransferStatus(requestId, riverName, -1100, message,
                                    TransferStatus.State.FAILED);
                    
                    finalizeRequest(status);
                

                }
                
            }
        
            // wait a while
            Date iterationEnd = new Date();
            long elapsedTime = iterationEnd.getTime() - iterationStart.getTime();
            
            // The sleep is the remainder of the 100 ms interval, but never below 25 ms. For
            // example, if an iteration took 90 ms, 100 - 90 = 10 < 25, so elapsedTime becomes 75
            // and the thread sleeps 25 ms.
            if (THREAD_SLEEP_INTERVAL - elapsedTime < MIN_THREAD_SLEEP_INTERVAL) {
                
                elapsedTime = THREAD_SLEEP_INTERVAL - MIN_THREAD_SLEEP_INTERVAL;
                
            }

            try {
                Thread.sleep(THREAD_SLEEP_INTERVAL - elapsedTime);
            } catch (InterruptedException e) {
                
                // An interrupt only logs a warning; the loop keeps running until the stop flag is
                // set.
                _logger.warn(_resources.getString("WebSocketRiverRequestManager.interrupted"));
                
            }
            
        }

    }


    /**
     * Runs on the executor thread from establishSession. It checks the zone settings, obtains an
     * access token and connects, assigning session as a side effect.
     */
    private void openConnection() {
        
        // Both zone header name and value are required, because the value forms the token scopes
        // and both are passed to the configurator.
        if (config.getZoneHeaderName() == null || config.getZoneHeaderName().isEmpty()
                || config.getZoneHeaderValue() == null || config.getZoneHeaderValue().isEmpty()) {
            
            throw new RiverException("WebSocketRiverRequestManager.timeseries_zone_not_configured");

        }

        String accessToken;
        try {

            // Request the needed scopes from the token service
            List<String> scopes = Arrays.asList(TIMESERIES_ZONES_TOKEN_SCOPE_PREFIX + config.getZoneHeaderValue() + TIMESERIES_INGEST_TOKEN_SCOPE_SUFFIX,
                    TIMESERIES_ZONES_TOKEN_SCOPE_PREFIX + config.getZoneHeaderValue() + TIMESERIES_USER_TOKEN_SCOPE_PREFIX);

            OAuthSuccessResponse response = tokenGetter.requestAccessToken(scopes);
            accessToken = response.getAccess_token();

        } catch (HttpException e) {
            throw new RiverException(_resources.getString("WebSocketSendImpl.unable_to_retrieve_token"), e);
        }

        // configurator with the destination url, zone header name, zone header value,
        // and access token
        final ClientEndpointConfig cec = ClientEndpointConfig.Builder.create()
                .configurator(new PredixTimeSeriesServiceClientConfigurator(config.getDestinationUrl(), config.getZoneHeaderName(),
                        config.getZoneHeaderValue(), accessToken))
                .build();
        
        try {

            if (_logger.isDebugEnabled()) {
                _logger.debug("Opening WebSocket connection to " + config.getDestinationUrl());
            }

            final URI uri = new URI(config.getDestinationUrl());

            // The connect runs inside a privileged block. Its checked IOException and
            // DeploymentException are rethrown as RiverException. The response endpoint receives
            // this manager, so replies reach handleResponse and handlePong here.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                @Override public Void run() {
                    try {
                        session = clientContainer.connectToServer(
                                new WebSocketRiverResponseEndpoint(WebSocketRiverRequestManager.this), cec, uri);
                        return null;
                    } catch (IOException | DeploymentException e) {
                        throw new RiverException(e);
                    }
                }
            });


        } catch (PrivilegedActionException exc) {
            // The PrivilegedActionException wrapper is dropped and only its cause is attached.
            throw new RiverException(_resources.getString("WebSocketSendImpl.unable_to_open"), exc.getCause());
        } catch (URISyntaxException uri_exc) {
            throw new RiverException(_resources.getString("WebSocketSendImpl.invalid_url", config.getDestinationUrl()), uri_exc);
        }
    }


    /**
     * Callbacks are notified before the id is removed, so the request is still listed while
     * callbacks run.
     */
    private void finalizeRequest(TransferStatus status) {
        
        if (_logger.isDebugEnabled()) {
            
            _logger.debug(_resources.getString("WebSocketRiverRequestManager.transfer_complete", status.getTransferUuid().toString()));
            
        }
        
        notifyCallbacks(status);
        requests.remove(status.getTransferUuid());
    }

    private void notifyCallbacks(TransferStatus status) {

        for (IRiverStatusCallback callback : callbacks) {
            callback.transferStatusChange(status);
        }

    }


    /**
     * Finalizes a transfer from a server text reply. Parsing is delegated to the response handler,
     * and any result whose id is not pending is only logged.
     */
    public void handleResponse(String message) {
        
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("WebSocketRiverRequestManager.response_received", message));
        }
        
        TransferStatus status = responseHandler.handleResponse(message, riverName);
        
        // only WebSocketRiverTransferStatus results are handled
        if (status instanceof WebSocketRiverTransferStatus) {
            
            WebSocketRiverTransferStatus wsStatus = (WebSocketRiverTransferStatus) status;
            UUID id = wsStatus.getTransferUuid();
            
            // check for the ID in the list of current transfers
            if (requests.containsKey(id)) {
                
                // copy the status values for this transfer
                status = new WebSocketRiverTransferStatus(id, wsStatus.getRiverName(), wsStatus.getStatusCode(),
                        wsStatus.getStatusMessage(), wsStatus.getState());
                
                finalizeRequest(status);
                
            } else {
                _logger.warn(_resources.getString("WebSocketRiverRequestManager.unknown_id", id));
            }
            
        }
        
    }


    /**
     * Closes the session with GOING_AWAY and sets the flag that ends run() after its current
     * sleep. A close failure is logged and the flag is still set.
     */
    public void stop() {
        
        if (session != null) {
            
            try {

                if (_logger.isDebugEnabled()) {
                    _logger.debug(_resources.getString("WebSocketSendImpl.shutting_down"));
                }
                session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY,     
                        _resources.getString("WebSocketSendImpl.close.bundle_stopped")));

            } catch (IOException e) {
                _logger.error(_resources.getString("WebSocketSendImpl.unable_to_close"));
            }
            
        }
        stop = true;
    }

    /**
     * Synchronized so that concurrent first requests create only one timeout thread.
     */
    private synchronized void start() {
        
        if (timeoutThread == null) {
            this.timeoutThread = new Thread(this);
            timeoutThread.start(); 
        }
    }


    /**
     * Reads the echoed ping payload as the transfer id and reports it as SUCCESSFUL with code 200.
     * UUID.fromString throws if the payload is not a UUID string. Unlike handleResponse, this
     * notifies callbacks without first checking that the id is pending.
     */
    public void handlePong(PongMessage pongMessage) {
        
        byte[] bytes = new byte[pongMessage.getApplicationData().remaining()];
        pongMessage.getApplicationData().get(bytes);
        String id = new String(bytes, StandardCharsets.UTF_8);
        
        WebSocketRiverTransferStatus status =
                new WebSocketRiverTransferStatus(UUID.fromString(id), riverName, 200, null, TransferStatus.State.SUCCESSFUL);
        
        finalizeRequest(status);
        
    }


    /**
     * Clears session under sessionLock so that the next addRequest opens a new connection.
     */
    public void invalidateSession() {
        
        synchronized (sessionLock) {
            session = null;
        }
        
    }
    
}
