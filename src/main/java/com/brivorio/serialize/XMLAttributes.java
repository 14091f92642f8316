package com.brivorio.serialize;

import org.xml.sax.Attributes;

/** The attributes of an element read by XMLInputStream, with typed
  * getters that fall back to a default when the attribute is absent.
  * Attributes are found by local name; namespaces are not used. */

public class XMLAttributes
{
	private Attributes attrs;
	private String     namespace;
	private String     element;

	public XMLAttributes(Attributes attrs, String namespace, String element)
		{
		this.attrs = attrs;
		// XML gives "" for an element without a namespace, SXML gives null.
		this.namespace = (namespace == null || namespace.length() == 0) ? null : namespace;
		this.element = element;
		}

	/** Return the namespace URI of the element, or null. */
	public String getNamespace()
		{
		return namespace;
		}

	/** Return the local name of the element. */
	public String getElement()
		{
		return element;
		}

	/** Return the value of the attribute, or null if it is absent. */
	public String get(String name)
		{
		for (int i = 0 ; i < attrs.getLength() ; i++)
			{
			String n = attrs.getLocalName(i);

			if (n == null || n.length() == 0)
				{
				n = attrs.getQName(i);
				}

			if (name.equals(n))
				{
				return attrs.getValue(i);
				}
			}

		return null;
		}

	public String get(String name, String def)
		{
		String value = get(name);
		return value == null ? def : value;
		}

	/** Booleans are written "true" or "false". */
	public boolean get(String name, boolean def)
		{
		String value = get(name);
		return value == null ? def : "true".equalsIgnoreCase(value.trim());
		}

	/** Floats are written by Float.toString. */
	public float get(String name, float def)
		{
		String value = get(name);
		return value == null ? def : Float.parseFloat(value);
		}

	public int get(String name, int def)
		{
		String value = get(name);
		return value == null ? def : Integer.parseInt(value.trim());
		}
}
