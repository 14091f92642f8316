/*
 * Runs, as a progress task, the merge of a MasterModel passed as the first argument into the
 * current project, then resets its scripts to init and applies any auto-scale the owning frame has
 * pending.
 */
package com.brivorio.master;

import com.brivorio.master.model.MasterModel;
import com.brivorio.ui.progress.ProgressMeter;
import com.brivorio.ui.progress.ProgressTask2;

class MergeProjectTask extends ProgressTask2 {
	private final MainFrame.OpenMasterFileTask owner;

	MergeProjectTask(MainFrame.OpenMasterFileTask owner, ProgressMeter meter, Object[] args) {
		super(meter, args);
		this.owner = owner;
	}

	public void run() {
		MasterModel project = (MasterModel) getArgs()[0];

		ProjectController pc = ProjectController.getInstance();
		pc.mergeProject(project);
		pc.getProject().getScripts().setCurrentToInit();
		if (MainFrame.isAutoScalePending(MainFrame.OpenMasterFileTask.getFrame(this.owner))) {
			pc.getProject().autoScale();
			pc.getProject().getScripts().setCurrentToInit();
			// The flag is cleared so that later merges skip auto-scaling.
			MainFrame.setAutoScalePending(MainFrame.OpenMasterFileTask.getFrame(this.owner), false);
		}
		RendererView.getInstance();
	}
}
