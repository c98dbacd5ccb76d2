package com.ge.dspmicro.device.api.clientidentity;

/**
 * How the device authenticates at the OAuth token endpoint.
 */
public enum AuthMode {
	/** Client id and client secret */
	CLIENT_CREDENTIALS,
	/** JWT bearer assertion signed with the device key */
	JWT
}
