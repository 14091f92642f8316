package com.brivorio.master.model;

import com.brivorio.serialize.XMLSerializable;

/**
 *  An XMLSerializable, other than ScriptsModel, that holds scripts; the
 *  scripts use the ScriptsModel it names.
 */
public interface ScriptModelContainer extends XMLSerializable {
	public ScriptsModel getScriptsModel();
}
