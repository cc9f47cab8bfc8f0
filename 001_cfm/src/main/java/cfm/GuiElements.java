package cfm;

import cfm.viewer.AbstractTextViewer;

import java.beans.PropertyChangeListener;

import javax.swing.JProgressBar;

/**
 * Interface to GUI's to permit polymorphism.
 */
public interface GuiElements extends PropertyChangeListener {
  /**
   * @return the progressBar
   */
  JProgressBar getProgressBar();
  /**
   * @return the LinkDisplay
   */
  AbstractTextViewer getLinkDisplay();
  /**
   * @return the Display
   */
  AbstractTextViewer getDisplay();
}
