/*
 * Waits for an installer build to leave an .exe in the system temp directory, then signs it with
 * jsign's Ant task using settings read from system properties. main routes logging to signing.log
 * and polls findExe every two seconds, for up to ten minutes, against the newest folder whose name
 * starts with "fxbundler". It exits with status 1 on timeout or on a signing failure, and leaves
 * the file read-only afterwards.
 */
package za.co.sb.launcher.bolappexe;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.jsign.PESignerTask;

import org.apache.tools.ant.Project;

public class SignExecutable {

    private static final Logger logger = Logger.getLogger(SignExecutable.class.getName());

    public static void main(String[] args) {
        try {
            // Passing false overwrites signing.log on each run; if this setup fails, messages
            // still go to the default handlers.
            FileHandler fileHandler = new FileHandler("signing.log", false);
            fileHandler.setFormatter(new SimpleFormatter());
            logger.addHandler(fileHandler);
            logger.setUseParentHandlers(false);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to set up file logging", e);
        }

        String tempDir = System.getProperty("java.io.tmpdir");
        File tempFolder = new File(tempDir);

        File exeFile = null;
        long startTime = System.currentTimeMillis();
        // 10 * 60 * 1000 = 600000 ms, so with 2-second sleeps the loop makes roughly 300 checks at
        // most.
        long timeout = 10 * 60 * 1000; // 10 minutes

        // Each pass searches only the newest fxbundler folder, so an exe in an older folder is
        // never found.
        while (exeFile == null && (System.currentTimeMillis() - startTime) < timeout) {
            //content of the temp dir now. same as terminal command echo %TEMP% in windows
            File[] fxDirs = tempFolder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // Match folders starting with "fxbundler" at the parent level
                    return name.startsWith("fxbundler") && new File(dir, name).isDirectory();
                }
            });

            if (fxDirs != null && fxDirs.length > 0) {
                // Sort the fxDirs array by last modified date in decreasing order
                Arrays.sort(fxDirs, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        // Comparing the sign of the long difference avoids casting it to int,
                        // which could overflow; putting f2 first sorts newest first, so fxDirs[0]
                        // is the latest folder.
                        long diff = f2.lastModified() - f1.lastModified();
                        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                    }
                });
                exeFile = findExe(fxDirs[0]);
            }
            if (exeFile == null) {
                logger.info("Waiting for EXE to be created...");
                try {
                    Thread.sleep(2000); // Wait for 2 seconds before checking again
                } catch (InterruptedException e) {
                    logger.log(Level.WARNING, "Thread interrupted while waiting for EXE", e);
                }
            }
        }

        if (exeFile == null) {
            logger.severe("Timeout reached. EXE file not found within 10 minutes.");
            System.exit(1);
        }

        logger.info("Found EXE: " + exeFile.getAbsolutePath());

        // The exe is made writable so the signer can modify the file.
        exeFile.setWritable(true);

        Project project = new Project();
        project.init();

        PESignerTask signTask = new PESignerTask();
        signTask.setProject(project);
        signTask.setFile(exeFile);
        signTask.setName(System.getProperty("name"));
        signTask.setUrl(System.getProperty("url"));
        signTask.setAlias(System.getProperty("alias"));
        signTask.setStorepass(System.getProperty("storepass"));
        signTask.setKeypass(System.getProperty("keypass"));
        // If the keystore property is absent, new File(null) throws before the try block is
        // reached.
        signTask.setKeystore(new File(System.getProperty("keystore")));

        try {
            signTask.execute();
            logger.info("Executable signed successfully.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error during signing", e);
            // System.exit skips the later setWritable(false), so it is repeated here.
            exeFile.setWritable(false);
            System.exit(1);
        }

        exeFile.setWritable(false);
    }

    private static File findExe(File dir) {
        // Check if the exe file exists in the specified folder structure
        dir = new File(dir, "images/win-exe.image/Business Online SA");
        File[] files = dir.listFiles();
        // A missing folder gives null, which makes main wait and check again.
        if (files == null) return null;
        for (File file : files) {
            // The first .exe in listing order wins, and the match ignores case.
            if (!file.isDirectory() && file.getName().toLowerCase().endsWith(".exe")) {
                return file;
            }
        }
        return null;
    }
}
