/*
 * Checks that MetaConfigurable.createConfigurable falls back to each attribute's deflt for a
 * missing key when its third argument is true, makes a missing required value throw
 * IllegalStateException when it is false, and converts present string values to the getter's type,
 * here the AuthMode enum.
 */
package com.ge.dspmicro.security.metatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;

import java.util.Hashtable;

import org.junit.Test;

public class MetaConfigurableTest {

	interface Config {
		@Meta.AD(id = "app.id", required = true, deflt = "")
		String appId();

		@Meta.AD(id = "auth.mode", required = false, deflt = "CLIENT_CREDENTIALS")
		AuthMode authMode();
	}

	@Test
	public void missingRequiredValueTakesItsDefaultOnlyWhenAsked() {
		Hashtable<String, Object> props = new Hashtable<>();
		Config config = MetaConfigurable.createConfigurable(Config.class, props, true);
		assertEquals("", config.appId());
		assertEquals(AuthMode.CLIENT_CREDENTIALS, config.authMode());

		try {
			// fail raises an AssertionError, which this catch does not take, so the test fails if
			// appId() returns instead of throwing.
			MetaConfigurable.createConfigurable(Config.class, props, false).appId();
			fail("required value without default");
		} catch (IllegalStateException expected) {
		}

		props.put("app.id", "app1");
		props.put("auth.mode", AuthMode.JWT.toString());
		config = MetaConfigurable.createConfigurable(Config.class, props, true);
		assertEquals("app1", config.appId());
		assertEquals(AuthMode.JWT, config.authMode());
	}
}
