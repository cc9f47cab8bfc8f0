/*
 * Works out which NexStar+ hand-control packages to install and hands them to a collection task.
 * program() holds the device and starts its bootloader. It reads 0x20 bytes of app info at 0x8000,
 * picks the app bundle from the variant and the language bundle from configuration, a dialog or a
 * device probe, then releases the device. It adds the updater bundle and installs updater, app,
 * language and non-localized files in that order, or installs nothing if any bundle is incomplete.
 * Files come from Packages/Plus/ and are matched by name prefix in getPackageFiles and
 * getOnePackage.
 */
package cfm.device;

import cfm.MasterTask;
import cfm.constant.PlusConstants;
import cfm.constant.PlusVariant;
import cfm.devicetask.CollectionTask;
import cfm.dialog.LanguageDialog;
import cfm.viewer.Viewer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.galletia.util.Array;
import org.galletia.util.ErrorCode;
import org.galletia.util.Unsigned;

public class NexStarPlusProgrammer extends AbstractProgrammer {

    /**
     * MasterTask singleton that supplies the display, configuration properties, the language
     * dialog and the user's variant choice.
     */
    private final MasterTask mt;
    private LanguageDialog languageDialog;
    /**
     * Ordered package list last handed to installCollection; it is assigned only when every bundle
     * was found.
     */
    private File[] collection;

    public NexStarPlusProgrammer(PlusDevice device) {
        super(device);
        if (device == null) {
            throw new IllegalArgumentException("Plus Programmer's device field can not be null.");
        }
        mt = MasterTask.getInstance();
        // Called here and again at the start of each program() run, so a run uses whatever display
        // and dialog MasterTask holds at that moment.
        refreshRemoteVariables();
    }

    private void refreshRemoteVariables() {
        display = mt.getDisplay();
        languageDialog = mt.getLanguageDialog();
    }

    @Override
    public String getName() {
        return "NexStar+";
    }

