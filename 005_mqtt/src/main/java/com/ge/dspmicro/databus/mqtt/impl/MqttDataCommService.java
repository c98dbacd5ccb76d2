/*
 * Exposes the MQTT data comm handler as an OSGi component under both data comm interfaces, needing
 * no configuration. The databus reference fills the inherited databus field, then activation
 * registers this object as that databus's data handler so arriving data messages reach it, and
 * deactivation detaches it.
 */
package com.ge.dspmicro.databus.mqtt.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.databus.api.data.IDataComm;
import com.ge.dspmicro.databus.api.data.internal.IDataCommInternal;
import com.ge.dspmicro.databus.mqtt.api.IMqttDatabus;

import org.osgi.service.component.ComponentContext;

@Component(
		name = MqttDataCommService.SERVICE_PID,
		provide = { IDataComm.class, IDataCommInternal.class } ,
		configurationPolicy = ConfigurationPolicy.ignore
)
public class MqttDataCommService extends MqttDataCommImpl implements IDataComm, IDataCommInternal {
	
	public static final String SERVICE_PID = "com.ge.dspmicro.databus.mqtt.datacomm";
	
	@Activate
	public void activate(ComponentContext ctx) {
		// Depends on setDatabus having bound first, since the default constructor leaves databus
		// null.
		databus.setDataCommHandler(this);
	}
	
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		destroy();		
	}
	
	@Reference
	public void setDatabus(IMqttDatabus databus) {
		this.databus = (MqttDatabusImpl) databus;
	}
	
	public void unsetDatabus(IMqttDatabus databus) {
		this.databus = null;
	}
}
