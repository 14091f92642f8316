package com.brivorio.master;

import com.brivorio.diag.Log;
import com.brivorio.i18n.Translator;
import com.brivorio.master.formats.ImageFormatsConverter;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.ui.progress.AbstractProgressMeter;
import com.brivorio.ui.progress.ProgressBroadcaster;
import com.brivorio.ui.progress.ProgressInputStream;
import com.brivorio.ui.progress.ProgressMeter;
import com.brivorio.ui.progress.ProgressTask;
import com.brivorio.ui.progress.SubProgressMonitor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.SwingUtilities;

class MainFrame$104 implements ProgressTask {

    private final MainFrame frame;
  MainFrame$104(MainFrame frame) {
    this.frame = frame;
  }
/**
 * args[0] is the path to a .xmm archive or a master.xml file. The extension check ignores case.
 */
public void run(ProgressMeter meter, Object[] args) {
    	String filename = (String)args[0];
			File masterFile = new File(filename);
    	ProjectController pc = ProjectController.getInstance();
    	MasterDataSource dataSource = pc.getDataSource();
	
	
	    meter.start(Translator.get(MainFrame.class, "prgOpeningMasterModel"), 0, 100);
    	InputStream stream = null;
        try {
            // For .xmm, 0–25 unpacks the archive and 25–50 parses master.xml from memory. For
            // plain XML, reading takes 0–50. Model building always takes 50–100.
            if (filename.toUpperCase().endsWith(".XMM")) {
							//Extract master.xml and decode from byte array
							AbstractProgressMeter xmmMeter = new ProgressBroadcaster(
								new SubProgressMonitor(meter, 0, 25)
							);
							xmmMeter.start(
								Translator.get(MainFrame.class, "prgLoadingMasterXMM"),
								0, masterFile.length()
							);
			    		// putZIP must run before getBytes, because master.xml is read back out of
			    		// the data source filled here.
			    		dataSource.putZIP(new ProgressInputStream(new BufferedInputStream(new FileInputStream(filename), 1024*1024), xmmMeter));
			    		byte [] bytes = dataSource.getBytes("master.xml");
			    		// Without master.xml the stream stays null, and openFromStream tells why.
			    		if (bytes != null) {
					
							AbstractProgressMeter parseMeter = new ProgressBroadcaster(
								new SubProgressMonitor(meter, 25, 50)
							);
							parseMeter.start(
								Translator.get(MainFrame.class, "prgParsingMasterXML"),
								0, bytes.length
							);
							stream = new ProgressInputStream(new ByteArrayInputStream(bytes), parseMeter);
			    		}
			    	}	
			    	else {
			    		//Stream input directly from master.xml
							AbstractProgressMeter xmlMeter = new ProgressBroadcaster(
								new SubProgressMonitor(meter, 0, 50)
							);
							xmlMeter.start(
								Translator.get(MainFrame.class, "prgParsingMasterXML"),
								0, masterFile.length()
							);
							stream = new BufferedInputStream(new ProgressInputStream(new FileInputStream(masterFile), xmlMeter), 65536);
			    	}	
      }
      catch (IOException ex) {
         	// If the file can't be read, cached bytes are dropped so nothing partial is kept, and
         	// no model is opened; those of a project it was to be merged into stay.
         	if (pc.getProject() == null) dataSource.dropAllBytes();
         	Log.shout(MainFrame.class, "openError", ex);
         	return;
      }
    		
    	MasterModel project = MasterModel.openFromStream(dataSource, stream, filename, 
				new ProgressBroadcaster(
					new SubProgressMonitor(meter, 50, 100)
				),
				ProjectController.getInstance().getLODStrategy());
				
				try {
					// Conversion failure is only logged. The opened model is still merged.
					boolean changed = project != null && new ImageFormatsConverter(project, dataSource, meter).convert();
					if(changed) {
						project.fireCurrentStateChanged(this);
					}
				}
				catch(IOException ex) {
		        Log.whisper(ex);
				}
				
    		if(filename.toUpperCase().endsWith("MASTER.XML")) {
    			// "MASTER.XML" is 10 characters, so "C:/p/MASTER.XML" gives "C:/p/COMPOSER.XML".
    			// The prefix keeps its original case.
    			String composerName = filename.substring(0, filename.length()-10) + "COMPOSER.XML";
    			File composerFile = new File(composerName);
    			if(composerFile.exists()) {
    				//A composer.xml sits beside this master.xml; fetch it from the data source
    				dataSource.getBytes("composer.xml");
    			}
    		}
    		
    		// Opening a master file: it is loaded into the data source, parsed into a model, image
    		// formats are converted, and the model is merged on the Swing thread. The meter runs
    		// 0–100, and the sub-monitors below split it into phases.
    		if(project != null) {
            // The merge is queued on the event thread because this task runs under a progress
            // meter.
            SwingUtilities.invokeLater(new MergeProjectTask(this, null, new Object[]{project}));
            
    		}
    		else {
        	// When no model came back, cached bytes are released (not those of a project it was
        	// to be merged into) and the user is told why.
        	if (pc.getProject() == null) dataSource.dropAllBytes();
        	Log.shout(MainFrame.class, "openError", MasterModel.getLastError());
    		}
    }

  static MainFrame getFrame(MainFrame$104 task) {
    return task.frame;
  }
 
}
