/*
 * Runs LogLocationFactory against a real temporary directory. It expects no location before the
 * logs folder exists, the two ColdFusion files once it does, and none for an unknown server with
 * no home.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.servers;

import com.valbevan.fusionreactor.server.discovery.api.Server;
import com.valbevan.fusionreactor.server.discovery.api.ServerInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class LogLocationFactoryTest {

    @Test
    public void coldFusionHasItsOutAndErrorLogsAndAnUnknownServerNone() throws Exception {
        File home = Files.createTempDirectory("cfusion").toFile();
        File logs = new File(home, "logs");

        // no logs folder (yet): nothing to poll
        assertArrayEquals(new String[0], LogLocationFactory.getServerLogLocation(new ServerInfo(Server.COLDFUSION, home.getPath())).getLocation());
        // The folder is created between two calls, which shows the directory check runs on each
        // call and not just once.
        logs.mkdir();
        // assertArrayEquals compares order, so the out log must come before the error log.
        assertArrayEquals(new String[] {logs + File.separator + "coldfusion-out.log", logs + File.separator + "coldfusion-error.log"},
                LogLocationFactory.getServerLogLocation(new ServerInfo(Server.COLDFUSION, home.getPath())).getLocation());
        assertArrayEquals(new String[0], LogLocationFactory.getServerLogLocation(new ServerInfo(Server.UNKNOWN, null)).getLocation());
        // The logs folder is deleted before home because File.delete removes only empty
        // directories.
        logs.delete();
        home.delete();
    }
}
