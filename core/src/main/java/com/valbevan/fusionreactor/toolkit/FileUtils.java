package com.valbevan.fusionreactor.toolkit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Utility methods for File related operations
 */
public class FileUtils {

    /**
     * getPathMatcher needs this prefix to select glob syntax rather than regex.
     */
    public static final String GLOB_PREFIX = "glob:";

    private FileUtils() {
    }

    /**
     * Read a file in UTF8
     *
     * @param file the file to read
     * @return the contents of the file
     * @throws IOException if there was an error reading the file
     */
    public static String readFile(File file) throws IOException {
        return readFile(file, StandardCharsets.UTF_8);
    }

    /**
     * Read a file contents
     *
     * @param file    the file to read
     * @param csName  the charset name to decode with
     * @return the contents of the file
     * @throws IOException if there was an error reading the file
     */
    public static String readFile(File file, String csName) throws IOException {
        Charset charSet = Charset.forName(csName);
        return readFile(file, charSet);
    }

    /**
     * Read a file contents
     *
     * @param file    the file to read
     * @param charSet the charset to decode with
     * @return the contents of the file
     * @throws IOException if there was an error reading the file
     */
    public static String readFile(File file, Charset charSet) throws IOException {
        // The stream opened here is closed by the overload that reads it.
        return readFile(new FileInputStream(file), charSet);
    }

    /**
     * Read from a file stream.
     * <p>
     * Will close the stream after reading the contents
     *
     * @param file    input stream to read from
     * @param charSet charset to use when decoding the contents
     * @return the contents of the stream
     * @throws IOException if there was an error reading the stream
     */
    public static String readFile(FileInputStream file, Charset charSet) throws IOException {
        // Try-with-resources closes the reader, and with it the caller's stream, even when reading
        // fails.
        try (final Reader reader = new BufferedReader(new InputStreamReader(file, charSet))) {
            final StringBuilder builder = new StringBuilder();

            final char[] buf = new char[8192];
            int readCount;
            // read returns -1 only at end of stream, so an empty file yields an empty string.
            while ((readCount = reader.read(buf, 0, buf.length)) >= 0) {
                builder.append(buf, 0, readCount);
            }

            return builder.toString();
        }
    }

    /**
     * Read a file, line by line.
     *
     * @param file file to read
     * @return lines in the file
     * @throws IOException if there was an error reading the file
     */
    public static Collection<String> readLines(final File file) throws IOException {
        // The stream is closed by readLines once all lines are read.
        return readLines(new FileInputStream(file));
    }

    /**
     * Read the contents of the stream line by line, using UTF-8 decoding
     *
     * @param input the stream to read
     * @return lines in the file
     * @throws IOException if there was an error reading the stream
     */
    public static Collection<String> readLines(final InputStream input) throws IOException {
        return readLines(input, StandardCharsets.UTF_8);
    }

    /**
     * Read the contents of the stream line by line, using the specified charset
     *
     * @param input   the stream to read
     * @param charSet the name of the decoding chararcter set
     * @return lines in the file
     * @throws IOException if there was an error reading the stream
     */
    public static Collection<String> readLines(final InputStream input, final String charSet) throws IOException {
        return readLines(input, Charset.forName(charSet));
    }

    /**
     * Read the contents of the stream line by line, using the specified <code>charSet</code>
     *
     * @param input   the stream to read
     * @param charSet the decoding character set
     * @return lines in the file
     * @throws IOException if there wa an error reading the stream
     */
    public static Collection<String> readLines(final InputStream input, final Charset charSet) throws IOException {
        String line;
        final List<String> strings = new ArrayList<>();
        // Line terminators are stripped. A last line without a terminator is still returned, and
        // an empty stream gives an empty list.
        try (final BufferedReader br = new BufferedReader(new InputStreamReader(input, charSet))) {
            while ((line = br.readLine()) != null) {
                strings.add(line);
            }
        }
        return strings;
    }

    /**
     * Write the body to a file using UTF-8
     *
     * @param file the file to write
     * @param body the body to write
     * @throws IOException if unable to write to the file
     */
    public static void writeFile(File file, String body) throws IOException {
        writeFile(file, body, StandardCharsets.UTF_8);
    }

    /**
     * Write the body to a file using the specified charset nane
     *
     * @param file    the file to write to
     * @param body    the body to write
     * @param csName  the name of the charset to use when encoding the body
     * @throws IOException if unable to write to the file
     */
    public static void writeFile(File file, String body, String csName) throws IOException {
        Charset charSet = Charset.forName(csName);
        writeFile(file, body, charSet);
    }

    /**
     * Write the body to a file using the specified chracter set
     *
     * @param file    the file to write to
     * @param body    the body to write
     * @param charSet the charset to use to encode the body
     * @throws IOException if unable to write to the file
     */
    public static void writeFile(File file, String body, Charset charSet) throws IOException {
        // An existing file is truncated. Resources close in reverse order, so the BufferedWriter
        // flushes before the file stream closes.
        try (final FileOutputStream fout = new FileOutputStream(file);
             final OutputStreamWriter streamWriter = new OutputStreamWriter(fout, charSet);
             final BufferedWriter out = new BufferedWriter(streamWriter)) {
            out.append(body);
        }
    }

