package com.ge.dspmicro.httpclient.api;

/**
 * Successful OAuth token response; the property names are those of the JSON response.
 */
public class OAuthSuccessResponse {

	/**
	 * Renaming the field or its accessors breaks the mapping from the JSON access_token.
	 */
	private String access_token;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
}
