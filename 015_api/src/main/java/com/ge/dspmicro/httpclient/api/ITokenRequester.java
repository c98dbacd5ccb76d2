package com.ge.dspmicro.httpclient.api;

import java.util.List;

import org.apache.http.HttpException;

/**
 * Requests OAuth access tokens for the device.
 */
public interface ITokenRequester {

	/**
	 * @param scopes the scopes the token must carry
	 * @return the token response
	 * @throws HttpException if no token is issued ({@link HttpWithStatusCodeException} for an error
	 *             status)
	 */
	public OAuthSuccessResponse requestAccessToken(List<String> scopes) throws HttpException;
}
