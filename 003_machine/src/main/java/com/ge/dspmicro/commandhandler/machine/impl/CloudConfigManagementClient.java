/*
 * Uploads a zipped configuration file to a REST endpoint as a multipart POST, and turns any status
 * other than 200, 202 or 204 into an unchecked exception. pushZipConfig picks one of two private
 * entity builders by the flag given to the constructor: one sends only the file and its name, the
 * other also adds a device id part. On failure it tries to read the response body as a JSON map of
 * strings, and prefers its "message" value over the HTTP reason phrase. The target URL can be
 * replaced between pushes with setRestServerUrl, while the HTTP client stays fixed for the
 * object's life.
 */
package com.ge.dspmicro.commandhandler.machine.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud client to push config to cloud service
 */
public class CloudConfigManagementClient {
    /**
     * Key looked up in a JSON error body; when present, its value replaces the reason phrase in
     * the logged and thrown message.
     */
    private static final String ERROR_RESPONSE_MESSAGE_KEY = "message";

    private static final ObjectMapper _mapper = new ObjectMapper();

    static Logger _logger = LoggerFactory.getLogger(CloudConfigManagementClient.class);

    private static final String DEVICE_ID_KEY = "deviceid";

    private static final String UPLOAD_FILE_KEY = "file";

    private static final String UPLOAD_NAME_KEY = "name";

    private static MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

    private IHttpClient httpClient;

    private URL restServerUrl;
    
    /**
     * When true, the upload leaves out the deviceid part.
     */
    private boolean bPredixCloudURL;

    public CloudConfigManagementClient(IHttpClient httpClient, URL restServerUrl, boolean bPredixCloudURL) {
        this.httpClient = httpClient;
        this.restServerUrl = restServerUrl;
        this.bPredixCloudURL = bPredixCloudURL;
    }

    public URL getRestServerUrl() {
        return this.restServerUrl;
    }

    public void setRestServerUrl(URL restServerUrl) {
        this.restServerUrl = restServerUrl;
    }

    public IHttpClient getHttpClient() {
        return this.httpClient;
    }

    /**
     * Pushing zipped configuration to cloud service
     *
     */
    public void pushZipConfig(String deviceId, Path zipConfigs, String fileName)
            throws InterruptedException, URISyntaxException, IOException {
        // Flag true selects the two-argument builder, so deviceId is ignored and may be null in
        // that case.
        HttpEntity entity = this.bPredixCloudURL ? this.buildUploadPostRequest(zipConfigs, fileName) :
        					this.buildUploadPostRequest(deviceId, zipConfigs, fileName);

        HttpResponseWrapper response = this.httpClient.post(this.restServerUrl.toURI(), entity);

        // Only 200, 202 and 204 count as success; any other status, 201 included, takes the error
        // path.
        if (response.getStatusCode() == HttpStatus.SC_OK || response.getStatusCode() == HttpStatus.SC_ACCEPTED
                || response.getStatusCode() == HttpStatus.SC_NO_CONTENT) {
            // success, nothing to do
        } else {
            String failureReason = response.getReasonPhrase();
            // try to read the body to see the error description, but we ignore
            // any exception during parsing.
            try {
                // The anonymous subclass keeps the generic type so Jackson yields a HashMap of
                // strings; an empty body or one that is not a flat string map throws, is
                // swallowed, and leaves the reason phrase in place.
                TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
                };
                HashMap<String, String> errorMap = _mapper.readValue(response.getContent(), typeRef);
                if (errorMap.containsKey(ERROR_RESPONSE_MESSAGE_KEY)) {
                    failureReason = errorMap.get(ERROR_RESPONSE_MESSAGE_KEY);
                }
            } catch (Exception e) {
                // ignored
            }

            String errMsg = _resources.getString("MachineCommandHandler.config.push.http.error",
                    response.getStatusCode(), failureReason);
            _logger.error(errMsg);
            // The failure reaches callers as an undeclared RuntimeException, after it has been
            // logged.
            throw new RuntimeException(errMsg);
        }
    }

    /**
     * The multipart form holds a "file" part typed application/zip and a "name" text part, both
     * using fileName.
     */
    private HttpEntity buildUploadPostRequest(Path zipConfigs, String fileName) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Add file contents. The file is already compressed format.
        builder.addBinaryBody(UPLOAD_FILE_KEY, zipConfigs.toFile(), ContentType.create("application/zip"), fileName);

        builder.addTextBody(UPLOAD_NAME_KEY, fileName);

        return builder.build();
    }

    /**
     * Same form as the other builder, plus a "deviceid" text part sent as text/plain, placed
     * between the file and name parts.
     */
    private HttpEntity buildUploadPostRequest(String deviceId, Path zipConfigs, String fileName) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Add file contents. The file is already compressed format.
        builder.addBinaryBody(UPLOAD_FILE_KEY, zipConfigs.toFile(), ContentType.create("application/zip"), fileName);

        // Add device id as string param.
        builder.addTextBody(DEVICE_ID_KEY, deviceId, ContentType.TEXT_PLAIN);
        builder.addTextBody(UPLOAD_NAME_KEY, fileName);

        return builder.build();
    }

}
