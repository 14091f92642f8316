/*
 * Runs the single materials window. It shows the current project's materials in a lightweight
 * panel and serves that panel as undo hook, image finder and library store. As a project listener
 * it repopulates when the project is replaced while the window is showing; when there is no
 * project, a refresh hides the window. Imported images not already PNG, JPEG or GIF are converted
 * to PNG in memory before being stored in the project's data source, with a prompt on name
 * clashes. Library files hold one material (.mat_xml) or a material with alternates (.mats_xml).
 */
package com.brivorio.master;

import com.imagero.reader.ImageReader;
import com.imagero.reader.ReaderFactory;
import com.brivorio.diag.Log;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;
import com.brivorio.ui.Dialogs;
import com.brivorio.ui.ExistingFileChooser;
import com.brivorio.ui.ExtensionFileFilter;
import com.brivorio.ui.FileSaveHelper;
import com.brivorio.ui.ImageLoadObserver;
import com.brivorio.ui.PropertyStore;
import com.brivorio.ui.lightweight.ImageFinder;
import com.brivorio.ui.lightweight.KLwFrame;
import com.brivorio.ui.lightweight.KLwMaterialsView;
import com.brivorio.ui.lightweight.LibraryStorable;
import com.brivorio.ui.lightweight.Undoable;
import com.keypoint.PngEncoder;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.Deflater;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwContainer;

class MaterialsView implements ProjectListener, Undoable, ImageFinder, LibraryStorable {
	private KLwFrame frame = new KLwFrame(getClass(), new Rectangle(245, 175, 355, 415));
	private KLwMaterialsView materialsPanel;
	
