package com.brivorio.master;

import com.brivorio.diag.InputStreamGobbler;
import com.brivorio.diag.Log;
import com.brivorio.ui.progress.ProgressMeter;
import com.brivorio.ui.progress.ProgressTask;

/**
 * Runs the DWF converter on args[0], then opens the master.xml it produced.
 */
class MainFrame$106 implements ProgressTask {

    private final MainFrame frame;

  MainFrame$106(MainFrame frame) {
    this.frame = frame;
  }
public void run(ProgressMeter meter, Object[] args) {
    try {
      String filename = (String) args[0];

      String[] cmd = new String[2];
      cmd[0] = "DWFtoXMM.exe";
      cmd[1] = filename;
      
      Process p = Runtime.getRuntime().exec(cmd);
  
      String title = filename;
      // Long paths are shortened to 28 characters: the first 5, "...", and the last 20.
      if (title.length() > 28)
        title = title.substring(0, 5) + "..." + title.substring(title.length() - 20);

      meter.start("Converting " + title, 0, 100);

      // The converter's stderr is drained into the log while waiting for it to exit.
      InputStreamGobbler gobbler = new InputStreamGobbler(p.getErrorStream(), null);
      gobbler.logAsMessages();
      gobbler.startGobbling();

      int result = p.waitFor();

      gobbler.waitFor(1000);

      // Any nonzero exit code is reported through dwfError, and nothing is opened.
      if (result != 0)
        throw new Exception("Error: DWFtoXMM.exe exited with error code " + result);

      MainFrame.setConvertedFromDwf(frame, true);
      
      // the converter writes its result beside the source as <name>-MASTER.XML
      String newfilename = filename.substring(0, filename.length() - 4) + "-MASTER.XML";
      frame.openMasterFile(newfilename);
    } catch (Exception e) {
      Log.shout(MainFrame.class, "dwfError", e);
    }
  }


 
}
