package com.brivorio.master;

import java.util.EventListener;

/**
 *		Provides feedback of a Project's configuration via the Observer
 *		pattern. The view may mutate model state.
 *
 *		@see ProjectController
 */

 interface ProjectListener extends EventListener {

	/**
	 *		Invoked after the model is changed. The view may mutate
	 *		model state.
	 */

	void projectChanged(ProjectChangeEvent e);
}
