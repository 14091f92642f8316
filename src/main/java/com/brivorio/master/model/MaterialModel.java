package com.brivorio.master.model;

import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  One material: a colour or an image, its lighting and blending, and its
 *  alternates, which a swap sequence can show instead of it.  A material is
 *  held either by the MaterialsModel or, as an alternate, by its parent
 *  material.  In library mode it is written without what belongs to the
 *  project (ID, image, swap), as a .mat_xml/.mats_xml library file holds it.
 */
public final class MaterialModel implements XMLParent, XMLSerializable {
	public static final String LIGHT_NONE = "none";
	public static final String LIGHT_PHONG = "phong";
	
	// Composite modes in the order of MaterialRuntime.composite: replace,
	// multiply, add.
	private static final String COMPOSITES = "=*+";
	
	MaterialsModel materials;
	MaterialModel parentMaterial;
	
	String id;
	String desc;
	String color = "FFFFFF";
	String image;
	String light = LIGHT_PHONG;
	float ambient = 1;
	float diffuse = 1;
	float specular;
	float glossiness;
	float chrome;
	float alphaValue = 1;
	boolean backface;
	boolean wrapU = true;
	boolean wrapV = true;
	String composite = "=";
	
	Vector alternates = new Vector();
	SwapMaterialModel swap;
	CurveModel curve;
	boolean libraryMode;
	
	MaterialRuntime runtime;
	boolean runtimeValid;
	
	
	/**
	 *  A new material of the list, with the properties of the prototype if
	 *  there is one.  It is not added to the list.  A null ID is generated.
	 */
	public MaterialModel(MaterialsModel materials, String id, MaterialModel prototype) {
		this.materials = materials;
		this.id = id == null ? Validation.generateUniqueID() : id;
		this.desc = this.id;
		if (prototype != null) {
			desc = prototype.desc;
			color = prototype.color;
			image = prototype.image;
			light = prototype.light;
			ambient = prototype.ambient;
			diffuse = prototype.diffuse;
			specular = prototype.specular;
			glossiness = prototype.glossiness;
			chrome = prototype.chrome;
			alphaValue = prototype.alphaValue;
			backface = prototype.backface;
			wrapU = prototype.wrapU;
			wrapV = prototype.wrapV;
			composite = prototype.composite;
			if (prototype.curve != null) {
				curve = new CurveSmoothModel(prototype.curve);
				curve.setParent(this);
			}
		}
	}
	
