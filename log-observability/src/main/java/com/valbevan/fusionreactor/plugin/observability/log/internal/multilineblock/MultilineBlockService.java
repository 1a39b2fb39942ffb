/*
 * Joins consecutive log lines from the same file path into one entry, holding at most one pending
 * block per path in a concurrent map. A block starts when a line from a configured file matches a
 * rule's pattern, and it grows while a line's match result equals the rule's lookahead flag, up to
 * a line cap. A block leaves the map when LogAPI flushes it through getRolledUpLog, or when
 * cleanStaleLogs finds that no line has been appended for the rollup rate.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock;

import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.config.IMultilineBlockConfig;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IMultilineBlockService.class)
public class MultilineBlockService implements IMultilineBlockService {
    /**
     * Nanoseconds per millisecond, used to compare System.nanoTime differences with the rollup
     * rate, which is in milliseconds.
     */
    private final static long TO_NANO_SECONDS = 1_000_000;
    /**
     * Read once when the class loads from a system property, with a default of 5000 ms.
     */
    private final static long LOG_ROLLUP_RATE = Long.getLong("fr.observability.log.rollup.rate", 5_000); // in milliseconds
    /**
     * Once a block holds this many lines, shouldRollup returns false for its path, which makes
     * LogAPI flush it.
     */
    private final static long LOG_ROLLUP_LINES = Long.getLong("fr.observability.log.rollup.lines", 200); // maximum number of lines in each rolled up log

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMultilineBlockConfig multilineBlockConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;

    /**
     * Keyed by file path, so lines from different files never join, even when they share a rule.
     */
    private ConcurrentMap<String, RolledUpLog> rolledUpLogs;

    protected void activate(ComponentContext context) throws IOException {
        rolledUpLogs = new ConcurrentHashMap<>();
    }

    @Override
    public boolean shouldRollup(FusionReactorLogEntry log) {
        boolean shouldRollup = false;

        // Loop through all the currently available rules
        for (int i = 0; i < multilineBlockConfig.getRulesCount() && !shouldRollup; i++) {
            // check to see if the log filepath we are checking comes from a user defined filepath
            // split the multiple user defined file names and check for a match
            String[] logFilenames = multilineBlockConfig.getLogFilenames(i).split(",");
            String logLine = log.getText();
            String userDefinedRegexPattern = multilineBlockConfig.getRegexPattern(i);
            boolean doesLogLineMatchExpression = logLine.matches(userDefinedRegexPattern);

            // With no pending block, a line starts one only if it comes from a configured file and
            // matches the pattern.
            if (!rolledUpLogs.containsKey(log.getFilepath())) {
                shouldRollup =
                        FileUtils.isFileInTargetPaths(log.getFilepath(), logFilenames) && doesLogLineMatchExpression;
            } else {
                // A full block returns false at once, so no later rule can extend it.
                if (rolledUpLogs.get(log.getFilepath()).getLinesCount() >= LOG_ROLLUP_LINES) {
                    // Log has too many lines already, we can't make it any bigger
                    // Set shouldRollup to always be false
                    return shouldRollup;
                } else {
                    // A lookahead flag of true extends the block with matching lines; false
                    // extends it with non-matching lines, and a matching line ends it.
                    shouldRollup =
                            FileUtils.isFileInTargetPaths(log.getFilepath(), logFilenames) && (doesLogLineMatchExpression == multilineBlockConfig.shouldPositivelyLookahead(i));
                }
            }
        }
        return shouldRollup;
    }

    @Override
    public void rollupLog(FusionReactorLogEntry log) {
        // An append adds a newline, adds one to the count and resets the idle timer; a new block
        // starts with a count of 1 and the first line's metadata.
        if (rolledUpLogs.containsKey(log.getFilepath())) {
            rolledUpLogs.get(log.getFilepath()).addRollupLineToText(log.getText());
        } else {
            rolledUpLogs.put(log.getFilepath(), new RolledUpLog(log, System.nanoTime(), 1));
        }
    }

    @Override
    public FusionReactorLogEntry getRolledUpLog(FusionReactorLogEntry log) {
        // remove takes the block out atomically, so a block is returned at most once, whether here
        // or by cleanStaleLogs.
        RolledUpLog rolledUpLog = rolledUpLogs.remove(log.getFilepath());
        if (rolledUpLog != null) {
            return rolledUpLog.getLog();
        } else {
            return null;
        }
    }

    @Override
    public List<FusionReactorLogEntry> cleanStaleLogs() {
        List<FusionReactorLogEntry> staleLogs = new ArrayList<>();
        // The entry set of the concurrent map allows removal while it is being iterated.
        for (Map.Entry<String, RolledUpLog> entry : rolledUpLogs.entrySet()) {
            // Idle time counts from the last appended line. For example, with the 5000 ms default,
            // a block last extended 6 s ago gives 6e9 ≥ 5e9 ns and is flushed.
            if (System.nanoTime() - entry.getValue().getInternalTimestamp() >= (LOG_ROLLUP_RATE * TO_NANO_SECONDS)) {
                staleLogs.add(rolledUpLogs.remove(entry.getKey()).getLog());
            }

        }
        return staleLogs;
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void bindMultilineBlockConfig(final IMultilineBlockConfig multilineBlockConfig) {
        this.multilineBlockConfig = multilineBlockConfig;
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void unbindMultilineBlockConfig(final IMultilineBlockConfig multilineBlockConfig) {
        // The field is cleared only for the instance that is currently bound, so a replacement
        // survives a late unbind.
        if (this.multilineBlockConfig == multilineBlockConfig) {
            this.multilineBlockConfig = null;
        }
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void bindLogService(final LogService logService) {
        this.logService = logService;
    }

    @SuppressWarnings("ACHECKSTYLE")
    protected void unbindLogService(final LogService logService) {
        if (this.logService == logService) {
            this.logService = null;
        }
    }
}
