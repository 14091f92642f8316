package com.brivorio.ui;

// Fits the view to its size when run
class FitViewTask implements Runnable
	{
		private final DocumentView viewer;

		FitViewTask(DocumentView viewer)
			{
				this.viewer = viewer;
			}

		public void run()
			{
				DocumentView.getOuterView(viewer).fitToViewSize();
			}
	}