    /**
     * Generates MD5 checksum
     *
     * @return byte array that stores MD5 checksum
     */
    public static byte[] generateMD5Checksum(File file) throws IOException, NoSuchAlgorithmException {
        final byte[] b;
        try (InputStream fis = new FileInputStream(file)) {
            final byte[] buffer = new byte[8096];

            final MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // The loop ends only when read returns -1; zero-length reads add nothing to the
            // digest.
            while (numRead != -1) {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            }
            b = complete.digest();
        }
        return b;
    }

    /**
     * Generates MD5 checksum in Hex
     *
     * @return String that stores MD5 checksum in Hex
     */
    public static String getMD5Checksum(File file) throws IOException {
        try {
            byte[] b = generateMD5Checksum(file);
            StringBuilder result = new StringBuilder();

            for (byte aB : b) {
                // Masking with 0xFF turns the signed byte into 0..255, e.g. byte -1 gives "ff".
                // Single digits are zero-padded, e.g. 10 gives "0a", so a 16-byte MD5 always
                // yields 32 hex characters.
                String hex = Integer.toHexString(0xFF & aB);
                if (hex.length() == 1) {
                    result.append('0');
                }
                result.append(hex);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException nsae) {
            // MD5 must exist on every Java platform, so this only adapts the checked exception to
            // the method's IOException.
            throw new IOException(nsae);
        }
    }

    /**
     * Gzip the content
     *
     * @param content the content to gzip
     * @return gzipped content
     * @throws IOException if there was an error compressing the content
     */
    public static byte[] gzipCompress(byte[] content) throws IOException {
        // The initial capacity is only a sizing hint; the buffer grows as needed.
        try (final ByteArrayOutputStream byteStream = new ByteArrayOutputStream(content.length)) {
            // The gzip stream must be closed before toByteArray so its trailer is written; reading
            // earlier gives incomplete output.
            try (GZIPOutputStream zipStream = new GZIPOutputStream(byteStream)) {
                zipStream.write(content);
            }
            return byteStream.toByteArray();
        }
    }

    /**
     * Poll files with a <code>filePathPattern</code> which may be a fully-qualified path to a file, or a fully-qualified glob pattern
     * Valid values:
     * Traverse the file system in "root" path and include a log file
     * ex: C:\\logs\\service.log
     * ex: /tmp/logs/service.log
     * <p>
     * Traverse the file system in "logs" path and include a log file
     * For example: C:\\*\\logs\\service.log
     * <p>
     * Recursively traverse the file system in "root" path and include a log file for ANY file name
     * For example: C:\\logs\\**.log
     *
     * @param filePathPatterns The fully-qualified file path or glob pattern. ex: C:\\**.log;C:\\**.txt
     * @return The list of matched files
     * @throws IOException if unable to traverse files
     */
    public static List<File> pollFiles(final String[] filePathPatterns) throws IOException {

        List<File> pathFiles = new ArrayList<>();

        for (String filePathPattern : filePathPatterns) {

            filePathPattern = filePathPattern.trim();
            // Patterns are trimmed, and blank ones are skipped rather than walked.
            if (filePathPattern.isEmpty()) continue;

            final PollingFileVisitor fileVisitor = new PollingFileVisitor(filePathPattern);
            // The walk starts at the deepest folder before any glob segment, not at the file
            // system root.
            Files.walkFileTree(fileVisitor.getStartingFolder(), fileVisitor);

            final List<File> files = fileVisitor.getMatchedFiles();
            // A file matched by several patterns is added once per pattern.
            pathFiles.addAll(files);
        }
        return pathFiles;
    }

    /**
     * Poll files with a <code>filePathPatterns</code> which may be a fully-qualified path to a file, or a fully-qualified glob pattern,
     * for more details see {@link FileUtils#pollFiles(String[])}
     *
     * @param filePathPatterns The fully-qualified file path or glob pattern. ex: C:\\**.log;C:\\**.txt
     * @return The list of matched files paths
     * @throws IOException if unable to traverse file system
     * @see FileUtils#pollFiles(String[])
     */
    public static List<String> pollFilePaths(final String[] filePathPatterns) throws IOException {
        final List<String> filePaths = new ArrayList<>();
        List<File> files = pollFiles(filePathPatterns);
        for (File f : files) {
            filePaths.add(f.getAbsolutePath());
        }
        return filePaths;
    }


    /**
     * Is the <code>sourceFilePath</code> in the list of <code>targetFilePaths</code>
     *
     * @param sourceFilePath  source file path
     * @param targetFilePaths target file paths to check that the <code>sourceFilePath</code> file is within
     * @return true if the  <code>sourceFilePath</code> is found
     */
    public static boolean isFileInTargetPaths(final String sourceFilePath, final String[] targetFilePaths) {
        // A null or empty source path never matches, and the targets are not examined.
        if (sourceFilePath != null && !sourceFilePath.isEmpty()) {
            for (String filePath : targetFilePaths) {
                // On Windows each backslash is doubled because glob syntax treats a backslash as
                // an escape, e.g. C:\logs\*.log becomes C:\\logs\\*.log.
                String filePathPattern = OSUtils.isWindows() ? filePath.trim().replace("\\", "\\\\") : filePath.trim();
                PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher(GLOB_PREFIX + filePathPattern);
                if (pathMatcher.matches(Paths.get(sourceFilePath))) {
                    return true;
                }
            }
        }
        return false;
    }
}
