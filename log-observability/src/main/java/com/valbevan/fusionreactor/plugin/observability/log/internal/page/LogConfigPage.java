/*
 * Builds the log configuration page as JSON and applies its form values to the injected config
 * services. doCommand reads the request's parameters and builds four sections into one form: send
 * level, shipping groups, scrape paths and exclusions. It then appends results for any test button
 * that was pressed to the selected tab. If "save" is present, save() writes the form values to the
 * services, and its success response replaces the page as the output. The test actions use the
 * submitted, unsaved form values. The other views read the stored config.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.page;

import com.valbevan.fusionreactor.capi.log.ILogLookupService;
import com.valbevan.fusionreactor.plugin.observability.log.internal.config.ILogConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions.config.ILogExclusionConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.ILogScraper;
import com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.config.IScrapeConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.shipper.ILogGroupConfig;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ButtonField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;
import com.valbevan.fusionreactor.toolkit.FileUtils;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * The plugin contributor for Log Config page
 */
@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
public class LogConfigPage extends PageContributorImpl {

	/**
	 * Shows sizes with exactly two decimals, e.g. 1536 bytes / 1024 prints as 1.50.
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");

	/**
	 * Returned by getPageUrlId and used to build every button and submit link, so those requests
	 * come back to this page.
	 */
	public static final String PAGE_URL = "observability_log_config";

	private static final String LINE_BREAK = "<br/>";

	/**
	 * Matches a slash or backslash followed by a run of characters, none of them followed by a
	 * separator, up to the end. That is the last path segment with its leading separator, e.g.
	 * "/run1" in "/opt/fr/log/run1".
	 */
	private static final String LAST_FOLDER_REGEX = "[/\\\\](?:.(?![/\\\\]))+$";

	private static final String CLOSE_HTML_LIST_ITEM = "</li>";

	private static final String CLOSE_HTML_UNORDERED_LIST = "</ul>";