	public MaterialModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		if (parent instanceof MaterialsModel) {
			materials = (MaterialsModel)parent;
		}
		else if (parent instanceof MaterialModel) {
			parentMaterial = (MaterialModel)parent;
		}
		init(xstream, attrs);
	}
	
	/**
	 *  Sets the material from the attributes of a material element and reads
	 *  its children.  An ID or description that the element lacks is kept,
	 *  so a library material is read into an existing one.
	 */
	public void init(XMLInputStream xstream, XMLAttributes attrs) {
		id = attrs.get("id", id);
		if (id == null) {
			id = Validation.generateUniqueID();
		}
		desc = attrs.get("desc", desc);
		color = attrs.get("color", "FFFFFF");
		image = attrs.get("image");
		light = attrs.get("light", LIGHT_PHONG);
		ambient = attrs.get("ambient", 1f);
		diffuse = attrs.get("diffuse", 1f);
		specular = attrs.get("specular", 0f);
		glossiness = attrs.get("glossiness", 0f);
		chrome = attrs.get("chrome", 0f);
		alphaValue = attrs.get("alpha", 1f);
		backface = attrs.get("backface", false);
		wrapU = attrs.get("wrap-u", true);
		wrapV = attrs.get("wrap-v", true);
		composite = attrs.get("composite", "=");
		swap = null;
		curve = null;
		runtimeValid = false;
		
		xstream.register(this, MaterialModel.getFactory());
		xstream.register(this, SwapMaterialModel.getFactory());
		xstream.register(this, CurveSmoothModel.getFactory());
	}
	
	
	/**
	 *  Marks the runtime for rebuilding, and the parent material's too, whose
	 *  runtime holds this one as an alternate.
	 */
	public void setDirty() {
		runtimeValid = false;
		if (parentMaterial != null) {
			parentMaterial.setDirty();
		}
		else if (materials != null) {
			materials.setDirty();
		}
	}
	
	public MaterialsModel getMaterialsParent() {
		return parentMaterial != null ? parentMaterial.getMaterialsParent() : materials;
	}
	public MaterialModel getParentMaterial() { return parentMaterial; }
	public boolean isAlternate() { return parentMaterial != null; }
	
	public Vector getAlternateMaterials() { return alternates; }
	public MaterialModel getAlternateMaterial(String altID) {
		for (Enumeration i = alternates.elements(); i.hasMoreElements(); ) {
			MaterialModel m = (MaterialModel)i.nextElement();
			if (m.id.equals(altID)) {
				return m;
			}
		}
		return null;
	}
	public void addAlternateMaterial(MaterialModel alt) {
		alt.parentMaterial = this;
		alt.materials = null;
		alternates.addElement(alt);
		setDirty();
	}
	
	public SwapMaterialModel getSwapMaterial() { return swap; }
	
	/**
	 *  The alpha a filter material starts with for this material.
	 */
	public AlphaModel getAlpha() {
		return new AlphaModel(alphaValue);
	}
	public CurveModel getCurve() { return curve; }
	
	public void setLibraryMode(boolean libraryMode) {
		this.libraryMode = libraryMode;
	}
	private boolean isLibraryMode() {
		return libraryMode || (parentMaterial != null && parentMaterial.isLibraryMode());
	}
	
	
	public String getID() { return id; }
	public void setID(String id) {
		this.id = id;
		setDirty();
		if (parentMaterial == null && materials != null) {
			materials.setListDirty();
		}
	}
	public String getDesc() { return desc; }
	public void setDesc(String desc) {
		this.desc = desc;
		setDirty();
	}
	
	/** The colour as hex "RRGGBB". */
	public String getColor() { return color; }
	public void setColor(String color) {
		this.color = color;
		setDirty();
	}
	/** The colour with the alpha value in the top byte, as the colour chooser takes it. */
	public int getColor32() {
		return (Math.round(alphaValue * 255) << 24) | Integer.parseInt(color, 16);
	}
	/**
	 *  A colour chosen from the palette replaces the image, and sets the
	 *  alpha value too.
	 */
	public void setColor32(int argb) {
		color = Integer.toHexString(0x1000000 | (argb & 0xFFFFFF)).substring(1).toUpperCase();
		alphaValue = (argb >>> 24) / 255f;
		image = null;
		setDirty();
	}
	
	/** The image's name in the data source, or null for a coloured material. */
	public String getImage() { return image; }
	public void setImage(String image) {
		this.image = image;
		setDirty();
	}
	
	public String getLight() { return light; }
	public void setLight(String light) {
		this.light = light;
		setDirty();
	}
	public float getAmbient() { return ambient; }
	public void setAmbient(float ambient) {
		this.ambient = ambient;
		setDirty();
	}
	public float getDiffuse() { return diffuse; }
	public void setDiffuse(float diffuse) {
		this.diffuse = diffuse;
		setDirty();
	}
	public float getSpecular() { return specular; }
	public void setSpecular(float specular) {
		this.specular = specular;
		setDirty();
	}
	public float getGlossiness() { return glossiness; }
	public void setGlossiness(float glossiness) {
		this.glossiness = glossiness;
		setDirty();
	}
	public float getChrome() { return chrome; }
	public void setChrome(float chrome) {
		this.chrome = chrome;
		setDirty();
	}
	public float getAlphaValue() { return alphaValue; }
	public void setAlphaValue(float alphaValue) {
		this.alphaValue = alphaValue;
		setDirty();
	}
	public boolean getBackface() { return backface; }
	public void setBackface(boolean backface) {
		this.backface = backface;
		setDirty();
	}
	public boolean getWrapU() { return wrapU; }
	public void setWrapU(boolean wrapU) {
		this.wrapU = wrapU;
		setDirty();
	}
	public boolean getWrapV() { return wrapV; }
	public void setWrapV(boolean wrapV) {
		this.wrapV = wrapV;
		setDirty();
	}
	/** "=" replaces what is behind, "*" multiplies it, "+" adds to it. */
	public String getComposite() { return composite; }
	public void setComposite(String composite) {
		this.composite = composite;
		setDirty();
	}
	
	
	/**
	 *  The runtime is made once and set again in place when the material has
	 *  changed, so the scene keeps its reference.  An alternate the runtime
	 *  shows stays shown; a new runtime shows the swap stored with the
	 *  material, if any.
	 */
	public MaterialRuntime getRuntime() {
		if (runtime == null) {
			runtime = new MaterialRuntime();
		}
		if (!runtimeValid) {
			runtimeValid = true;
			
			Vector alts = null;
			if (alternates.size() > 0) {
				alts = new Vector(alternates.size());
				for (Enumeration i = alternates.elements(); i.hasMoreElements(); ) {
					alts.addElement(((MaterialModel)i.nextElement()).getRuntime());
				}
			}
			String selected = swap == null ? null : swap.getSwap();
			MaterialRuntime current = runtime.getCurrentMaterial();
			if (current != runtime) {
				selected = current.id;
			}
			
			runtime.init(id, LIGHT_NONE.equals(light) ? 0 : 1, image, glossiness, backface,
				0, 0, alts, curve == null ? null : curve.getColorTable(), 0f, selected);
			runtime.initWrap(wrapU, wrapV);
			runtime.alpha = alphaValue;
			runtime.ambient = ambient;
			runtime.diffuse = diffuse;
			runtime.specular = specular;
			runtime.glossiness = glossiness;
			runtime.chrome = chrome;
			runtime.color = Integer.parseInt(color, 16);
			runtime.composite = Math.max(0, COMPOSITES.indexOf(composite));
		}
		return runtime;
	}
	
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		boolean library = isLibraryMode();
		boolean comparing = xstream.isForComparisonOnly();
		xstream.openElement("material", new Object[] {
			"id", library || comparing ? null : id,
			"desc", comparing ? null : desc,
			"color", color,
			"image", library ? null : image,
			"light", light,
			"ambient", new Float(ambient),
			"diffuse", new Float(diffuse),
			"specular", new Float(specular),
			"glossiness", new Float(glossiness),
			"chrome", new Float(chrome),
			"alpha", new Float(alphaValue),
			"backface", new Boolean(backface),
			"wrap-u", new Boolean(wrapU),
			"wrap-v", new Boolean(wrapV),
			"composite", composite
		});
		xstream.serialize(alternates);
		if (!library) {
			xstream.serialize(swap);
		}
		xstream.serialize(curve);
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		if (obj instanceof MaterialModel) {
			alternates.addElement(obj);
		}
		else if (obj instanceof SwapMaterialModel) {
			swap = (SwapMaterialModel)obj;
		}
		else if (obj instanceof CurveModel) {
			curve = (CurveModel)obj;
		}
		else {
			Validation.unexpectedChild("material", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("material", MaterialModel.class);
	}
}