    @Override
    public ErrorCode program() {
        // Relative path, resolved against the process working directory.
        File directory = new File("Packages/Plus/");
        refreshRemoteVariables();
        // listFiles returns null if the directory is missing; getPackageFiles then returns null.
        File[] availableFiles = directory.listFiles(MasterTask.CFM_FILE_FILTER);

        File[] bootFile;
        File[] appFile;
        File[] languageFiles;
        File[] nonLocalizedFiles;

        if (device == null) {
            return null;
        }
        try { //read app info from HC
            // The finally block below releases the device on every exit from this try, including
            // the early null returns.
            device.acquire();
            display.println("reading app info");
            device.startBoot();//TODO move this within the Device.read() Method
            // PlusDevice.read returns null when a task is busy, on timeout or on failure. Only
            // bytes 0, 10 and 13 of this block are examined, in determineVariant and the ROM test
            // below.
            byte[] appInfoData = device.read(0x8000, 0x20);
            if (appInfoData == null) {
                display.println("error reading app info.  aborting package installation");
                return null;
            }
            // Looked up while the device is still held, but a null result is checked only after
            // release, together with the other bundles.
            nonLocalizedFiles = getPackageFiles(PlusConstants.PLUS_NONLOCALIZED_BUNDLE, availableFiles);

            //APPLICATION AAHC
            PlusVariant variant = determineVariant(appInfoData);
            PlusConstants.PackageID[] appPackages;
            // UNKNOWN from determineVariant lands in default and ends the run with null, so
            // nothing is installed.
            switch (variant) {
                case AAM:
                    appPackages = PlusConstants.PLUS_APP_AAM;
                    break;
                case GEM:
                    appPackages = PlusConstants.PLUS_APP_GEM;
                    break;
                default:
                    return null;//programming failed because variant could not be determined
            }
            appFile = getPackageFiles(appPackages, availableFiles);

            //get the language package(s)
            String language = mt.getConfigProperty("Language");
            // "SHOW" opens the language dialog and polls it once per second until it is hidden.
            if (language.equals("SHOW")) {
                mt.showLanguageDialog();
                languageDialog = mt.getLanguageDialog();
                while (languageDialog.isVisible()) {//wait until user makes a choice
                    try {
                        Thread.sleep(1000);//TODO change back to wait method
                    } catch (InterruptedException ex) {
                        languageDialog.setVisible(false);//force languageDialog to become inVisible
                        display.println("MT was interrupted waiting for Language Dialog");
                        MasterTask.setTaskStatus(MasterTask.StatusValues.FAILURE, null);
                        return null;//TODO Do something with the stack trace
                    }
                }
                // Closing the dialog without pressing Select is treated as an abort.
                if (!languageDialog.selectButtonPressed) {
                    display.println("User aborted programming by closing Language Dialog");
                    MasterTask.setTaskStatus(MasterTask.StatusValues.FAILURE, null);
                    return null;
                }
                mt.hideLanguageDialog();
                // The radio choice is turned into AUTO, ALPHABET or ASIAN; AUTO then falls through
                // to the detection below.
                if (languageDialog.automaticRB.isSelected()) {
                    language = "AUTO";
                } else if (languageDialog.selectAlphabetRB.isSelected()) {
                    language = "ALPHABET";
                } else {
                    language = "ASIAN";
                }
            }
            if (language.equals("AUTO")) {
                // Byte 10 equal to 0x14 marks a ROM device, which gets the alphabet bundle without
                // any TextDB read.
                if (Unsigned.toInt(appInfoData[10]) == 0x14) {//device is ROM
                    language = "ALPHABET";//HARD CODE to ALPHABET for ROM devices
                } else {//read Language Info from HC

                    //TextDB INFO
                    display.println("reading TextDB info");
                    // Flash devices: reads 16 bytes at 0x12_0000 and compares byte 3 with the
                    // Japanese text database number to choose ASIAN, otherwise ALPHABET.
                    byte[] textInfoData = device.read(0x12_0000, 0x10);
                    if (textInfoData == null) {
                        display.println("error reading TextDB info.  aborting package installation");
                        return null;
                    }
                    if (Unsigned.toInt(textInfoData[3]) == PlusConstants.PackageID.PLUS_TEXT_JA.dbNumber) {
                        language = "ASIAN";
                    } else {
                        language = "ALPHABET";
                    }
                }
            }
            PlusConstants.PackageID[] languageBundle;
            // Any value other than ALPHABET selects the Asian bundle, including ASIAN and any
            // configuration value not handled above.
            if (language.equals("ALPHABET")) {
                languageBundle = PlusConstants.ALPHABET_LANGUAGE_BUNDLE;
            } else {
                languageBundle = PlusConstants.ASIAN_LANGUAGE_BUNDLE;
            }
            languageFiles = getPackageFiles(languageBundle, availableFiles);
        } catch (IOException ex) {
            String s = "An execption was thrown while analyzing NexStar+ HC.";
            display.println(s + ex);
            return new ErrorCode(s + ex);
        } catch (InterruptedException ex) {
            String s = "An execption was thrown while analyzing NexStar+ HC.";
            display.println(s + ex);
            return new ErrorCode(s + ex);
        } finally {
            device.release();
        }

        //UPDATER
        bootFile = getPackageFiles(PlusConstants.PLUS_UPDATER, availableFiles);

        //verify all nonNull
        if (bootFile == null || appFile == null || languageFiles == null || nonLocalizedFiles == null) {
            display.println("mandatory files are missing for NexStar+ update");
            basicView.taskTextLabel.setText("Insuffient files: no update attempted");
        } else {
            // Updater files come first, then app, language and non-localized files, each in its
            // bundle's declared order.
            this.collection = Array.concatenateAll(bootFile, new File[][]{appFile, languageFiles, nonLocalizedFiles});
            // Anonymous subclass whose success() marks the master task SUCCESS and the device
            // UPDATE_COMPLETED.
            CollectionTask collectionTask = new CollectionTask(device, collection) {
                @Override
                protected void success() {
                    MasterTask.setTaskStatus(MasterTask.StatusValues.SUCCESS, "DEVICE_UPDATED");
                    device.setStatus(Device.Status.UPDATE_COMPLETED);
                }
            };
            installCollection(collectionTask);
        }
        return null;
    }