	/**
	 * All seven references are mandatory and volatile. The build methods copy a field into a local
	 * before checking it for null, so one read decides both the check and the use.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ILogConfig loggingConfig;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile IScrapeConfig scrapeConfig;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ILogScraper scraper;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile IServerLookup serverLookup;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ILogExclusionConfig exclusionConfig;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ILogLookupService logLookupService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ILogGroupConfig logGroupConfig;

	@Override
	@SuppressWarnings("unchecked")
	protected void doCommand() throws Exception {
		PageBuilder pageBuilder = new PageBuilder("", "Observability - Logs Config");

		// use a form section to allow us to interact with the form
		FormSectionBuilder formSectionBuilder = pageBuilder.addFormSection("", "");

		// build out the required configs
		buildLogConfig(formSectionBuilder);

		// build out the required configs
		buildLogShipperConfig(formSectionBuilder);

		// build out the required configs
		buildScrapeConfig(formSectionBuilder);

		// build out the required configs
		buildLogExclusionConfig(formSectionBuilder);

		// Setting the tab before the test blocks below makes their ...ToSelectedTab output land on
		// the tab named by the button's "selected" parameter.
		if (parameters.containsKey("selected")) {
			formSectionBuilder.setSelectedTab(retrieveFormValueForProperty("selected"));
		}

		// An IOException from a test becomes an error box on the page instead of failing the whole
		// request.
		if (isScrapeTest()) {
			try {
				scrapeTest(formSectionBuilder);
			} catch (IOException e) {
				formSectionBuilder.addDescriptionFieldToSelectedTab("error testing scrape pattern - " + e,
						" alert alert-error " + "center");
			}
		}

		if (isExcludingLogFilesTest()) {
			try {
				logExclusionTest(formSectionBuilder);
			} catch (IOException e) {
				formSectionBuilder.addDescriptionFieldToSelectedTab("Error testing exclusion logs file " + "path pattern - "
						+ e, " alert alert-error center");
			}
		}

		if (isSelectedShippingLogs()) {
			try {
				addSummaryForLogsToBeShipped(formSectionBuilder);
			} catch (IOException e) {
				formSectionBuilder.addDescriptionFieldToSelectedTab("Error showing selected logs for shipping - "
						+ e, " alert alert-error center");
			}
		}

		// The submit link adds "&save", which sends the next request down the save branch below.
		formSectionBuilder.setSubmitButton("Save Configuration",
				Link.reactorCommand(getPageUrlId(), "&save"), FormSectionBuilder.Position.Top, "submitFormStatic");

		// we should save the config
		if (parameters.containsKey("save")) {
			setPageString(save().toJSONString());
			return;
		}

		setPageString(pageBuilder.toJSONString());
	}

	private ResponsePage save() {
		if (parameters.containsKey("log.send.level")) {
			// if we have this we can update the config
			loggingConfig.setMinimumLogSendLevel(
					Integer.valueOf(retrieveFormValueForProperty("log.send.level")));
		}

		if (parameters.containsKey("log.scrape.targets")) {
			scrapeConfig.setTargets(retrieveFormValueForProperty("log.scrape.targets"));
		}

		if (parameters.containsKey("log.exclusion.targets")) {
			exclusionConfig.setTargets(retrieveFormValueForProperty("log.exclusion.targets"));
		}

		// Unlike the fields above, the three shipping values are written on every save, with
		// whatever parameters.get gives for a missing key.
		logGroupConfig.setTransactionLogsShipping(retrieveFormValueForProperty("log.shipping.transaction"));
		logGroupConfig.setMetricLogsShipping(retrieveFormValueForProperty("log.shipping.metric"));
		logGroupConfig.setSupportLogsShipping(retrieveFormValueForProperty("log.shipping.support"));

		// return a success page
		return ResponsePage.successResponse("Plugin settings updated successfully");
	}

	private void buildLogConfig(FormSectionBuilder formSectionBuilder) {
		ILogConfig loggingConfig = this.loggingConfig;
		// first do log config
		if (loggingConfig != null) {
			// Level.parse accepts a numeric string, e.g. "900" gives WARNING, whose intValue 900
			// then preselects the matching dropdown entry.
			Level selectedLogLevel = Level.parse(String.valueOf(loggingConfig.getMinimumLogSendLevel()));
			String loggingLevelInfo = "This setting controls the minimum log level for which logs are"
					+ " shipped.<br/>Logs at this level or more severe will be sent to Cloud.";

			// The map is keyed by the numeric level value, so the dropdown submits numbers that
			// save() parses back with Integer.valueOf. OFF is Integer.MAX_VALUE and ALL is
			// Integer.MIN_VALUE.
			Map<Integer, String> values = new HashMap<>();
			values.put(Level.OFF.intValue(), "OFF");
			values.put(Level.SEVERE.intValue(), "SEVERE");
			values.put(Level.WARNING.intValue(), "WARNING");
			values.put(Level.INFO.intValue(), "INFO");
			values.put(Level.CONFIG.intValue(), "CONFIG");
			values.put(Level.FINE.intValue(), "FINE");
			values.put(Level.FINER.intValue(), "FINER");
			values.put(Level.FINEST.intValue(), "FINEST");
			values.put(Level.ALL.intValue(), "ALL");

			formSectionBuilder.addHeader("Minimum Log Send Level");
			formSectionBuilder.addDropDownSelector("log.send.level", "Minimum Log " + "Send level", loggingLevelInfo, values,
					String.valueOf(selectedLogLevel.intValue()));
		}
	}

	private void buildLogShipperConfig(FormSectionBuilder formSectionBuilder) {
		IScrapeConfig scrapeConfig = this.scrapeConfig;
		if (scrapeConfig != null) {
			formSectionBuilder.addHeader("Log Shipping");

			// Passing false makes each call return the stored config value, so these selectors
			// always show the saved state. Boolean.parseBoolean gives false for null or for
			// anything other than "true" in any case.
			boolean transactionLogsShipping = Boolean.parseBoolean(getConfigurationSetting(false,
					"log.shipping.transaction", logGroupConfig.getTransactionLogsShipping()));
			boolean metricLogsShipping = Boolean.parseBoolean(getConfigurationSetting(false,
					"log.shipping.transaction", logGroupConfig.getMetricLogsShipping()));
			boolean supportLogsShipping = Boolean.parseBoolean(getConfigurationSetting(false,
					"log.shipping.transaction", logGroupConfig.getSupportLogsShipping()));

			formSectionBuilder.addBooleanSelector("log.shipping.transaction", "Transaction Group Logs",
					"Enable/Disable shipping of transaction group logs", "true", "false", transactionLogsShipping);
			formSectionBuilder.addBooleanSelector("log.shipping.metric", "Metric Group Logs",
					"Enable/Disable shipping of metric group logs", "true", "false", metricLogsShipping);
			formSectionBuilder.addBooleanSelector("log.shipping.support", "Support Group Logs",
					"Enable/Disable shipping of support group logs", "true", "false", supportLogsShipping);
		}
	}

	private void buildScrapeConfig(FormSectionBuilder formSectionBuilder) {
		IScrapeConfig scrapeConfig = this.scrapeConfig;
		if (scrapeConfig != null) {
			formSectionBuilder.addHeader("Log Scraping");

			// During a scrape test the field keeps the submitted, unsaved value, so a retest does
			// not lose what the user typed. Otherwise it shows the saved path.
			String formFieldValue = getConfigurationSetting(isScrapeTest(), "log.scrape.targets",
					scrapeConfig.getConfigScrapePath());
			TextField textField = formSectionBuilder.addTextField("log.scrape.targets", "Scrape path "
					+ "glob patterns (comma-separated)", "Comma-separated list of glob patterns to load "
					+ "logs from. White spaces are ignored", formFieldValue);

			ButtonField scrapeTestButton = formSectionBuilder.addButtonField("scrape.test", "Test "
					+ "Scrape Pattern", "");
			scrapeTestButton.setHideButtonLabel(true);
			// The button submits the form back to this page with scrapeTest set, and selects the
			// Log Scraping tab for the result.
			scrapeTestButton.setEventFunction("submitFormStatic",
					new String[] {Link.reactorCommand(getPageUrlId(), "&scrapeTest&selected=Log Scraping")});

			// if the system property is set, let the user know and disable the field and button
			String systemPropertyScrapePath = scrapeConfig.getSystemPropertyScrapePath();
			// A non-null system property path locks the field and the test button, since the
			// property takes precedence.
			if (systemPropertyScrapePath != null) {
				textField.setDisabled(true);
				scrapeTestButton.setDisabled(true);
				formSectionBuilder.addDescriptionField("The scrape path has been overridden via system " +
						"property: " + systemPropertyScrapePath, " alert alert-warn center");
			}

			formSectionBuilder.addDescriptionField("Note that FusionReactor will begin shipping the "
					+ "content of any log files matching this pattern as soon as the configuration "
					+ "is saved. This can lead to greater incurred costs and network usage"
					+ ".<br/>We strongly suggest testing your scrape pattern first using the button above.<br/>Example pattern: /opt/tomcat/logs/*log (this will ship all files inside the /opt/tomcat/logs/directory that end in log)", " alert alert-warn center");

			if (Server.COLDFUSION.equals(serverLookup.getServer().getServer())) {
				formSectionBuilder.addDescriptionField("On ColdFusion servers, log rotation can mean "
						+ "that log content is sent more than once.<br/>Example: If your logs are rotated "
						+ "using the format coldfusion-error.1.log, coldfusion-error.2.log etc. then you may "
						+ "want to use a pattern like<br/>/opt/coldfusion/cfusion/logs/*1.log so that you "
						+ "do not ship rotated log files.", " alert alert-warn center");
			}

			if (OSUtils.isWindows()) {
				formSectionBuilder.addDescriptionField("Note "
						+ "that paths with backslashes (Windows) will require escaping."
						+ "(e.g. C:\\\\ matches C:\\ on the Windows platform).<br/>A full Windows example might be something like C:\\\\Program Files\\\\Apache Software Foundation\\\\Tomcat 8.0\\\\logs\\\\*log", " alert alert-warn center");
			}
		}
	}

	private boolean isScrapeTest() {return parameters.containsKey("scrapeTest");}

	private boolean isExcludingLogFilesTest() {return parameters.containsKey("excludingLogFilesTest");}

	private boolean isSelectedShippingLogs() {return parameters.containsKey("selectedShippingLogs");}

	private void scrapeTest(FormSectionBuilder formSectionBuilder) throws IOException {

		// The test uses the submitted text, not the saved config, so a pattern can be checked
		// before saving.
		String pageParameterValue = retrieveFormValueForProperty("log.scrape.targets");

		List<File> scrapePaths = scraper.queryScrapeFiles(pageParameterValue);

		StringBuilder description = new StringBuilder(String.format("Pattern: %s<br/><br/>Matches:<ul>",
				escapeHtml(pageParameterValue)));

		double total = 0;
		for (File file : scrapePaths) {
			// A positive offset means part of the file is already accounted for. For example, a
			// 10240-byte file with offset 2048 shows "8.00KB remaining".
			final long offset = this.scrapeConfig.getOffset(file.getAbsolutePath());
			String unit;
			if (offset > 0) {
				unit = "KB remaining";
			} else {
				unit = "KB";
			}

			final double size = ((double) (file.length() - offset)) / 1024;
			description.append(LINE_BREAK).append("<li>").append(escapeHtml(file.toString())).append(" (")
					.append(DECIMAL_FORMAT.format(size)).append(unit).append(")")
					.append(CLOSE_HTML_LIST_ITEM);
			// The total is the sum of the per-file sizes in KB, after the offsets are subtracted.
			total += size;
		}

		description.append("</ul>");

		description.append(LINE_BREAK).append(LINE_BREAK).append("Total:").append(" ")
				.append(DECIMAL_FORMAT.format(total)).append("KB");
		formSectionBuilder.addDescriptionFieldToSelectedTab(description.toString(), " alert alert-info left");
	}

	private void buildLogExclusionConfig(FormSectionBuilder formSectionBuilder) {
		ILogExclusionConfig exclusionConfig = this.exclusionConfig;

		if (exclusionConfig != null) {
			formSectionBuilder.addHeader("Log Exclusion");

			// As in the scrape section, an exclusion test keeps the submitted text in the field.
			// Otherwise the field shows the stored targets.
			String formFieldValue = getConfigurationSetting(isExcludingLogFilesTest(),
					"log.exclusion.targets", exclusionConfig.getJoinedTargets());
			formSectionBuilder.addTextField("log.exclusion.targets", "Excluded path glob patterns "
							+ "(comma-separated)", "Comma-separated list of glob patterns to excluded logs "
					+ "from. White spaces are ignored. To exclude ", formFieldValue);

			ButtonField logExclusionTestButton = formSectionBuilder.addButtonField("excluding.log" + ".files.test", "Test Excluding Log Files Pattern", "");
			logExclusionTestButton.setHideButtonLabel(true);
			logExclusionTestButton.setEventFunction("submitFormStatic", new String[]
					{Link.reactorCommand(getPageUrlId(), "&excludingLogFilesTest&" + "selected=Log Exclusion")});

			// Both buttons submit with selected=Log Exclusion, so their results appear in the
			// exclusion tab.
			ButtonField selectedShippingLogsButton = formSectionBuilder.addButtonField("selected.shipping" + ".logs", "Show Selected Shipping Logs", "");
			selectedShippingLogsButton.setHideButtonLabel(true);
			selectedShippingLogsButton
					.setEventFunction("submitFormStatic", new String[] {Link.reactorCommand(getPageUrlId(), "&selectedShippingLogs&" + "selected=Log Exclusion")});

			// replace the last folder of the FR logs path with a wildcard
			String fullFRLogsPathToExclude = logLookupService.getDefaultFrLogsFolder().replaceAll(LAST_FOLDER_REGEX, Matcher.quoteReplacement(File.separator + "*"));
			formSectionBuilder.addDescriptionField("Note that FR logs are placed in a folder that is unique at the time of starting FR and then it rotates every hour. For the logs to be excluded all the time the path can be specified using a wildcard, e.g. " + fullFRLogsPathToExclude + File.separator + "memory-*.log", " alert alert-warn " + "left");
		}
	}

	private void logExclusionTest(FormSectionBuilder formSectionBuilder) throws IOException {
		String targetPathsUserInput = retrieveFormValueForProperty("log.exclusion.targets");

		// Splits the raw submitted text on commas and lets FileUtils.pollFilePaths turn the
		// patterns into concrete paths.
		List<String> excludedPaths = FileUtils.pollFilePaths(targetPathsUserInput.split(","));

		// Every user-supplied or file-derived string goes through escapeHtml before being placed
		// in this HTML fragment.
		StringBuilder description = new StringBuilder(String.format("Pattern: %s%s%sMatches: <ul>",
				escapeHtml(targetPathsUserInput), LINE_BREAK, LINE_BREAK));
		for (String filePath : excludedPaths) {
			description.append("<li>").append(LINE_BREAK).append(escapeHtml(filePath)).append(CLOSE_HTML_LIST_ITEM);
		}
		description.append(CLOSE_HTML_UNORDERED_LIST);

		formSectionBuilder.addDescriptionFieldToSelectedTab(description.toString(), " alert alert-info left");
	}

	private void addSummaryForLogsToBeShipped(FormSectionBuilder formSectionBuilder) throws IOException {
		StringBuilder logsToBeShippedSummary = new StringBuilder("Selected logs for shipping: <ul>");

		// get the FR and scraped logs
		ILogLookupService logLookupService = this.logLookupService;
		ILogScraper scraper = this.scraper;
		// The shipping list is the log lookup's paths plus the scraper's paths, minus the excluded
		// paths.
		List<String> logsSummary = summarizeShippingLogs(logLookupService.listFullFilepathNames(),
				scraper.getScrapedPaths(), getExcludedPaths());

		for (String log : logsSummary) {
			logsToBeShippedSummary.append(LINE_BREAK).append("<li>").append(escapeHtml(log)).append(CLOSE_HTML_LIST_ITEM);
		}

		logsToBeShippedSummary.append(CLOSE_HTML_UNORDERED_LIST);

		formSectionBuilder.addDescriptionFieldToSelectedTab(logsToBeShippedSummary.toString(), " alert alert-info left");
	}

	private List<String> getExcludedPaths() throws IOException {
		List<String> excludedPaths = new ArrayList<>();
		ILogExclusionConfig exclusionConfig = this.exclusionConfig;
		if (exclusionConfig != null) {
			// When the exclusion test flag is present, the submitted patterns are used. Otherwise
			// the stored targets are used. A null value leaves the list empty.
			String configurationSetting = getConfigurationSetting(isExcludingLogFilesTest(), "log" +
							".exclusion.targets",
					exclusionConfig.getJoinedTargets());

			if (configurationSetting != null) {
				String[] filePaths = configurationSetting.split(",");
				excludedPaths = FileUtils.pollFilePaths(filePaths);
			}
		}
		return excludedPaths;
	}

	/**
	 * With isTest true the form parameter wins, otherwise the given config value. The property
	 * name is read only in the test case.
	 */
	private String getConfigurationSetting(boolean isTest, String property, String configData) {
		return isTest ? retrieveFormValueForProperty(property) : configData;
	}

