package com.ge.dspmicro.validateroute.api;

import aQute.bnd.annotation.metatype.Meta;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one parameter of a route ping.
 */
public class ParameterDescription {

	private final String name;
	private final String caption;
	private final String description;
	private final boolean required;
	private final Meta.Type type;
	/**
	 * Never null: the setter turns null into an empty list, and an empty list means any value is
	 * allowed.
	 */
	private List<Object> possibleValues = new ArrayList<>();

	/**
	 * @param name the key of the parameter in the ping parameters
	 * @param caption short label
	 * @param description longer text
	 * @param required whether a ping must carry the parameter
	 * @param type the value type
	 */
	public ParameterDescription(String name, String caption, String description, boolean required, Meta.Type type) {
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.required = required;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getDescription() {
		return description;
	}

	public boolean isRequired() {
		return required;
	}

	public Meta.Type getType() {
		return type;
	}

	/**
	 * This is the live list, so changes made by the caller change this description.
	 */
	public List<Object> getPossibleValues() {
		return possibleValues;
	}

	/**
	 * @param possibleValues the values the parameter may take; null means no restriction
	 */
	public void setPossibleValues(List<Object> possibleValues) {
		// A given list is kept as passed, not copied.
		this.possibleValues = (possibleValues == null) ? new ArrayList<Object>() : possibleValues;
	}
}
