/*
 * Mirrors one package directory from a server into a local path of Packages/ plus the directory
 * name. It reads the server's listing into a growing buffer and takes each piece between double
 * quotes that ends in .cfm as a file name. It deletes local .cfm files that are not listed and
 * downloads only listed names not already present. Failures set internet and package status to
 * failure and re-enable the download action; a RuntimeException ends in an error dialog. After a
 * full run it counts down MasterTask's downloadLatch and marks packages valid once that latch
 * reaches zero.
 */
package cfm;

import cfm.viewer.AbstractTextViewer;
import cfm.viewer.MultiViewer;
import cfm.viewer.TextViewerLabel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;

import org.galletia.util.ExceptionStrings;

class DownloadTask implements Runnable {

    private final MasterTask mt = MasterTask.getInstance();
    private final ResourceBundle basicViewBundle = MasterTask.getBasicViewBundle();
    private final MultiViewer display = mt.getDisplay();
    private final String directory;
    private final String sourceRoot;

    /**
     * Both paths are built by plain concatenation: directory x/ gives Packages/x/, and file URLs
     * become sourceRoot plus x/ plus the file name.
     */
    DownloadTask(String directory, String sourceRoot) {
        this.directory = directory;
        this.sourceRoot = sourceRoot;
    }

    @Override
    public void run() {
        // Runtime failures, including the IllegalStateExceptions thrown below, end in
        // uncaughtException instead of leaving run.
        try {
            runInner();
        } catch (RuntimeException ex) {
            uncaughtException(ex);
        }
    }