	/**
	 * Every copy of an excluded path is dropped, also one that is in both the FR list and the
	 * scraped list. Removal needs exact string equality; no pattern matching happens here.
	 */
	private List<String> summarizeShippingLogs(List<String> frLogs, List<String> scrapedLogs, List<String> excludedLogs) {
		// Copying frLogs leaves the caller's lists untouched. A path present in both input lists
		// and not excluded shows up twice.
		List<String> shippingLogs = new ArrayList<>(frLogs);
		shippingLogs.addAll(scrapedLogs);

		shippingLogs.removeAll(excludedLogs);

		return shippingLogs;
	}

	private String retrieveFormValueForProperty(String property) {
		// The cast assumes each parameter value is a String. A missing key gives whatever
		// parameters.get returns for it.
		return (String) parameters.get(property);
	}

	/**
	 * Null is returned as null. The five characters that matter in HTML text and quoted attributes
	 * are replaced, e.g. "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// Sized to the input length; the builder grows when entities make the text longer.
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '&': escaped.append("&amp;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	@Override
	protected String getPageUrlId() {
		// Ties this contributor to the links built with PAGE_URL, including the submit and test
		// buttons.
		return PAGE_URL;
	}

	protected void bindLoggingConfig(ILogConfig loggingConfig) {this.loggingConfig = loggingConfig;}

	/**
	 * Same rule as the other unbind methods: the field is cleared only if it still holds the
	 * instance being unbound, so a replacement bound earlier survives.
	 */
	protected void unbindLoggingConfig(ILogConfig loggingConfig) {
		if (this.loggingConfig == loggingConfig) {
			this.loggingConfig = null;
		}
	}

