/*
 * Tests the ZIP-ptc and GZIP-ptc modules end to end. Most tests go through jhove(), which loads a
 * config, dispatches one named module (or none, so JHOVE identifies) over files in a JUnit
 * temporary folder, and returns the text report. The helpers zipFile, gzipFile and textFile build
 * fixtures that share the text() payload. parseWithoutBase calls a module directly, with no JHOVE
 * base. Some tests start the external zip and gzip programs, which must be on the PATH. Assertions
 * match exact report substrings, newlines and indentation included, so any change to the report
 * layout breaks them.
 */
package org.zalmevio.tool.jhove_1_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.harvard.hul.ois.jhove.App;
import edu.harvard.hul.ois.jhove.JhoveBase;
import edu.harvard.hul.ois.jhove.ModuleBase;
import edu.harvard.hul.ois.jhove.RepInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the modules through JHOVE with the shipped config, as its command line does.
 */
public class PTC_ModulesTest {

    /**
     * Resolved against the working directory, so the tests must run from the project root.
     */
    private static final String CONFIG = "conf/jhove.conf";

    /**
     * Matched as substrings of the text handler's report.
     */
    private static final String VALID = "Status: Well-Formed and valid";

    private static final String NOT_WELL_FORMED = "Status: Not well-formed";

    /**
     * Each test gets a fresh folder, deleted afterwards. newFile throws if the name already
     * exists, so helpers that use a fixed name (zipFile, gzipFile) can run only once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Returns JHOVE's text report on the files, or on the module when no file is given. */
    private String jhove(String config, String moduleName, boolean checksums, String... files)
            throws Exception {
        JhoveBase je = new JhoveBase();
        // The config must be loaded before getModule or getHandler can find anything by name.
        je.init(config, null);
        je.setChecksumFlag(checksums);
        File out = tmp.newFile();
        // A null module makes JHOVE try each configured module in turn. A null file list makes it
        // describe the module instead of parsing.
        je.dispatch(App.newAppWithName("Jhove"),
                    moduleName == null ? null : je.getModule(moduleName), null,
                    je.getHandler("text"), out.getPath(), files.length == 0 ? null : files);
        // The handler has finished writing by the time dispatch returns, so the whole report can
        // be read back.
        return Files.readString(out.toPath());
    }

    /** Returns the result of a module that has no JHOVE base. */
    private static RepInfo parseWithoutBase(ModuleBase module, File file) throws Exception {
        // Parse index 0 is the first pass. Only the module's own code sets the result.
        RepInfo info = new RepInfo(file.getPath());
        try (InputStream in = new FileInputStream(file)) {
            module.parse(in, info, 0);
        }
        return info;
    }

    /** Writes a ZIP file with a stored and a deflated entry. */
    private File zipFile() throws Exception {
        File file = tmp.newFile("t.zip");
        byte[] a = "hello\n".getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(a);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            ZipEntry stored = new ZipEntry("a.txt");
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // throws.
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(a.length);
            stored.setCrc(crc.getValue());
            zip.putNextEntry(stored);
            zip.write(a);
            // Uses the default DEFLATED method, so the archive holds one entry of each kind.
            zip.putNextEntry(new ZipEntry("b.txt"));
            zip.write(text().getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }

    private File gzipFile() throws Exception {
        File file = tmp.newFile("b.gz");
        try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(file.toPath()))) {
            gz.write(text().getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }

    private File textFile(String name) throws Exception {
        File file = tmp.newFile(name);
        Files.writeString(file.toPath(), text());
        return file;
    }

    /**
     * 1000 lines "1\n" to "1000\n": 9×2 + 90×3 + 900×4 + 5 = 3893 bytes, repetitive enough to
     * compress.
     */
    private static String text() {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 1000; i++) {
            text.append(i).append('\n');
        }
        return text.toString();
    }