    private void runInner() {

        final String sourceDirectory = sourceRoot + directory;
        final String destinationDirectory = "Packages/" + directory;

        // Starts at 4 MiB; withRoom doubles it whenever it is full, so a larger listing or file
        // still fits.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[1024 * 1024 * 4]);
        int totalCount = 0;
        MultiViewer fileDisplay = new MultiViewer(mt.getDisplay());
        AbstractTextViewer internetViewer = new TextViewerLabel(MasterTask.getBasicView().internetTextLabel);
        fileDisplay.addDisplay(internetViewer);
        fileDisplay.println(basicViewBundle.getString("SEEK_INTERNET") + " : " + sourceDirectory);

        ReadableByteChannel rbc;
        try {
            URL sourceUrl = new URL(sourceDirectory);
            rbc = Channels.newChannel(sourceUrl.openStream());
        } catch (IOException ex) {
            // A failed connection reports the server as missing and sets the failure status before
            // returning; the interrupt flag is restored if the pause is cut short.
            fileDisplay.println(basicViewBundle.getString("CAN_NOT_FIND_DOWNLOAD_SERVER") + sourceDirectory);
            showFileErrorOnGui();
            try {
                Thread.sleep(150);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            return;
        }

        int count;
        do {
            // Reads until the channel returns -1 at end of stream.
            buffer = withRoom(buffer);
            try {
                count = rbc.read(buffer);
            } catch (Exception ex) {
                close(rbc);
                fileDisplay.println(basicViewBundle.getString("UNABLE_TO_DOWNLOAD_FILE:") + sourceDirectory);
                display.println(ExceptionStrings.traceToString(ex));
                MasterTask.setInternetStatus(MasterTask.StatusValues.FAILURE, null);
                MasterTask.getBasicView().enableDownloadPackageAction(true);
                mt.setPackageStatus(MasterTask.PackageStatus.INVALID);
                return;
            }
            // For reads of 1000, 500 and then -1, the sum is 1499, which the step below corrects
            // to 1500.
            totalCount += count;
        } while (count != -1);
        close(rbc);

        totalCount++;  // the final read added -1 to totalCount; undo it
        MasterTask.setInternetStatus(MasterTask.StatusValues.SUCCESS, null);

        fileDisplay.println(basicViewBundle.getString("CHECKING_FOR_FILES...") + sourceDirectory);

        String text;
        try {
            // US-ASCII is a standard charset that every JVM provides, so this catch is not
            // expected to run.
            text = new String(buffer.array(), 0, totalCount, "US-ASCII");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException("'US-ASCII' Charset not present in JVM");
        }

        // A listing containing href="a.cfm" splits on the quotes into href=, a.cfm and the rest,
        // and only a.cfm is kept. The LinkedHashSet drops duplicate names and keeps listing order.
        String[] fileNames = text.split("\"");
        Set<String> downloadFileSet = new LinkedHashSet<>();

        for (String file : fileNames) {
            if (file.endsWith(".cfm")) {
                downloadFileSet.add(file);
            }
        }

        File destination = new File(destinationDirectory);
        // A missing directory is created with its parents; if that fails, the throw ends in run's
        // error dialog.
        boolean isReady = destination.exists() || destination.mkdirs();
        if (!isReady) {
            throw new IllegalStateException("Unable to create target directory.  :  " + destination);
        }

        File[] localFiles = destination.listFiles(MasterTask.CFM_FILE_FILTER);

        // Listed local files are taken out of the download set, so they are not fetched again;
        // unlisted ones are deleted.
        for (File file : localFiles) {
            String localName = file.getName();
            if (downloadFileSet.contains(localName)) {
                downloadFileSet.remove(localName);
            } else {
                boolean wasDeleted = file.delete();     // this file name is not on the server.  Delete it.
                if (!wasDeleted) {
                    display.println("Warning: preexisting file not deleted: " + file);
                }
            }
        }

        for (String fileName : downloadFileSet) {
            // Each name is joined to the destination path and compared by canonical path. A name
            // that resolves outside the destination folder, or whose path cannot be resolved, is
            // skipped.
            if (!isWithin(destination, new File(destinationDirectory + fileName))) {
                display.println("Skipping file outside of package directory: " + fileName);
                continue;
            }
            try {
                URL fileURL = new URL(sourceDirectory + fileName);
                rbc = Channels.newChannel(fileURL.openStream());
            } catch (IOException ex) {
                display.println("unable to open Channel to package server." + MasterTask.NEW_LINE
                        + ExceptionStrings.traceToString(ex));
                showFileErrorOnGui();
                return;
            }

            fileDisplay.println(basicViewBundle.getString("DOWNLOADING_FILE") + fileName);

            // The same array is reused for each file: position returns to zero and earlier bytes
            // are overwritten, since the listing text was already copied into a String.
            buffer.rewind();
            totalCount = 0;

            do {
                buffer = withRoom(buffer);
                try {
                    count = rbc.read(buffer);
                } catch (IOException ex) {
                    close(rbc);
                    fileDisplay.println(basicViewBundle.getString("PROBLEM_READING_INTERNET_FILE"));
                    display.println(ExceptionStrings.traceToString(ex));
                    showFileErrorOnGui();
                    return;
                }
                totalCount += count;
            } while (count != -1);
            close(rbc);

            totalCount++;   // the final read added -1 to totalCount; undo it
            // show progress...
            fileDisplay.println("Saving file: " + fileName + "  Size: " + totalCount);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(destinationDirectory + fileName);

                fos.write(buffer.array(), 0, totalCount); // overwrites the files content
            } catch (FileNotFoundException ex) {
                fileDisplay.println("file not found: " + destinationDirectory + fileName);
                showFileErrorOnGui();
                return;
            } catch (IOException ex) {
                fileDisplay.println("error saving file: " + destinationDirectory + fileName);
                showFileErrorOnGui();
                return;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ex) {
                        display.println("Unable to close the file output stream: " + fileName);
                    }
                }
            }
        }
        // Reached only when every file was written; the early returns above never count down the
        // latch.
        fileDisplay.println(basicViewBundle.getString("ALL_PACKAGES_SUCCESSFULLY_DOWNLOADED"));
        fileDisplay.removeDisplay(internetViewer);
        // The latch belongs to MasterTask. Packages are marked VALID only when this countdown
        // brings it to zero, so a latch created with count two needs two completed runs.
        mt.downloadLatch.countDown();
        if (mt.downloadLatch.getCount() == 0) {
            mt.setPackageStatus(MasterTask.PackageStatus.VALID);
        }
    }

    /** A full buffer reads 0 bytes, never -1: this gives it twice the room, keeping what it holds. */
    private static ByteBuffer withRoom(ByteBuffer buffer) {
        if (buffer.hasRemaining()) {
            return buffer;
        }
        // Example: a full 4 MiB buffer becomes an 8 MiB copy with position 4 MiB and limit 8 MiB,
        // so the next read continues after the stored bytes.
        return ByteBuffer.wrap(Arrays.copyOf(buffer.array(), buffer.capacity() * 2), buffer.position(), buffer.capacity());
    }

    private static void close(ReadableByteChannel channel) {
        try {
            channel.close();
        } catch (IOException ex) {
            // all that was wanted has been read
        }
    }

    /**
     * Canonical paths resolve .. segments, so a name such as ../x.cfm lands outside directory and
     * yields false.
     */
    private static boolean isWithin(File directory, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Shared failure path: sets internet and package status to failure, lets the user start the
     * download again and disables updates.
     */
    private void showFileErrorOnGui() {
        MasterTask.setInternetStatus(MasterTask.StatusValues.FAILURE, null);
        mt.setPackageStatus(MasterTask.PackageStatus.INVALID);
        MasterTask.getBasicView().enableDownloadPackageAction(true);
        MasterTask.getBasicView().enableUpdateAction(false);
    }

    /**
     * Reports the failure to the viewer and to standard output, then shows a modal error dialog
     * over the basic view.
     */
    public void uncaughtException(Throwable ex) {
        display.println("DownloadTask: " + directory + ": Terminated by Exception: " + ex);
        String message = ExceptionStrings.traceToString(ex);
        System.out.println("DownloadTask terminates by uncaught exception" + MasterTask.NEW_LINE + message);
        display.println(message);
        message = "Acme Firmware Manager is unable to save firmware package "
                + "files.  Try moving the CFM directory to your desktop and running "
                + "the program again.  If you continue to see this error, then use the "
                + " 'save debug info' menu item and send the debug file to "
                + "Acme technical support.";
        JOptionPane.showMessageDialog(MasterTask.getBasicView(), message,
                "Unable to download files", JOptionPane.ERROR_MESSAGE);
    }
}
