/*
 * Checks the HTTP river's transfer state at both ends of the 2xx range and just outside it, such
 * as 199 and 302.
 */
package com.ge.dspmicro.httpriver.send.api;

import static org.junit.Assert.assertEquals;

import com.ge.dspmicro.river.api.TransferStatus.State;

import java.util.UUID;

import org.junit.Test;

public class TransferStatusTest {

	@Test
	public void onlyA2xxStatusIsSuccessful() {
		int[] successful = { 200, 204, 299 };
		int[] failed = { 199, 302, 400, 500 };
		for (int code : successful) {
			// The code is the assert message, so a failure names it.
			assertEquals("" + code, State.SUCCESSFUL, new TransferStatus(UUID.randomUUID(), "r", code, "").getState());
		}
		for (int code : failed) {
			assertEquals("" + code, State.FAILED, new TransferStatus(UUID.randomUUID(), "r", code, "").getState());
		}
	}
}
