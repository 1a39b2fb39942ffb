/*
 * Reports where the agent's log folder is and lists the files in it, both taken from the folder
 * that FusionLoggerServiceHook returns.
 */
package com.valbevan.fusionreactor.agent.services;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.ILogLookupService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The agent's {@link ILogLookupService}: the files of the agent's log folder.
 */
public class LogLookupService implements ILogLookupService {

    @Override
    public String getDefaultFrLogsFolder() {
        return FusionLoggerServiceHook.getLogFolder().getAbsolutePath();
    }

    @Override
    public List<String> listFullFilepathNames() throws IOException {
        File folder = FusionLoggerServiceHook.getLogFolder();
        // A folder that is missing or is not a directory yields an empty list, not an IOException
        // from Files.list.
        if (!folder.isDirectory()) {
            return new ArrayList<>();
        }
        // try-with-resources closes the directory stream that Files.list opens. Subfolders are
        // dropped, and the absolute paths are sorted as strings, so repeated calls give a stable
        // order.
        try (Stream<Path> files = Files.list(folder.toPath())) {
            return files.filter(Files::isRegularFile).map(path -> path.toAbsolutePath().toString()).sorted().collect(Collectors.toList());
        }
    }
}
