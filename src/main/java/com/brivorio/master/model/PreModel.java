package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

/**
 *  A precondition of a script: the scene variable must hold the value.
 *  A sequence publishes its current waypoint ID under its own ID, so a
 *  variable naming a sequence asks for that sequence to be at a waypoint.
 */
public final class PreModel implements XMLSerializable {
	ScriptModel parent;
	String variable, value;
	
	
	public PreModel(ScriptModel parent, String variable, String value) {
		this.parent = parent;
		this.variable = variable;
		this.value = value;
	}
	
	public PreModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (ScriptModel)parent;
		variable = Validation.attrRequired("pre variable", attrs.get("variable"));
		value = attrs.get("value", "");
	}
	
	
	public String getVariable() { return variable; }
	public String getValue() { return value; }
	
	public void setVariable(String variable) {
		this.variable = variable;
		setDirty();
	}
	
	public void setValue(String value) {
		this.value = value;
		setDirty();
	}
	
	/**
	 *  Tests the variable in the scene runtime, as the script runtime does.
	 */
	public boolean test(MasterModel master) {
		return value.equals(master.getSceneRuntime().getVariable(variable));
	}
	
	/**
	 *  Puts the scene in the state that fulfils the precondition: the
	 *  sequence moves to the waypoint, or the variable is set.
	 */
	public void prime(MasterModel master) {
		SequenceModel seq = master.getSequences().getSequence(variable);
		if (seq != null) {
			seq.setCurrentWaypoint(value);
		}
		else {
			master.getSceneRuntime().setVariable(variable, value);
		}
	}
	
	/**
	 *  Appends "sequence: waypoint" with their descriptions, or "variable =
	 *  value".
	 */
	public void describe(StringBuffer sb, MasterModel master) {
		SequenceModel seq = master.getSequences().getSequence(variable);
		if (seq == null) {
			sb.append(variable).append(" = ").append(value);
			return;
		}
		WaypointModel wp = seq.getWaypoint(value);
		sb.append(seq.getDesc()).append(": ");
		sb.append(wp != null && wp.getDesc() != null ? wp.getDesc() : value);
	}
	
	public void setDirty() {
		parent.setDirty();
	}
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("pre", new Object[] {
			"variable", variable,
			"value", value
		});
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("pre", PreModel.class);
	}
}
