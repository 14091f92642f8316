package com.brivorio.master.model;

import com.brivorio.master.runtime.CurrentStateChangeListener;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.RDFElement;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;
import com.brivorio.ui.progress.ProgressMeter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  The root of a project: its objects, materials, images, sequences, scripts,
 *  views, bookmarks and metadata, the data source that holds its files, and
 *  the scene runtime built from them.  The project is stored as the
 *  "master.xml" entry of its data source, with the root element "master".
 */
public final class MasterModel implements XMLParent, XMLSerializable {
	/** The namespace of the project XML. */
	public static final String NAMESPACE = "http://brivorio.com/master/1.0/";
	/** The data source entry that holds the project XML. */
	public static final String MASTER_XML = "master.xml";

	/** Largest extent of the scene after autoScale. */
	static final float AUTO_SCALE_SIZE = 1000f;

	MasterDataSource dataSource;
	String fileName;
	boolean dirty;

	ObjectsModel objects;
	MaterialsModel materials;
	ImagesModel images;
	SequencesModel sequences;
	ScriptsModel scripts;
	ViewsModel views;
	BookmarksModel bookmarks;
	MetadataModel metadata;

	/** One runtime per project; the parts update it in getSceneRuntime. */
	private SceneRuntime sceneRuntime = new SceneRuntime();

	private static String lastError;

	/**
	 *  A new, empty project whose files are in the data source.
	 */
	public MasterModel(MasterDataSource dataSource) {
		this.dataSource = (dataSource != null) ? dataSource : new MasterDataSource();
		materials = new MaterialsModel(this);
		images = new ImagesModel(this);
		objects = new ObjectsModel(this);
		sequences = new SequencesModel(this);
		views = new ViewsModel(this);
		scripts = new ScriptsModel(this);
		bookmarks = new BookmarksModel(this);
		metadata = new MetadataModel(this);
	}

	/**
	 *  Read from the "master" element.  The parts the file holds replace the
	 *  empty ones in newChild; the data source is known before they are read.
	 */
	public MasterModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this((parent instanceof Loader) ? ((Loader)parent).dataSource : null);
		if (parent instanceof Loader) {
			fileName = ((Loader)parent).fileName;
		}

