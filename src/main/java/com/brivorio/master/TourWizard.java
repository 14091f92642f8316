/*
 * Builds a panorama tour from images chosen one per wizard step. The FileSteps form a doubly
 * linked chain, and getNextStep creates a new step only once the current one has an image.
 * Removing an image unlinks its step and moves the wizard to a neighbour. On finish, the chain is
 * walked from its head, and each image's path, title and size go to a PanoramaBuilder that writes
 * into the master model. Listeners are then told that the project was replaced, and the user may
 * export the tour.
 */
package com.brivorio.master;

import com.brivorio.formats.PanoramaBuilder;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.MasterModel;
import com.brivorio.ui.Dialogs;
import com.brivorio.ui.ImagePanel;
import com.brivorio.ui.wizard.LinearWizardModel;
import com.brivorio.ui.wizard.NavigableWizardStep;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Wizard whose steps form a doubly linked chain of FileSteps, one image per step, joined through
 * nextStep and previousStep.
 */
class TourWizard extends LinearWizardModel {

	public TourWizard(MasterModel mm) {
		// The first step has no predecessor; its wizard reference is set after super returns
		// because Java forbids passing this into the super call.
		super(new FileStep(mm, null));
		((FileStep) getCurrentStep()).setWizard(this);
	}

	public void fireWizardStepStateChanged() {
		super.fireWizardStepStateChanged();
	}

	/**
	 * Strips the directory, drops everything from the first dot, turns underscores into spaces,
	 * and title-cases each word while lower-casing the rest of it. For example,
	 * dir/MY_beach.v2.jpg gives "My Beach". A name without a dot keeps its extension and case.
	 */
	static String titleFromFileName(String path) {
		// Turn a path such as dir/xxx_yyy.ext into a title like "Xxx Yyy"
		path = path.substring(path.lastIndexOf(File.separatorChar) + 1);
		int dot = path.indexOf('.');
		if (dot == -1) {
			return path;
		}
		StringBuffer sb = new StringBuffer(path.substring(0, dot).replace('_', ' '));
		// This starts true so that the first character counts as the start of a word.
		boolean afterSpace = true;
		for (int i = 0; i < sb.length(); i++) {
			char ch = sb.charAt(i);
			if (afterSpace && Character.isLowerCase(ch)) {
				sb.setCharAt(i, Character.toTitleCase(ch));
			} else if (!afterSpace && Character.isUpperCase(ch)) {
				sb.setCharAt(i, Character.toLowerCase(ch));
			}
			afterSpace = (ch == ' ');
		}
		return sb.toString();
	}

	static class FileStep extends NavigableWizardStep {

		MasterModel master;
		JPanel panel;
		ImagePanel imagePanel;
		JButton setImageButton;
		JTextField titleField;
		JButton deleteImageButton;
		String imagePath;
		FileStep nextStep, previousStep;
		TourWizard wizard;
		Image image;

		/**
		 * The back argument becomes previousStep; nextStep stays null until getNextStep creates
		 * it.
		 */
		FileStep(MasterModel master, FileStep back) {
			super(2);
			this.master = master;
			previousStep = back;
		}

		void setWizard(TourWizard wizard) {
			this.wizard = wizard;
		}

