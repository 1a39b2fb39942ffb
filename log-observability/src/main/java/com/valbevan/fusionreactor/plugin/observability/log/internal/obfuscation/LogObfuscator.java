package com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation;

import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.config.ILogObfuscationConfig;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
@Service(ILogObfuscator.class)
public class LogObfuscator implements ILogObfuscator {
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ILogObfuscationConfig logObfuscationConfig;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LogService logService;

	public FusionReactorLogEntry obfuscate(FusionReactorLogEntry logEntry) {
		FusionReactorLogEntry retVal = logEntry;
		// The rule count is re-read on each pass, so it comes from the config instance bound at
		// that moment.
		for (int ruleIndex = 0; ruleIndex < logObfuscationConfig.getRulesCount(); ruleIndex++) {
			if (isLogInSensitiveDataList(retVal.getFilepath(), ruleIndex)) {
				// replaceAll treats the pattern as a Java regex and the replacement as a Matcher
				// replacement, so "$1" or a backslash in the replacement text has special meaning.
				String obfuscatedLogMessage = retVal.getText().replaceAll(
						logObfuscationConfig.getPatternsToObfuscate(ruleIndex),
						logObfuscationConfig.getReplacementText(ruleIndex));
				// Only the text changes; every other field is copied from the original entry into
				// a fresh object.
				retVal = new FusionReactorLogEntry(logEntry.getFilepath(), logEntry.getFilename(),
						obfuscatedLogMessage, logEntry.getLevel(), logEntry.getApp(), logEntry.getTraceID(),
						logEntry.getSourceThread(), logEntry.getTimestamp(), logEntry.isScraped(),
						logEntry.getFrDataType());
			} else {
				logService.log(LogService.LOG_DEBUG, "Log message is not from the a filename that is"
						+ " indicated to contain sensitive data.");
			}
		}
		return retVal;
	}

	private boolean isLogInSensitiveDataList(String sourceFilePath, int ruleIndex) {
		// split(",") does not trim, so "a.log, b.log" yields " b.log" with a leading space, and
		// trailing empty entries are dropped.
		String[] targetFilePaths = logObfuscationConfig.getLogFilenames(ruleIndex).split(",");
		return FileUtils.isFileInTargetPaths(sourceFilePath, targetFilePaths);
	}

	protected void bindLogObfuscationConfig(ILogObfuscationConfig logObfuscationConfig) {
		this.logObfuscationConfig = logObfuscationConfig;
	}

	protected void unbindLogObfuscationConfig(ILogObfuscationConfig logObfuscationConfig) {
		// Clearing only when the same instance is passed keeps a newly bound config from being
		// wiped by a late unbind of the old one.
		if (this.logObfuscationConfig == logObfuscationConfig) {
			this.logObfuscationConfig = null;
		}
	}

	protected void bindLogService(LogService logService) {
		this.logService = logService;
	}

	protected void unbindLogService(LogService logService) {
		if (this.logService == logService) {
			this.logService = null;
		}
	}

}