    /** Returns the first line that a program prints. */
    private static String firstLine(String... command) throws Exception {
        // Merging stderr into stdout leaves one pipe to drain.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line = reader.readLine();
            // Reads the rest of the output so the child cannot block on a full pipe before waitFor
            // returns.
            reader.transferTo(Writer.nullWriter());
            assertEquals(0, process.waitFor());
            return line;
        }
    }

    /**
     * If the module hangs on a filled pipe, the damaged-archive case fails at the timeout instead
     * of stalling the build.
     */
    @Test(timeout = 30000)
    public void zipJob() throws Exception {
        // A file: URI reaches the module as the RepInfo URI.
        File zip = zipFile();
        String report = jhove(CONFIG, "ZIP-ptc", false, zip.toURI().toString());
        assertTrue(report, report.contains(VALID));
        assertTrue(report, report.contains("MIMEtype: application/zip"));
        // Deflate needs a minimum extract version of 20, which the report shows as 2.0.
        assertTrue(report, report.contains("  Version: 2.0\n"));
        assertTrue(report, report.contains("Extractor: UnZip\n   Version: 6.00\n"));
        assertTrue(report, report.contains("Encryption: False"));
        assertTrue(report, report.contains("CompressionType: [deflate, store]")
                           || report.contains("CompressionType: [store, deflate]"));
        assertTrue(report, report.contains("EntryCount: 2\n"));

        // Plain text under a .zip name has no end-of-central-directory record.
        report = jhove(CONFIG, "ZIP-ptc", false, textFile("x.zip").getPath());
        assertTrue(report, report.contains(NOT_WELL_FORMED));
        assertTrue(report, report.contains(
                "ErrorMessage: End-of-central-directory signature not found."));

        // A module built with its no-argument constructor still parses without any JHOVE base or
        // config.
        assertEquals(RepInfo.TRUE, parseWithoutBase(new PTC_ZipModule_1_1(), zip).getWellFormed());

        // An entry of nine digits' size widens the listing's size column.
        File large = tmp.newFile("large.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(large.toPath()))) {
            out.putNextEntry(new ZipEntry("zeros"));
            // 100 × 1,000,000 zero bytes = 100,000,000, a nine-digit size. The entry is deflated
            // only, so one method is listed.
            for (int i = 0; i < 100; i++) {
                out.write(new byte[1000000]);
            }
        }
        report = jhove(CONFIG, "ZIP-ptc", false, large.getPath());
        assertTrue(report, report.contains("CompressionType: [deflate]"));

        // Central extra fields longer than their room: unzip -Z -v writes an error for each
        // entry to its standard error, far more than a pipe holds.
        File damaged = tmp.newFile("damaged.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(damaged.toPath()))) {
            for (int i = 0; i < 1000; i++) {
                ZipEntry entry = new ZipEntry("e" + i);
                // The extra field's header declares four data bytes, and four zero bytes follow.
                entry.setExtra(new byte[] { 0x66, 0x66, 4, 0, 0, 0, 0, 0 });
                out.putNextEntry(entry);
            }
        }
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(damaged.toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // The end-of-central-directory record is 22 bytes when there is no comment, and its
        // central-directory offset sits 16 bytes in, that is 6 bytes before the end. Scanning from
        // that offset changes only the central headers and leaves the local headers intact.
        for (int i = bytes.getInt(bytes.capacity() - 6); i < bytes.capacity() - 4; i++) {
            if (bytes.getInt(i) == 0x00046666) {
                // Raises the declared data size from 4 to 200, past the end of the field.
                bytes.put(i + 2, (byte) 200);
            }
        }
        Files.write(damaged.toPath(), bytes.array());
        report = jhove(CONFIG, "ZIP-ptc", false, damaged.getPath());
        // All 1000 entries must still be counted despite the flood of errors.
        assertTrue(report, report.contains("EntryCount: 1000\n"));
    }

    @Test
    public void zipVersionIsTheRoundedMinimumToExtract() throws Exception {
        // Only the path is made here. The external zip program creates the archive, and -j stores
        // the entry without its directory.
        File zip = new File(tmp.getRoot(), "bz.zip");
        File entry = textFile("b.txt");
        Process process = new ProcessBuilder("zip", "-q", "-j", "-Z", "bzip2",
                                             zip.getPath(), entry.getPath()).start();
        assertEquals(0, process.waitFor());
        String report = jhove(CONFIG, "ZIP-ptc", false, zip.getPath());
        assertTrue(report, report.contains(VALID));
        // A bzip2 entry needs a minimum extract version of 46, shown as 4.6.
        assertTrue(report, report.contains("  Version: 4.6\n"));
    }

    @Test
    public void gzipJob() throws Exception {
        // The second space-separated word of gzip's first output line is taken as its version.
        String[] version = firstLine("gzip", "-V").split(" ");
        File gzip = gzipFile();
        String report = jhove(CONFIG, "GZIP-ptc", false, gzip.getPath());
        assertTrue(report, report.contains(VALID));
        assertTrue(report, report.contains("MIMEtype: application/x-gzip"));
        assertTrue(report, report.contains("Extractor: gzip\n   Version: " + version[1] + "\n"));
        assertTrue(report, report.contains("CompressionType: deflate"));
        assertTrue(report, report.contains("EntryCount: 1"));
        // A clean run adds no message lines at all.
        assertFalse(report, report.contains("Message"));

        report = jhove(CONFIG, "GZIP-ptc", false, textFile("x.gz").getPath());
        assertTrue(report, report.contains(NOT_WELL_FORMED));

        assertEquals(RepInfo.TRUE, parseWithoutBase(new PTC_GzipModule_1_1(), gzip).getWellFormed());
    }

    @Test
    public void checksumsOfWellFormedFilesOnly() throws Exception {
        for (File file : new File[] { zipFile(), gzipFile() }) {
            // Picks the module from the extension of each fixture.
            String module = file.getName().endsWith(".zip") ? "ZIP-ptc" : "GZIP-ptc";
            String report = jhove(CONFIG, module, true, file.getPath());
            byte[] data = Files.readAllBytes(file.toPath());
            CRC32 crc = new CRC32();
            crc.update(data);
            HexFormat hex = HexFormat.of();
            // CRC32 appears as eight lowercase hex digits. HexFormat.of() gives lowercase for the
            // MD5 and SHA-1 digests too.
            assertTrue(report, report.contains(
                    String.format("Checksum: %08x\n   Type: CRC32", crc.getValue())));
            assertTrue(report, report.contains("Checksum: "
                    + hex.formatHex(MessageDigest.getInstance("MD5").digest(data))
                    + "\n   Type: MD5"));
            assertTrue(report, report.contains("Checksum: "
                    + hex.formatHex(MessageDigest.getInstance("SHA-1").digest(data))
                    + "\n   Type: SHA-1"));

            // The name differs on each pass, so newFile does not clash.
            report = jhove(CONFIG, module, true, textFile("x." + module).getPath());
            assertTrue(report, report.contains(NOT_WELL_FORMED));
            // A file that is not well-formed gets no checksum lines.
            assertFalse(report, report.contains("Checksum"));
        }
    }

    @Test
    public void configParamNamesTheProgram() throws Exception {
        File config = tmp.newFile("jhove.conf");
        // Appends a param after every class element, so both modules are set up with a path to a
        // program that does not exist.
        Files.writeString(config.toPath(), Files.readString(new File(CONFIG).toPath())
                .replace("</class>", "</class><param>/nonexistent/program</param>"));
        for (File file : new File[] { zipFile(), gzipFile() }) {
            String module = file.getName().endsWith(".zip") ? "ZIP-ptc" : "GZIP-ptc";
            String report = jhove(config.getPath(), module, false, file.getPath());
            assertTrue(report, report.contains(NOT_WELL_FORMED));
            assertTrue(report, report.contains(
                    "ErrorMessage: Cannot run program \"/nonexistent/program\""));
        }
    }

    @Test
    public void describeModules() throws Exception {
        for (String module : new String[] { "ZIP-ptc", "GZIP-ptc" }) {
            // With no file, the report describes the module.
            String report = jhove(CONFIG, module, false);
            assertTrue(report, report.contains("Module: " + module + "\n  Release: 1.1\n"
                                               + "  Date: 2006-12-20\n"));
            assertTrue(report, report.contains("Vendor: Example Archive\n   Type: Non-profit"));
            assertTrue(report, report.contains("Rights: Copyright 2006 by Example Archive."));
        }
        String report = jhove(CONFIG, "GZIP-ptc", false);
        // The GZIP module lists both extensions.
        assertTrue(report, report.contains("File extension: .gz"));
        assertTrue(report, report.contains("File extension: .tgz"));
    }

    @Test
    public void identifyWithoutNamingAModule() throws Exception {
        // With no module named, each file should be claimed by the module for its format, and
        // neither is reported as not well-formed.
        String report = jhove(CONFIG, null, false, zipFile().getPath(), gzipFile().getPath());
        assertTrue(report, report.contains("ReportingModule: ZIP-ptc"));
        assertTrue(report, report.contains("ReportingModule: GZIP-ptc"));
        assertFalse(report, report.contains("Not well-formed"));
    }
}