		protected Component createStepUI() {
			panel = new JPanel(new BorderLayout());
			imagePanel = new ImagePanel();
			imagePanel.setPreferredSize(new Dimension(400, 400));
			panel.add("Center", imagePanel);

			JPanel subPanel = new JPanel();
			panel.add("South", subPanel);
			setImageButton = new JButton(Translator.get(getClass(), "setImage"));
			subPanel.add(setImageButton);
			subPanel.add(new JLabel(Translator.get(getClass(), "title")));
			titleField = new JTextField(32);
			subPanel.add(titleField);
			titleField.setEnabled(false);
			deleteImageButton = new JButton(Translator.get(getClass(), "deleteImage"));
			subPanel.add(deleteImageButton);
			deleteImageButton.setEnabled(false);

			setImageButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					chooseImage();
				}
			});

			deleteImageButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					clearImage();
				}
			});

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					chooseImage();
				}
			});

			return panel;
		}

		void chooseImage() {
			// A cancelled chooser keeps an existing image. Only a step still without one is
			// cleared, and clearing also removes that step from the chain when it is not the only
			// step.
			String fn = MaterialsView.getInstance().findImage();
			if (fn != null) {
				loadImage(fn);
			} else if (imagePath == null) {
				clearImage();
			}
		}

		void loadImage(String fn) {
			// The earlier image's entry is removed from the data source before the new one takes
			// its place.
			if (imagePath != null) {
				master.getDataSource().removeEntry(imagePath);
			}
			titleField.setEnabled(true);
			titleField.setText(titleFromFileName(fn));
			deleteImageButton.setEnabled(true);
			// The Image is kept in a field because finish reads its width and height.
			imagePanel.setImage(image = Toolkit.getDefaultToolkit().createImage(master.getDataSource().getBytes(fn)));
			imagePath = fn;
			wizard.fireWizardStepStateChanged();
		}

		void clearImage() {
			if (imagePath != null) {
				master.getDataSource().removeEntry(imagePath);
			}
			// A lone step is only emptied. A last step is dropped by unlinking it from its
			// predecessor and going back. Any other step is bypassed by joining its neighbours and
			// moving forward.
			if (nextStep == null) {
				if (previousStep == null) {
					imagePath = null;
					titleField.setEnabled(false);
					titleField.setText("");
					deleteImageButton.setEnabled(false);
					imagePanel.setImage(image = null);
					wizard.fireWizardStepStateChanged();
					return;
				}
				previousStep.nextStep = nextStep;
				wizard.back();
			} else {
				nextStep.previousStep = previousStep;
				if (previousStep != null) {
					previousStep.nextStep = nextStep;
				}
				wizard.next();
			}
		}

		public NavigableWizardStep getNextStep() {
			// With no image there is no next step, so the chain never grows past a step without an
			// image.
			if (imagePath == null) {
				return null;
			}
			if (nextStep == null) {
				nextStep = new FileStep(master, this);
				nextStep.setWizard(wizard);
			}
			return nextStep;
		}

		public NavigableWizardStep getBackStep() {
			return previousStep;
		}

		public boolean isFinishVisible() {
			return true;
		}

		public boolean isFinishEnabled() {
			// Finishing from a step without an image is allowed only when earlier steps exist.
			return
				(imagePath != null || previousStep != null);
		}

		public boolean isNextEnabled() {
			return imagePath != null;
		}

		public boolean isBackVisible() {
			return previousStep != null;
		}

		public boolean isBackEnabled() {
			return true;
		}

		public boolean finish() {
			PanoramaBuilder builder = new PanoramaBuilder();
			// Walks back to the head first so that images reach the builder in chain order,
			// whichever step finish is pressed on.
			FileStep step = this;
			while (step.previousStep != null) {
				step = step.previousStep;
			}
			while (step != null) {
				builder.addImage(step.imagePath,
					step.titleField.getText(),
					step.image.getWidth(null),
					step.image.getHeight(null));
				step = step.nextStep;
			}
			builder.build(master);
			master.getScripts().setCurrentToInit();
			// The tree and the 3D view show the new panorama.
			ProjectController.getInstance().fireProjectChanged(ProjectChangeEvent.PROJECT_REPLACED);
			int result = Dialogs.showConfirmDialog(
				Translator.get(getClass(), "exportTourMsg"),
				Translator.get(getClass(), "exportTourTtl"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
			if (result == JOptionPane.YES_OPTION) {
				ProjectController.getInstance().export(true, true, -1, "rochester", false, false);
			}
			return true;
		}
	}
}
