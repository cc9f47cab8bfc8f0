/*
 * Shared base class for programmers that tie one Device to the main view and display. At
 * construction it reads the view, its resource bundle and the display from MasterTask.
 * installCollection then uses them to start a collection task on the device and report the outcome
 * on the view.
 */
package cfm.device;

import cfm.BasicView;
import cfm.MasterTask;
import cfm.devicetask.CollectionTask;
import cfm.viewer.MultiViewer;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses implement specific communications protocols between the LinkPortal
 * and Device.
 *
 */
public abstract class AbstractProgrammer implements Programmer {

  public AbstractProgrammer(Device device) {
    this.device = device;
    this.basicView = MasterTask.getBasicView();
    this.basicViewBundle = MasterTask.getBasicViewBundle();
    display = MasterTask.getInstance().getDisplay();
  }

  final Device device;
  MultiViewer display;
  final BasicView basicView;
  private final ResourceBundle basicViewBundle;

  /**
   * Starts the collection task on the device, retrying for up to five seconds,
   * and disables the update and seek actions while the packages load.
   */
  void installCollection(CollectionTask collectionTask) {
    // A link that is already connected counts as busy, so no collection is started.
    if (device.getLink().isConnected()) {
      display.println("installPackages() aborts because device's link is already busy.  " + this.getClass().getSimpleName());
      return;
    }
    if (collectionTask.getLength() < 1) {
      display.println("collection directory is empty- no packages to install.  " + this.getClass().getSimpleName());
      basicView.taskTextLabel.setText(basicViewBundle.getString("NO_PACKAGES_TO_INSTALL"));
      return;
    }
    Boolean taskStarted;
    // The deadline is set before the first try, and failed tries are 250 ms apart, which allows
    // about twenty attempts.
    final long timeOut = System.currentTimeMillis() + 5000;
    do {
      taskStarted = device.startCollectionTask(collectionTask);
      if (taskStarted) {
        break;
      }
      try {
        Thread.sleep(250);
      } catch (InterruptedException ex) {
        display.println("Master Task interrupted waiting for collection to start");
        Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
        return;
      }
    } while (System.currentTimeMillis() < timeOut);
    if (!taskStarted) {
      display.println("couldn't start collection operation");
      basicView.taskTextLabel.setText(basicViewBundle.getString("UNABLE_TO_LOAD_PACKAGES"));
      return;
    }
    // The actions are disabled only after a successful start; every early return above leaves them
    // as they were.
    basicView.enableUpdateAction(false);
    basicView.enableSeekDevicesAction(false);
    MasterTask.setTaskStatus(MasterTask.StatusValues.WORKING, "LOADING_PACKAGES");
  }

}