	protected void bindScrapeConfig(IScrapeConfig scrapeConfig) {this.scrapeConfig = scrapeConfig;}

	protected void unbindScrapeConfig(IScrapeConfig scrapeConfig) {
		if (this.scrapeConfig == scrapeConfig) {
			this.scrapeConfig = null;
		}
	}

	protected void bindScraper(ILogScraper scraper) {this.scraper = scraper;}

	protected void unbindScraper(ILogScraper scraper) {
		if (this.scraper == scraper) {
			this.scraper = null;
		}
	}

	protected void bindServerLookup(IServerLookup serverLookup) {this.serverLookup = serverLookup;}

	protected void unbindServerLookup(IServerLookup serverLookup) {
		if (this.serverLookup == serverLookup) {
			this.serverLookup = null;
		}
	}

	protected void bindExclusionConfig(ILogExclusionConfig exclusionConfig) {this.exclusionConfig = exclusionConfig;}

	protected void unbindExclusionConfig(ILogExclusionConfig exclusionConfig) {
		if (this.exclusionConfig == exclusionConfig) {
			this.exclusionConfig = null;
		}
	}

	protected void bindLogLookupService(ILogLookupService logLookupService) {this.logLookupService = logLookupService;}

	protected void unbindLogLookupService(ILogLookupService logLookupService) {
		if (this.logLookupService == logLookupService) {
			this.logLookupService = null;
		}
	}

	protected void bindLogGroupConfig(ILogGroupConfig logGroupConfig) {this.logGroupConfig = logGroupConfig;}

	protected void unbindLogGroupConfig(ILogGroupConfig logGroupConfig) {
		if (this.logGroupConfig == logGroupConfig) {
			this.logGroupConfig = null;
		}
	}

}
