/*
 * Tests SignExecutable.main end to end. Each test creates a PKCS12 keystore with keytool, passes
 * the signing settings as system properties, writes a stub exe into an fxbundler folder under the
 * temp directory, and counts its signatures with jsign's PEFile afterwards.
 */
package za.co.sb.launcher.bolappexe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import net.jsign.pe.PEFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignExecutableTest {

    @TempDir
    File temp;

    /**
     * The key password stays fixed while storepass varies, so a test can supply a wrong store
     * password. java.io.tmpdir points at temp, where the fxbundler folders are created.
     */
    private void properties(String storepass) throws Exception {
        File keystore = new File(temp, "keystore.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-dname", "CN=Test", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A failed keytool run would otherwise surface later as unrelated signing failures.
        assertEquals(0, keytool.waitFor());
        System.setProperty("java.io.tmpdir", temp.getPath());
        System.setProperty("name", "Business Online SA");
        System.setProperty("url", "https://example.com");
        System.setProperty("alias", "test");
        System.setProperty("storepass", storepass);
        System.setProperty("keypass", "secret");
        System.setProperty("keystore", keystore.getPath());
    }

    private static File exe(File bundler) throws Exception {
        File dir = new File(bundler, "images/win-exe.image/Business Online SA");
        dir.mkdirs();
        // PE header fields are little-endian, so the buffer must be too.
        ByteBuffer pe = ByteBuffer.allocate(312).order(ByteOrder.LITTLE_ENDIAN);
        pe.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3C, 0x40).putInt(0x40, 0x4550);
        pe.putShort(0x44, (short) 0x14C).putShort(0x54, (short) 0xE0).putShort(0x58, (short) 0x10B).putInt(0xB4, 16);
        File file = new File(dir, "Business Online SA.exe");
        Files.write(file.toPath(), pe.array());
        return file;
    }

    private static int signatures(File file) throws Exception {
        // try-with-resources releases the exe file after counting.
        try (PEFile pe = new PEFile(file)) {
            return pe.getSignatures().size();
        }
    }

    @Test
    void waitsForTheExeInTheNewestBundlerFolderAndSignsIt() throws Exception {
        properties("secret");
        File older = new File(temp, "fxbundler1");
        File olderExe = exe(older);
        // Backdating by a minute makes fxbundler2 clearly the newest folder.
        older.setLastModified(System.currentTimeMillis() - 60000);
        File newer = new File(temp, "fxbundler2");
        newer.mkdir();

        Thread run = new Thread(new Runnable() {
            public void run() {
                SignExecutable.main(new String[0]);
            }
        });
        run.start();
        // The exe appears only after main has started, so main must wait for it.
        Thread.sleep(1000);
        File newerExe = exe(newer);
        // The join is bounded at 60 seconds so a hang cannot stall the suite.
        run.join(60000);

        assertEquals(1, signatures(newerExe));
        assertEquals(0, signatures(olderExe));
    }

    @Test
    void wrongStorepassLeavesTheExeUnsignedAndExitsWith1() throws Exception {
        properties("wrong");
        File file = exe(new File(temp, "fxbundler"));
        ProcessBuilder java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"));
        // A child JVM does not see this JVM's system properties, so each is passed as -D.
        for (String name : new String[] {"java.io.tmpdir", "name", "url", "alias", "storepass", "keypass", "keystore"}) {
            java.command().add("-D" + name + "=" + System.getProperty(name));
        }
        java.command().add(SignExecutable.class.getName());

        // A separate process lets the test read the exit status of 1.
        assertEquals(1, java.directory(temp).inheritIO().start().waitFor());
        assertEquals(0, signatures(file));
    }
}
