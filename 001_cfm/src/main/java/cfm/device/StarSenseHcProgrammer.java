/*
 * program() lists the StarSense package directory and passes the file list to a CollectionTask,
 * returning null once installCollection has been called.
 */
package cfm.device;

import cfm.MasterTask;
import cfm.devicetask.CollectionTask;

import java.io.File;

import org.galletia.util.ErrorCode;

/**
 * Installs every package found in the StarSense package directory.
 */
public class StarSenseHcProgrammer extends AbstractProgrammer {

    public StarSenseHcProgrammer(PlusDevice device) {
        super(device);
    }

    @Override
    public String getName() {
        return "StarSense HC";
    }

    @Override
    public ErrorCode program() {
        // Relative path, resolved against the process working directory.
        File directory = new File("Packages/SS/");
        // No names are checked and no order is imposed. A missing directory makes listFiles return
        // null, and that null is passed on to CollectionTask as is.
        File[] collection = directory.listFiles(MasterTask.CFM_FILE_FILTER);
        CollectionTask collectionTask = new CollectionTask(device, collection);
        installCollection(collectionTask);
        return null;
    }
}
