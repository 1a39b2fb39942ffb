package com.valbevan.fusionreactor.toolkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PollingFileVisitor extends SimpleFileVisitor<Path> {

  /**
   * A path segment containing any of these characters is treated as a glob rather than a literal
   * folder name.
   */
  private static final Pattern VALID_GLOB = Pattern.compile("([!{@(+\\[*?])");
  /**
   * split takes a regex, and a lone Windows backslash is not a valid pattern, so the separator is
   * quoted.
   */
  private static final String FILE_SEPARATOR = Pattern.quote(File.separator);
  private final String filePathPattern;
  private final PathMatcher filePathMatcher;
  private final List<File> matches;

  public PollingFileVisitor(final String filePathPattern) {
    this.filePathPattern = OSUtils.isWindows() ? filePathPattern.replace("\\", "\\\\") : filePathPattern;
    this.filePathMatcher = FileSystems.getDefault().getPathMatcher(FileUtils.GLOB_PREFIX + this.filePathPattern);
    this.matches = new ArrayList<>();
  }

  @Override
  public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
    if (filePathMatcher.matches(filePath) && Files.isReadable(filePath)) {
      this.matches.add(filePath.toFile());
    }

    return super.visitFile(filePath, attrs);
  }

  @Override
  public FileVisitResult visitFileFailed(Path filePath, IOException e) throws IOException {
    // A failure is rethrown only when the failing file's name appears in the pattern. Other
    // unreadable files are skipped so they do not abort the walk.
    return filePathPattern.contains(filePath.getFileName().toString()) ? super.visitFileFailed(filePath, e) : FileVisitResult.CONTINUE;
  }

  /**
   * Get the starting folder to traverse the file system.
   *
   * @return The starting folder
   */
  public Path getStartingFolder() {

    final StringBuilder containingDirectory = new StringBuilder();
    final String[] pathNodes = filePathPattern.split(FILE_SEPARATOR);
    int splitLength = pathNodes.length;

    for (int i = 0; i < splitLength; i++) {
      String node = pathNodes[i];
      final Matcher matcher = VALID_GLOB.matcher(node);

      // Stops at the first glob segment or at the final segment, then drops the trailing
      // separator. For example /tmp/logs/service.log gives "/", "/tmp/", "/tmp/logs/" and finally
      // /tmp/logs. The root "/" keeps its separator, and a pattern with no folder before its
      // first glob or its file name starts in the working folder ("").
      if (matcher.find() || i == splitLength - 1) {
        if (containingDirectory.length() > 1) {
          containingDirectory.deleteCharAt(containingDirectory.lastIndexOf(File.separator));
        }
        break;
      }

      containingDirectory.append(node).append(File.separator);
    }

    return Paths.get(containingDirectory.toString());
  }

  /**
   * Get the matched files.
   *
   * @return The matched files
   */
  public List<File> getMatchedFiles() {
    return this.matches;
  }
}