    /**
     * First guesses the installed variant. For ROM devices (byte 10 is 0x14), byte 0 of 0x66 means
     * GEM and anything else AAM. For Flash devices, byte 13 of 4 means AAM, 5 means GEM, and
     * anything else UNKNOWN. The "Variant" property then decides: SHOW always asks the user, and
     * AUTO uses the guess unless it is UNKNOWN. Example: Flash, byte 13 = 5, Variant=AUTO gives
     * GEM.
     */
    private PlusVariant determineVariant(byte[] appInfoData) throws InterruptedException {
        PlusVariant installedVariant = PlusVariant.UNKNOWN;
        if (Unsigned.toInt(appInfoData[10]) == 0x14) {//device is ROM
            if (Unsigned.toInt(appInfoData[0]) == 0x66) {
                installedVariant = PlusVariant.GEM;
            } else {
                installedVariant = PlusVariant.AAM;
            }
        } else {//device is Flash
            int bootInfoVariant = Unsigned.toInt(appInfoData[13]);
            switch (bootInfoVariant) {
                case 4: //AAM application
                    installedVariant = PlusVariant.AAM;
                    break;
                case 5: //GEM application
                    installedVariant = PlusVariant.GEM;
                    break;
            }
        }
        String configVariant = mt.getConfigProperty("Variant");
        if ("SHOW".equalsIgnoreCase(configVariant)) {//find the UI option
            return mt.getVariantFromUser();
        } else if ("AUTO".equalsIgnoreCase(configVariant)) {//determine based on installed value
            if (installedVariant == PlusVariant.UNKNOWN) {
                return mt.getVariantFromUser();
            } else {
                return installedVariant;
            }
        }
        // Any other property value is parsed as a variant name; a parse failure prints the bad
        // value and yields UNKNOWN, which makes program() abort.
        try {
            return PlusVariant.fromString(configVariant);
        } catch (Exception e) {
            display.println("Invalid option in configuration file:" + configVariant);
            return PlusVariant.UNKNOWN;
        }
    }

    /**
     * Returns one file per required package, in the same order, or null if any is absent.
     */
    private File[] getPackageFiles(PlusConstants.PackageID[] requiredPackages, File[] availableFiles) {
        // An empty or null bundle is a caller error, so it throws instead of returning null.
        if (requiredPackages == null || requiredPackages.length == 0) {
            throw new IllegalArgumentException("required package count = 0");
        }
        // When there are fewer files than required packages the bundle cannot be complete. This
        // also covers a null list from a missing directory.
        if (availableFiles == null || availableFiles.length < requiredPackages.length) {
            display.println("available files has insufficient length");
            return null;
        }
        ArrayList<File> fileList = new ArrayList<>();
        for (PlusConstants.PackageID packageID : requiredPackages) {
            // The package's dbName is used as a file-name prefix.
            File file = getOnePackage(packageID.dbName, availableFiles);
            if (file == null) {
                return null;
            }
            fileList.add(file);
        }
        return fileList.toArray(new File[requiredPackages.length]);
    }

    /**
     * Scans from the last element toward the first, so when several files share the prefix the one
     * latest in the array wins. Example: [A_1, A_2] with prefix "A" returns A_2. listFiles gives
     * no guaranteed order.
     */
    private File getOnePackage(final String fileNameHeader, final File[] availableFiles) {

        int fileIndex = availableFiles.length;
        while (fileIndex-- > 0) {
            if (availableFiles[fileIndex].getName().startsWith(fileNameHeader)) {
                return availableFiles[fileIndex];
            }
        }
        // Prints the whole candidate list so a missing package can be diagnosed from the display.
        String s = "Required package:" + fileNameHeader + " was not found in availableFiles: "
                + Viewer.NEW_LINE + Arrays.toString(availableFiles);
        display.println(s);
        return null;
    }
}