	/**
	 * Shared by isImageFile and the import file filter. isImageFile compares lowercased names, so
	 * entries must stay lowercase to match.
	 */
	public static String [] IMAGE_FILE_EXTENSIONS = new String [] {
		".png", ".jpg", ".gif", ".tiff", ".tif", ".jpeg", ".jpe",
		".jng", ".mng",".psd",".pbm",".pgm",".ppm",".mrw",".thm",".tga",".eps",
		".epsi", ".epsf"
	};
		
	
	private static MaterialsView instance = null;
	
	
	/**
	 * Case-insensitive suffix test. For example, "Photo.JPG" becomes "photo.jpg", which matches
	 * ".jpg" and returns true.
	 */
	public static boolean isImageFile(String filename) {
		filename = filename.toLowerCase();
		for (int i = 0; i < IMAGE_FILE_EXTENSIONS.length; i++) {
			if (filename.endsWith(IMAGE_FILE_EXTENSIONS[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * The frame is attached to the main frame before the panel is built, and this object fills all
	 * three panel roles. The view then registers for project events and does a first refresh,
	 * which hides the frame if no project is open.
	 */
	private MaterialsView() {
		LwContainer root = frame.getRoot();
		MainFrame.getInstance().makeChildDialogish(frame);
		materialsPanel = new KLwMaterialsView(this, this, this);
		
		root.setLwLayout(new LwBorderLayout());
		root.add(LwBorderLayout.CENTER, materialsPanel);
		frame.validate();
		
		frame.addKeyListener(ProjectController.getInstance().makeKeyListener());
		
		ProjectController.getInstance().addProjectListener(this);
		refreshMaterials();
	}
	
	/**
	 * Created lazily on first use. Synchronization ensures that concurrent first callers share one
	 * instance.
	 */
	public static synchronized MaterialsView getInstance() {
		if(instance == null) {
			instance = new MaterialsView();
		}
		
		return instance;
	}
	
	public static void select(String matID) {
		select(matID, false);
	}
	
	/**
	 * A hidden window is shown, restored from minimized and repopulated before selecting. This way
	 * the panel already holds the current materials when the ID is looked up.
	 */
	public static void select(String matID, boolean forceEditorOpen) {
		getInstance();
		if (!instance.frame.isShowing()) {
		   instance.frame.setVisible(true);
		   instance.frame.setState(Frame.NORMAL);
		   instance.refreshMaterials();
		}
		
		getInstance().materialsPanel.select(matID, forceEditorOpen);
	}
	
	/**
	 * Repopulates only when the window goes from hidden to shown, because projectChanged skips
	 * updates while it is hidden.
	 */
	public void makeVisible() {
		if(!frame.isShowing()) {
			frame.makeVisible();
			refreshMaterials();
		}
		else {
			frame.makeVisible();	
		}
	}
	
	private void refreshMaterials() {
		MasterModel master = ProjectController.getInstance().getProject();
		
		if(master == null) {
			frame.setVisible(false);
			return;
		}
		
		materialsPanel.populate(master);
		frame.validate();
	}
	
	/**
	 * The undo snapshot is taken before the material is added, so undo returns to the state
	 * without it. The material is then selected with its editor forced open.
	 */
	public void insertMaterial() {
		MasterModel master = ProjectController.getInstance().getProject();
		
		if(master == null) {
			return;
		}
	  saveState("insertMaterial");
		MaterialModel mat = master.getMaterials().addMaterial(null, null, "000000");
		commitChange();
		refreshMaterials();
		MaterialsView.select(mat.getID(), true);
	}
  
  /**
   * Returns the name the data source gives the stored file. It returns null for an unsupported
   * format, a cancelled name clash or an IOException.
   */
  public static String getImageFileInSupportedFormat(String sourceName) {
		byte[] destData = null;
		// The extension is everything after the last dot, uppercased. For example, "scan.tif"
		// gives "TIF", which is converted and stored as "scan.PNG". With no dot, dotLoc is -1 and
		// the whole name becomes the extension.
		int dotLoc = sourceName.lastIndexOf('.');
		String ext = sourceName.substring(dotLoc + 1).toUpperCase();
		
		if (!(ext.equals("PNG") || ext.equals("JPG") || ext.equals("JPEG") || ext.equals("JPE") || ext.equals("GIF"))) {
				// convert if necessary
			try {
				ImageReader reader = ReaderFactory.createReader(sourceName);
				if (reader == null) {
					Log.shout(MaterialsView.class, "unsupportedImageFormat", ext);
					return null;
				}
				Image image = Toolkit.getDefaultToolkit().createImage(reader.getProducer(0));
				ImageLoadObserver observer = new ImageLoadObserver();
				// Waits up to 60000 ms for the pixels. The loop below redraws until drawImage
				// reports completion, but stops on a timed-out wait, in which case whatever was
				// drawn is encoded.
				ImageLoadObserver.waitForPixels(image, 60000);
				BufferedImage newImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		 		Graphics bg = newImage.getGraphics();
		 	
				while (!bg.drawImage(image , 0,0, observer)) {
					boolean complete = observer.waitForPixels(60000);
					if (!complete) {
						System.err.println("Timed out waiting for pixels.");
						break;
					}
				}		
		 		bg.dispose();
				image = newImage;
				
				// A non-null destData later selects putBytes with the PNG bytes instead of putFile
				// on the source path.
				PngEncoder pngenc = new PngEncoder(image, true);
				pngenc.setCompressionLevel(Deflater.BEST_COMPRESSION);
				destData = pngenc.pngEncode(true);
				sourceName = sourceName.substring(0, dotLoc)+".PNG";
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.shout(MaterialsView.class, "unsupportedImageFormat", ext);
				return null;				
			}
		}
				
		try {
			MasterDataSource mds = ProjectController.getInstance().getProject().getDataSource();
			boolean overwrite = false;
			// Option 0 overwrites and option 2 cancels. Option 1, rename, is the default, and any
			// result other than 0 or 2 leaves overwrite false.
			if (mds.checkCollision(sourceName)) {
				Object[] options = {
					Translator.get(MaterialsView.class, "nameCollisionOverwrite"),
					Translator.get(MaterialsView.class, "nameCollisionRename"),
					Translator.get(null, "cancel")
				};
				int result = Dialogs.showOptionDialog(
					Translator.get(MaterialsView.class, "nameCollisionMsg"),
					Translator.get(MaterialsView.class, "nameCollisionTtl"),
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					options[1]);
				if (result == 2) {
					return null;
				}
				else if (result == 0) {
					overwrite = true;
				}
			}			
			if (destData == null) {
				return mds.putFile(sourceName, overwrite);
			}
			else {
				return mds.putBytes(sourceName, destData, overwrite);
			}
		} 
		catch (IOException ex) {
			Log.shout(MaterialsView.class, "errorLoading", ex);
		}			
		return null;
  }
  
	/**
	 * Repeats until a chosen file is stored successfully or the chooser is dismissed. The chooser
	 * first tries the remembered ImageDir and falls back to a default chooser if that fails.
	 */
	public String findImage() {
		String sourceName;
		// keep asking until a file could be brought into a supported format
		do {
			ExistingFileChooser chooser;
			try {
				chooser = new ExistingFileChooser(PropertyStore.getProperty("ImageDir", ""));
				}
			catch (Exception ex) { chooser = new ExistingFileChooser(); }
			chooser.setFileFilter(new ExtensionFileFilter(IMAGE_FILE_EXTENSIONS, "Image Files"));
			if (JFileChooser.APPROVE_OPTION != chooser.showExistingOpenDialog(MainFrame.dialogOwner)) {
				return null;
			}
			sourceName = chooser.getSelectedFile().getAbsolutePath();
			PropertyStore.setPath("ImageDir", sourceName);
	  	Log.whisper("Import Image "+ sourceName);
  
  		sourceName = getImageFileInSupportedFormat(sourceName);
		} while (sourceName == null);
		return sourceName;
	}

	public void saveToLibrary(XMLSerializable objectToSave) {
		MaterialModel materialToSave = (MaterialModel) objectToSave;
		// A material with any alternates is saved as .mats_xml; otherwise it is saved as .mat_xml.
		String ext = 0 != materialToSave.getAlternateMaterials().size() ? ".mats_xml" : ".mat_xml";
		JFileChooser chooser;
		try {
			chooser = new JFileChooser(PropertyStore.getProperty("MaterialLibraryDir", new File("Materials").getAbsolutePath()));
			}
		catch (Exception ex) { chooser = new JFileChooser(); }
		chooser.setFileFilter(new ExtensionFileFilter(new String[] { ext }, "Material XML Files (*"+ext+")"));
    String nameWithExtension = materialToSave.getDesc() + ext;
    chooser.setSelectedFile(new File(nameWithExtension));
    String filename = FileSaveHelper.doSave(chooser, "MaterialLibraryDir", ext, true);
    if (filename == null) {
    	return;
    }
    String savedDesc = materialToSave.getDesc();
    // For multi-material files, the description is set to the file's base name for the save. For
    // example, ".../Woods.mats_xml" gives "Woods". Both the description and library mode are
    // restored in the finally block, even if writing fails.
    if (ext == ".mats_xml") {
    	String fileBase = filename.substring(filename.lastIndexOf(File.separatorChar) + 1);
	    fileBase = fileBase.substring(0, fileBase.lastIndexOf('.'));
    	materialToSave.setDesc(fileBase);
    }
  	
  	materialToSave.setLibraryMode(true);
    
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(filename);
      XMLOutputStream xstream = new XMLOutputStream(fos);
      xstream.serialize(objectToSave);
      xstream.close();
      Log.whisper("Saved material to library: "+ filename);
    } catch (IOException ex) {
      Log.shout(getClass(), "errorSaveLibrary", ex);
    } finally {
      materialToSave.setLibraryMode(false);
      materialToSave.setDesc(savedDesc);
      if (fos != null) {
        try { fos.close(); } catch (IOException e) { }
      }
    }
	}
	
	/**
	 * Returns true only when the chosen file is a .mats_xml file. It returns false when the dialog
	 * is cancelled or a single-material file was chosen.
	 */
	public boolean loadFromLibrary(XMLSerializable loadIntoObject) {
		ExistingFileChooser chooser;
		try {
			chooser = new ExistingFileChooser(PropertyStore.getProperty("MaterialLibraryDir", new File("Materials").getAbsolutePath()));
			}
		catch (Exception ex) { chooser = new ExistingFileChooser(); }
		chooser.setFileFilter(new ExtensionFileFilter(new String[] { ".mat_xml", ".mats_xml", }, "Material XML Files (*.mat_xml, *.mats_xml)"));
		if (JFileChooser.APPROVE_OPTION != chooser.showExistingOpenDialog(MainFrame.dialogOwner)) {
			return false;
		}
		String filename = chooser.getSelectedFile().getAbsolutePath();
		PropertyStore.setPath("MaterialLibraryDir", filename);
		Log.whisper("Load material from library: "+ filename);
		final MaterialModel loadIntoMaterial = (MaterialModel) loadIntoObject;
		// For a single file, the factory initializes loadIntoMaterial in place. For a multi file,
		// the material factory builds a new one, and the parent ignores the root child.
		boolean loadingMulti = filename.toUpperCase().endsWith(".MATS_XML");
		// The image is saved so that a single-material load keeps the target's current image; the
		// finally block restores it.
		String saveImage = loadIntoMaterial.getImage();	
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filename);
			XMLInputStream xstream = new XMLInputStream(fis);			
			xstream.register(new XMLParent() {
				public void newChild(Object child) {
				}
			}, loadingMulti? MaterialModel.getFactory() : new XMLFactory() {
				public String getElementName() {
					return "material";
				}
				public Object newInstance(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
					loadIntoMaterial.init(xstream, attrs);
					return loadIntoMaterial;
				}
			});
			Object createdMat = xstream.read();
			if (loadingMulti) {
				MaterialModel loaded = (MaterialModel) createdMat;
				// A main material is replaced by the loaded one under the same ID. An alternate
				// instead adds the loaded material's alternates to its parent material. Both paths
				// regenerate swaps and mark the objects' materials dirty.
				if(!loadIntoMaterial.isAlternate()) {
					String id = loadIntoMaterial.getID();
					loaded.setID(id);
					MaterialsModel materials = loadIntoMaterial.getMaterialsParent();
					materials.removeMaterial(id);
					materials.addMaterial(loaded);
					materials.getParent().generateSwaps(loaded);
					materials.getParent().getObjects().setMaterialsDirty();
				} else {
					for (Enumeration altIter = loaded.getAlternateMaterials().elements();altIter.hasMoreElements();) {
						loadIntoMaterial.getParentMaterial().addAlternateMaterial((MaterialModel)altIter.nextElement());
					}
					loadIntoMaterial.getMaterialsParent().getParent().generateSwaps(loadIntoMaterial);
					loadIntoMaterial.getMaterialsParent().getParent().getObjects().setMaterialsDirty();
				}
			}
		}
		catch (Exception e) {
			Log.shout(getClass(), "errorLoadLibrary", e);
			return loadingMulti;
		}
		finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) { }
			}
			if (!loadingMulti) {
				loadIntoMaterial.setImage(saveImage);
			}
		} 
		return loadingMulti;
	}
	
	public void saveState(String desc) {
		ProjectController.getInstance().saveForUndo(desc);
	}
	
	/**
	 * Fires PROJECT_REPLACED, which makes a showing view repopulate through projectChanged.
	 */
	public void commitChange() {
		ProjectController.getInstance().fireProjectChanged(ProjectChangeEvent.PROJECT_REPLACED);
	}
	
	public void undo() {
		ProjectController.getInstance().undo();
	}
	
	/**
	 * Events are ignored while the window is hidden, and only PROJECT_REPLACED triggers a refresh.
	 */
	public void projectChanged(ProjectChangeEvent event) {
		if (!frame.isShowing())
			return;
		int id = event.getID();

		if(id == ProjectChangeEvent.PROJECT_REPLACED) {
			refreshMaterials();
		}
	}
	
}