		xstream.register(this, MaterialsModel.getFactory());
		xstream.register(this, ImagesModel.getFactory());
		xstream.register(this, ObjectsModel.getFactory());
		xstream.register(this, SequencesModel.getFactory());
		xstream.register(this, ViewsModel.getFactory());
		xstream.register(this, ScriptsModel.getFactory());
		xstream.register(this, BookmarksModel.getFactory());
		xstream.register(this, MetadataModel.getFactory());
	}

	/**
	 *  The parent of the root element while a project is read: it hands the
	 *  data source and file name to the MasterModel made for it.
	 */
	static final class Loader implements XMLParent {
		MasterDataSource dataSource;
		String fileName;

		Loader(MasterDataSource dataSource, String fileName) {
			this.dataSource = dataSource;
			this.fileName = fileName;
		}

		public void newChild(Object child) {
		}
	}

	public static MasterModel openFromStream(MasterDataSource dataSource, InputStream stream, String filename) {
		return openFromStream(dataSource, stream, filename, null, -1);
	}

	/**
	 *  Reads a project.  With a null stream the file is read from disk; a
	 *  file's folder becomes the data source's base folder unless the file
	 *  is a ZIP (.xmm), whose master.xml is the stream: a null stream means
	 *  the archive holds none.  A lodStrategy of 0 or more is set on the objects.
	 *  Returns null on any failure, and getLastError() tells why.
	 */
	public static MasterModel openFromStream(MasterDataSource dataSource, InputStream stream, String filename,
			ProgressMeter meter, int lodStrategy) {
		InputStream opened = null;
		try {
			if (dataSource == null) {
				dataSource = new MasterDataSource();
			}
			if (stream == null) {
				if (filename == null) {
					lastError = "No project file given";
					return null;
				}
				if (filename.toUpperCase().endsWith(".XMM")) {
					lastError = describe(filename, null) + "not a project archive, it holds no master.xml";
					return null;
				}
				stream = opened = new BufferedInputStream(new FileInputStream(filename), 65536);
			}
			if (filename != null && !filename.toUpperCase().endsWith(".XMM") && new File(filename).isFile()) {
				File dir = new File(filename).getAbsoluteFile().getParentFile();
				// The data source reads from one folder: the files of another folder opened into
				// it before are kept in memory.
				if (dataSource.getBaseURL() != null && !dataSource.getBaseURL().equals(dir.toURI().toURL())) {
					dataSource.setLoadData(true);
					for (Enumeration e = dataSource.listFiles(); e.hasMoreElements(); ) {
						dataSource.getBytes(e.nextElement().toString());
					}
				}
				dataSource.setBaseDir(dir.getPath());
			}
			MasterModel project = openFromStream(dataSource, new XMLInputStream(stream), filename);
			if (project != null && lodStrategy >= 0) {
				project.objects.setCurrentLODStrategy(lodStrategy, false);
			}
			if (meter != null) {
				meter.completed(1);
			}
			return project;
		}
		catch (Throwable t) {
			lastError = describe(filename, t);
			return null;
		}
		finally {
			if (opened != null) {
				try {
					opened.close();
				}
				catch (IOException ex) {
				}
			}
		}
	}

	public static MasterModel openFromStream(MasterDataSource dataSource, XMLInputStream xstream, String filename) {
		lastError = null;
		try {
			xstream.register(new Loader(dataSource, filename), getFactory());
			MasterModel project = (MasterModel)xstream.read();
			if (project == null) {
				lastError = describe(filename, null) + "not a project, its root element is not <master>";
				return null;
			}
			// Reading sets the flag through the parts; the project is as it was saved.
			project.dirty = false;
			return project;
		}
		catch (Throwable t) {
			lastError = describe(filename, t);
			return null;
		}
	}

	private static String describe(String filename, Throwable t) {
		String s = (filename == null || filename.length() == 0) ? "" : filename + ": ";
		if (t != null) {
			s += (t.getMessage() != null) ? t.getMessage() : t.toString();
		}
		return s;
	}

	/** Why the last openFromStream returned null; null after a success. */
	public static String getLastError() {
		return lastError;
	}


	public MasterDataSource getDataSource() { return dataSource; }
	public ObjectsModel getObjects() { return objects; }
	public MaterialsModel getMaterials() { return materials; }
	public ImagesModel getImages() { return images; }
	public SequencesModel getSequences() { return sequences; }
	public ScriptsModel getScripts() { return scripts; }
	public ViewsModel getViews() { return views; }
	public BookmarksModel getBookmarks() { return bookmarks; }
	public MetadataModel getMetadata() { return metadata; }

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 *  The file name without folder and extension; for a master.xml, the name
	 *  of its folder.
	 */
	public String getFileBaseName() {
		if (fileName == null || fileName.length() == 0) {
			return "untitled";
		}
		File file = new File(fileName).getAbsoluteFile();
		String name = file.getName();
		if (name.equalsIgnoreCase(MASTER_XML) && file.getParentFile() != null
				&& file.getParentFile().getName().length() > 0) {
			return file.getParentFile().getName();
		}
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/**
	 *  The title of the project: its metadata's dc:title, or else the file
	 *  base name.
	 */
	public String getName() {
		RDFElement desc = metadata.getDescription();
		if (desc != null) {
			for (Enumeration e = desc.elements(); e.hasMoreElements(); ) {
				RDFElement el = (RDFElement)e.nextElement();
				if ("title".equals(el.getElement()) && MetadataModel.DC.equals(el.getNamespace())
						&& el.getCData() != null) {
					return el.getCData();
				}
			}
		}
		return getFileBaseName();
	}


	/**
	 *  Brings the scene runtime up to date with the parts that changed, and
	 *  returns it.  The runtime objects are kept, so references to them stay
	 *  valid.
	 */
	public SceneRuntime getSceneRuntime() {
		synchronized (sceneRuntime) {
			objects.updateSceneRuntime(sceneRuntime);
			scripts.updateSceneRuntime(sceneRuntime);
		}
		return sceneRuntime;
	}

	/**
	 *  The scene runtime as it is, without updating it; also the lock held
	 *  while it is changed.
	 */
	public SceneRuntime getSceneRuntimeUnupdated() {
		return sceneRuntime;
	}

	public void addCurrentStateChangeListener(CurrentStateChangeListener listener) {
		sceneRuntime.addCurrentStateChangeListener(listener);
	}

	public void removeCurrentStateChangeListener(CurrentStateChangeListener listener) {
		sceneRuntime.removeCurrentStateChangeListener(listener);
	}

	/**
	 *  Tells the listeners of the scene runtime that the current state of
	 *  source changed.
	 */
	public void fireCurrentStateChanged(Object source) {
		sceneRuntime.currentStateChanged(source);
	}


	/**
	 *  Marks the project as changed since it was read or saved.  The parts
	 *  invalidate their own runtimes.
	 */
	public void setDirty() {
		dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void clearDirty() {
		dirty = false;
	}

	/** Scales the times of every Scaleable element of the vector. */
	public static void scale(Vector v, float f) {
		for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
			Object o = e.nextElement();
			if (o instanceof Scaleable) {
				((Scaleable)o).scale(f);
			}
		}
	}

	/** Removes the entries of the sequence from all scripts and bookmarks. */
	public void removeSequenceFromScripts(String id) {
		scripts.removeSequence(id);
		bookmarks.removeSequence(id);
	}


	/**
	 *  Makes a swap sequence for each alternate of the material (of its
	 *  parent, for an alternate).
	 */
	public void generateSwaps(MaterialModel mat) {
		if (mat.isAlternate()) {
			mat = mat.getParentMaterial();
		}
		for (Enumeration e = mat.getAlternateMaterials().elements(); e.hasMoreElements(); ) {
			sequences.addMaterialSwap(mat, (MaterialModel)e.nextElement());
		}
	}

	/**
	 *  Adds a copy of the material as a new alternate of it (of its parent,
	 *  for an alternate).
	 */
	public void generateAlternate(MaterialModel mat) {
		MaterialModel base = mat.isAlternate() ? mat.getParentMaterial() : mat;
		base.addAlternateMaterial(new MaterialModel(materials, null, mat));
		objects.setMaterialsDirty();
	}

	/**
	 *  Adds a directional light, and an ambient light if there is none.
	 */
	public void insertLight() {
		if (objects.getAmbientLight().isEmpty()) {
			objects.newChild(new AmbientLightModel(objects));
		}
		objects.newChild(new DirectionalLightModel(objects));
		objects.setDirty();
	}

	/**
	 *  Scales the geometry so that the largest extent of the scene is
	 *  AUTO_SCALE_SIZE.
	 */
	public void autoScale() {
		scaleGeometry(getAutoScale());
		// The runtime is built again at once, so the views showing it take the new sizes.
		getSceneRuntime();
	}

	/**
	 *  As autoScale, for publishing as U3D; returns the factor the geometry
	 *  was scaled by.
	 */
	public float autoScaleForU3D() {
		float f = getAutoScale();
		scaleGeometry(f);
		return f;
	}

	private float getAutoScale() {
		float[] minmax = getSceneRuntime().getCurrentMinMax();
		float size = Math.max(minmax[3] - minmax[0], Math.max(minmax[4] - minmax[1], minmax[5] - minmax[2]));
		if (!(size > 0) || Float.isInfinite(size)) {
			return 1;
		}
		return AUTO_SCALE_SIZE / size;
	}

	/**
	 *  Multiplies every length of the project by f: the geometry, the
	 *  waypoints and the views (each view once, also those of scripts and
	 *  bookmarks).
	 */
	private void scaleGeometry(float f) {
		if (f == 1) {
			return;
		}
		objects.scaleGeometry(f);
		for (Enumeration e = sequences.getSequence().elements(); e.hasMoreElements(); ) {
			((SequenceModel)e.nextElement()).scaleGeometry(f);
		}
		Vector scaled = new Vector();
		for (Enumeration e = views.getView().elements(); e.hasMoreElements(); ) {
			((ViewModel)e.nextElement()).scaleGeometry(f, scaled);
		}
		Vector scr = new Vector(scripts.getScript());
		for (Enumeration e = bookmarks.getBookmark().elements(); e.hasMoreElements(); ) {
			BookmarkModel b = (BookmarkModel)e.nextElement();
			if (b.getView() != null) {
				b.getView().scaleGeometry(f, scaled);
			}
			if (b.getState() != null) {
				scr.addElement(b.getState());
			}
		}
		for (Enumeration e = scr.elements(); e.hasMoreElements(); ) {
			for (Enumeration a = ((ScriptModel)e.nextElement()).getAt().elements(); a.hasMoreElements(); ) {
				ViewModel v = ((AtModel)a.nextElement()).getView();
				if (v != null) {
					v.scaleGeometry(f, scaled);
				}
			}
		}
		setDirty();
	}


	/**
	 *  Adds the parts of another project that this one lacks; where both
	 *  have a part with the same ID, this project's is kept.  The files of the
	 *  other data source that this one lacks are copied.
	 */
	public void merge(MasterModel other) {
		if (other == null || other == this) {
			return;
		}
		MasterDataSource ods = other.getDataSource();
		if (ods != dataSource) {
			for (Enumeration e = ods.listFiles(); e.hasMoreElements(); ) {
				String name = e.nextElement().toString();
				if (!name.equalsIgnoreCase(MASTER_XML) && dataSource.getBytes(name) == null) {
					dataSource.putBytes(name, ods.getBytes(name));
				}
			}
		}
		materials.merge(other.materials);
		images.merge(other.images);
		objects.merge(other.objects);

		// The merged sequences and scripts find this project through their lists.
		other.sequences.master = this;
		sequences.merge(other.sequences);
		views.merge(other.views);
		other.scripts.master = this;
		scripts.merge(other.scripts);
		for (Enumeration e = scripts.getScript().elements(); e.hasMoreElements(); ) {
			ScriptModel s = (ScriptModel)e.nextElement();
			if (s.getParent() != scripts) {
				s.setParent(scripts);
			}
		}
		scripts.setDirty();
		bookmarks.merge(other.bookmarks);
		metadata.merge(other.metadata);
		setDirty();
	}


	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("master", new Object[] {
			"xmlns", NAMESPACE
		});
		xstream.serialize(materials);
		xstream.serialize(images);
		xstream.serialize(objects);
		xstream.serialize(sequences);
		xstream.serialize(views);
		xstream.serialize(scripts);
		xstream.serialize(bookmarks);
		xstream.serialize(metadata);
		xstream.closeElement();
	}

	/**
	 *  Writes the project as the "master.xml" entry of the data source; parts
	 *  may store side entries there too.
	 */
	public void serialize(MasterDataSource ds) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XMLOutputStream xstream = new XMLOutputStream(bytes);
		xstream.setContext(ds);
		serialize(xstream);
		xstream.close();
		ds.putBytes(MASTER_XML, bytes.toByteArray());
	}

	public void newChild(Object child) {
		if (child instanceof ObjectsModel) {
			objects = (ObjectsModel)child;
		}
		else if (child instanceof MaterialsModel) {
			materials = (MaterialsModel)child;
		}
		else if (child instanceof ImagesModel) {
			images = (ImagesModel)child;
		}
		else if (child instanceof SequencesModel) {
			sequences = (SequencesModel)child;
		}
		else if (child instanceof ScriptsModel) {
			scripts = (ScriptsModel)child;
		}
		else if (child instanceof ViewsModel) {
			views = (ViewsModel)child;
		}
		else if (child instanceof BookmarksModel) {
			bookmarks = (BookmarksModel)child;
		}
		else if (child instanceof MetadataModel) {
			metadata = (MetadataModel)child;
		}
		else {
			Validation.unexpectedChild("master", child);
		}
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("master", MasterModel.class);
	}


	/**
	 *  Writes the objects (all, or obj and its children) as VRML97, whose
	 *  axes are the project's with z turned round: one Transform per object,
	 *  one Shape per material group.  The images of the
	 *  materials are copied from the data source into imageDir, which is
	 *  named in the texture URLs relative to the VRML file beside it.
	 */
	public void writeVRML(PrintWriter out, ObjectModel obj, String imageDir) throws IOException {
		getSceneRuntime();
		Vector roots = new Vector();
		if (obj != null) {
			roots.addElement(obj);
		}
		else {
			roots = objects.getObject();
		}
		out.println("#VRML V2.0 utf8");
		Hashtable written = new Hashtable();
		for (Enumeration e = roots.elements(); e.hasMoreElements(); ) {
			writeVRML(out, (ObjectModel)e.nextElement(), new File(imageDir), written, "");
		}
		out.flush();
	}

	private void writeVRML(PrintWriter out, ObjectModel obj, File imageDir, Hashtable written, String indent)
			throws IOException {
		String name = vrmlName(obj.getID());
		ObjectRuntime rt = objects.getRuntime(obj);
		float[] m = (rt != null) ? rt.getCurrentLocal4x3() : null;
		out.println(indent + "DEF " + name + " Transform {");
		if (m != null) {
			float s = (float)Math.sqrt(m[0] * m[0] + m[4] * m[4] + m[8] * m[8]);
			out.println(indent + "  translation " + m[3] + " " + m[7] + " " + -m[11]);
			if (s > 0) {
				float[] r = toAxisAngle(m, s);
				out.println(indent + "  rotation " + -r[0] + " " + -r[1] + " " + r[2] + " " + r[3]);
				if (Math.abs(s - 1) > 1e-6f) {
					out.println(indent + "  scale " + s + " " + s + " " + s);
				}
			}
		}
		out.println(indent + "  children [");
		MeshModel mesh = obj.getCurrentMesh();
		if (mesh != null && mesh.getVerts() != null && mesh.getFaces() != null) {
			writeVRMLMesh(out, mesh, name, imageDir, written, indent + "    ");
		}
		for (Enumeration e = obj.getObject().elements(); e.hasMoreElements(); ) {
			writeVRML(out, (ObjectModel)e.nextElement(), imageDir, written, indent + "    ");
		}
		out.println(indent + "  ]");
		out.println(indent + "}");
	}

	private void writeVRMLMesh(PrintWriter out, MeshModel mesh, String name, File imageDir, Hashtable written,
			String indent) throws IOException {
		float[] xyz = mesh.getVerts().getVertexTable();
		float[] uv = (mesh.getMaps() != null) ? mesh.getMaps().getMapTable() : null;
		int[] faces = mesh.getFaces().getFaceTable();
		int stride = mesh.getFaces().getFaceTableStride();
		boolean textured = uv != null && uv.length > 0 && stride >= 6;
		int face = 0;
		boolean first = true;
		for (Enumeration e = mesh.getFaces().getGroup().elements(); e.hasMoreElements(); ) {
			GroupModel group = (GroupModel)e.nextElement();
			int end = Math.min(face + group.getCount(), faces.length / stride);
			MaterialModel mat = materials.getMaterial(group.getMaterial());
			out.println(indent + "Shape {");
			writeVRMLAppearance(out, mat, imageDir, written, indent + "  ");
			out.println(indent + "  geometry IndexedFaceSet {");
			if (mat != null && mat.getBackface()) {
				out.println(indent + "    solid FALSE");
			}
			if (first) {
				out.print(indent + "    coord DEF " + name + "_coord Coordinate { point [");
				for (int i = 0; i + 2 < xyz.length; i += 3) {
					out.print((i == 0 ? " " : ", ") + xyz[i] + " " + xyz[i + 1] + " " + -xyz[i + 2]);
				}
				out.println(" ] }");
				if (textured) {
					out.print(indent + "    texCoord DEF " + name + "_uv TextureCoordinate { point [");
					for (int i = 0; i + 1 < uv.length; i += 2) {
						out.print((i == 0 ? " " : ", ") + uv[i] + " " + uv[i + 1]);
					}
					out.println(" ] }");
				}
			}
			else {
				out.println(indent + "    coord USE " + name + "_coord");
				if (textured) {
					out.println(indent + "    texCoord USE " + name + "_uv");
				}
			}
			out.print(indent + "    coordIndex [");
			for (int f = face; f < end; f++) {
				out.print(" " + faces[f * stride] + " " + faces[f * stride + 2] + " " + faces[f * stride + 1] + " -1");
			}
			out.println(" ]");
			if (textured) {
				out.print(indent + "    texCoordIndex [");
				for (int f = face; f < end; f++) {
					out.print(" " + faces[f * stride + 3] + " " + faces[f * stride + 5] + " " + faces[f * stride + 4] + " -1");
				}
				out.println(" ]");
			}
			out.println(indent + "  }");
			out.println(indent + "}");
			face = end;
			first = false;
		}
	}

	private void writeVRMLAppearance(PrintWriter out, MaterialModel mat, File imageDir, Hashtable written,
			String indent) throws IOException {
		out.println(indent + "appearance Appearance {");
		int color = 0xc0c0c0;
		float alpha = 1;
		String image = null;
		if (mat != null) {
			try {
				color = Integer.parseInt(mat.getColor(), 16);
			}
			catch (RuntimeException ex) {
			}
			alpha = mat.getAlphaValue();
			image = mat.getImage();
		}
		out.println(indent + "  material Material { diffuseColor " + ((color >> 16) & 255) / 255f + " "
				+ ((color >> 8) & 255) / 255f + " " + (color & 255) / 255f
				+ ((alpha < 1) ? " transparency " + (1 - alpha) : "") + " }");
		// Composite images ("jpg@mask") have no file of their own.
		if (image != null && image.length() > 0 && image.indexOf('@') < 0) {
			if (written.get(image) == null) {
				byte[] bytes = dataSource.getBytes(image);
				if (bytes != null) {
					imageDir.mkdirs();
					File target = new File(imageDir, image);
					if (target.getCanonicalPath().startsWith(imageDir.getCanonicalPath() + File.separator)) {
						FileOutputStream file = new FileOutputStream(target);
						try {
							file.write(bytes);
						}
						finally {
							file.close();
						}
					}
				}
				written.put(image, image);
			}
			out.println(indent + "  texture ImageTexture { url \"" + imageDir.getName() + "/" + image + "\" }");
		}
		out.println(indent + "}");
	}

	/**
	 *  The rotation of the 3x3 part of m, divided by its scale s, as
	 *  {x, y, z, angle}.
	 */
	private static float[] toAxisAngle(float[] m, float s) {
		double r00 = m[0] / s, r01 = m[1] / s, r02 = m[2] / s;
		double r10 = m[4] / s, r11 = m[5] / s, r12 = m[6] / s;
		double r20 = m[8] / s, r21 = m[9] / s, r22 = m[10] / s;
		double angle = Math.acos(Math.max(-1, Math.min(1, (r00 + r11 + r22 - 1) / 2)));
		double x = r21 - r12, y = r02 - r20, z = r10 - r01;
		double len = Math.sqrt(x * x + y * y + z * z);
		if (len < 1e-6) {
			if (angle < 1e-3) {
				return new float[] { 0, 1, 0, 0 };
			}
			// A half turn: the axis is the column of the largest diagonal entry.
			x = Math.sqrt(Math.max(0, (r00 + 1) / 2));
			y = Math.sqrt(Math.max(0, (r11 + 1) / 2));
			z = Math.sqrt(Math.max(0, (r22 + 1) / 2));
			if (x >= y && x >= z) {
				y = (r01 >= 0) ? y : -y;
				z = (r02 >= 0) ? z : -z;
			}
			else if (y >= z) {
				x = (r01 >= 0) ? x : -x;
				z = (r12 >= 0) ? z : -z;
			}
			else {
				x = (r02 >= 0) ? x : -x;
				y = (r12 >= 0) ? y : -y;
			}
			len = Math.sqrt(x * x + y * y + z * z);
		}
		return new float[] { (float)(x / len), (float)(y / len), (float)(z / len), (float)angle };
	}

	/** A VRML node name: letters, digits and '_', not starting with a digit. */
	private static String vrmlName(String id) {
		StringBuffer sb = new StringBuffer(id.length() + 1);
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			sb.append(Character.isLetterOrDigit(c) ? c : '_');
		}
		if (sb.length() == 0 || Character.isDigit(sb.charAt(0))) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}
}
