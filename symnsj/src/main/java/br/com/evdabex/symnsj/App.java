/*
 * Command-line launcher that turns options and an optional engine properties file into a
 * SymmetricDS client engine, then runs one command against a Symmetric service built on it.
 * execute parses the arguments, then calls configureLogging, configurePropertiesFile,
 * maskSensitiveInfo and executeWithOptions in that order. executeWithOptions fills
 * engineProperties and the static credential fields through populateParameters, tags Sentry, and
 * takes a single-instance file lock before creating the engine. The static fields ENV, email,
 * password, apiToken and customServiceUrl are shared state read later by getURLBase and by the API
 * client constructor.
 */
package br.com.evdabex.symnsj;

import static org.jumpmind.symmetric.util.PropertiesUtil.getEnginesDir;

import io.sentry.Sentry;
import io.sentry.log4j.SentryAppender;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.jumpmind.symmetric.AbstractCommandLauncher;
import org.jumpmind.symmetric.ClientSymmetricEngine;
import org.jumpmind.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Overrides the base launcher's option building, logging and engine creation so the engine is
 * built from properties assembled in memory rather than from a required properties file.
 */
public class App extends AbstractCommandLauncher {

	static final Logger log = LoggerFactory.getLogger(App.class);

	private static final String OPTION_MAX_IDLE_TIME = "max-idle-time";
	private static final String OPTION_START_CLIENT = "client";
	private static final String OPTION_NO_NIO = "no-nio";
	private static final String OPTION_NO_DIRECT_BUFFER = "no-directbuffer";
	private static final String OPTION_JMX_DISABLE = "jmx-disable";
	private static final String OPTION_JMX_PORT = "jmx-port";
	private static final String OPTION_CLEAN = "clean";

	private static final String OPTION_DB_HOST = "db_host";
	private static final String OPTION_DB_USER = "db_user";
	private static final String OPTION_DB_NAME = "db_name";
	private static final String OPTION_DB_PASSWORD = "db_password";
	private static final String OPTION_EXTERNAL_ID = "external_id";
	private static final String OPTION_DB_URL = "db_url";
	private static final String OPTION_GROUP_ID = "group_id";
	private static final String OPTION_REGISTRATION_URL = "registration_url";
	private static final String OPTION_SERVICE_URL = "service_url";
	private static final String OPTION_EMAIL = "email";
	private static final String OPTION_PASS = "pass";
	
	private static final String OPTION_QA = "qa";

	private static final String OPTION_API_TOKEN = "api_token";

	/**
	 * Defaults to PROD and is replaced by the value of the qa option; it selects the base URL in
	 * getURLBase and is sent as a Sentry tag.
	 */
	public static ServiceEnviromment ENV = ServiceEnviromment.PROD;

	/**
	 * email, password and apiToken stay empty unless their options are given, and are passed as-is
	 * to the API client.
	 */
	private static String email = "";
	private static String password = "";
	/**
	 * Null means getURLBase falls back to the URL for ENV.
	 */
	private static String customServiceUrl = null;
	private static String apiToken = "";
	/**
	 * While false, executeWithOptions enforces the single-instance lock.
	 */
	private static boolean multipleInstances = false;
	private static final String OPTION_MULTIPLE_INSTANCES = "multiple";

	// Opções cujo valor é mascarado no log.
	private static final String[] hiddenOptions = { OPTION_DB_PASSWORD, OPTION_PASS, OPTION_API_TOKEN, OPTION_DB_URL };

	// Lista de dados a serem usados pelo cliente
	private Properties engineProperties = new Properties();

	public App(String app, String argSyntax, String messageKeyPrefix) {
		super(app, argSyntax, messageKeyPrefix);
	}

	/**
	 * Returns each file directly in the engines directory whose name ends in .properties, in
	 * listFiles order. If listFiles returns null because the directory is missing or unreadable, a
	 * warning is logged and an empty array is returned.
	 */
	public File[] findEnginePropertiesFiles() {
		List<File> propFiles = new ArrayList<File>();
		File enginesDir = new File(getEnginesDir());
		File[] files = enginesDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.getName().endsWith(".properties")) {
					propFiles.add(file);
				}
			}
		} else {
			log.warn("Sem acesso a pasta");
		}
		return propFiles.toArray(new File[propFiles.size()]);
	}

	/**
	 * Tries a non-blocking exclusive lock on a fixed file in the temp directory. tryLock returns
	 * null when another process holds the lock, and any exception is also reported as running. On
	 * success the lock and file stay open for the JVM's lifetime.
	 */
	private static boolean appIsAlreadyRunning() {

		try {
			String filePath = System.getProperty("java.io.tmpdir") + File.separator + "br.com.evdabex.symclient.lockfile";

			final File file = new File(filePath);

			final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

			final FileLock fileLock = randomAccessFile.getChannel().tryLock();

			if (fileLock == null)
				return true;

			// The hook releases the lock, closes the file and deletes it at JVM exit, ignoring any
			// error while doing so.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						fileLock.release();
						randomAccessFile.close();
						file.delete();
					} catch (Exception e) {
					}
				}
			});

			return false;

		} catch (Exception e) {
			System.out.println(e.getMessage());
			return true;
		}

	}

	public static void main(String... args) throws Exception {
		// Gives log lines written before any engine exists an engineName value in the MDC.
		MDC.put("engineName", "startup");

		new App("sym", "", "Launcher.Option.").execute(args);

	}

	@Override
	protected void configureLogging(CommandLine line) throws MalformedURLException {
		super.configureLogging(line);

		// Runs after the base logging setup so the Sentry appender is added to the already
		// configured log4j root logger; the WARN threshold means only warnings and errors are
		// sent.
		Sentry.init("https://SENTRY_PUBLIC_KEY@sentry.example/47");

		SentryAppender appender = new SentryAppender();
		appender.setThreshold(Level.WARN);
		org.apache.log4j.Logger.getRootLogger().addAppender(appender);
	}

	/**
	 * Tags Sentry events with the environment, OS name, version and architecture, and the group.id
	 * and external.id engine properties. It must run after populateParameters, or those two tags
	 * read from a still-empty property set.
	 */
	private void inicializaTagsSentry() {

		MDC.put("Environment", ENV.toString());

		Sentry.getContext().addTag("environment", ENV.toString());
		Sentry.getContext().addTag("os.name", System.getProperty("os.name"));
		Sentry.getContext().addTag("os.version", System.getProperty("os.version"));
		Sentry.getContext().addTag("os.arch", System.getProperty("os.arch"));

		Sentry.getContext().addTag("group.id", engineProperties.getProperty("group.id"));
		Sentry.getContext().addTag("external.id", engineProperties.getProperty("external.id"));

	}

	/**
	 * Run the launcher given the arguments.
	 */
	public void execute(String[] args) {

		PosixParser parser = new PosixParser();
		Options options = new Options();
		buildOptions(options);
		try {
			CommandLine line = parser.parse(options, args);
			// Help is shown for a help option or a bare help argument. The no-argument branch also
			// needs printHelpIfNoOptionsAreProvided to return true, which here it never does.
			if (line.hasOption("help") || line.getArgList().contains("help") || (((args == null || args.length == 0)
					&& (line.getOptions().length == 0 && printHelpIfNoOptionsAreProvided())))) {
				printHelp(line, options);

				// Exit codes are 2 after help, 4 on a parse error and 1 on any other failure.
				System.exit(2);

			} else {
				// Logging must be set up first because maskSensitiveInfo and every later step
				// write to the log.
				configureLogging(line);

				configurePropertiesFile(line);

				maskSensitiveInfo(line);

				executeWithOptions(line);
			}
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			printUsage(options);
			System.exit(4);
		} catch (Exception e) {
			System.err.println("-------------------------------------------------------------------------------");
			System.err.println("Ocorreu um erro. Por favor veja os detalhes abaixo:");
			System.err.println("-------------------------------------------------------------------------------");
			ExceptionUtils.printRootCauseStackTrace(e, System.err);
			System.err.println("-------------------------------------------------------------------------------");

			// The failure is reported to Sentry before the process exits with status 1.
			Sentry.capture(e);

			System.exit(1);

		}
	}

	/**
	 * Logs each parsed option at info level. When the long name is in hiddenOptions, a fixed mask
	 * replaces the value. Otherwise every value is printed through ArrayUtils.toString, so -H
	 * dbserver logs name=db_host, value={dbserver}.
	 */
	private void maskSensitiveInfo(CommandLine line) {
		if (line.getOptions() != null) {
			for (Option option : line.getOptions()) {
				if (option.getLongOpt() != null && Arrays.asList(hiddenOptions).contains(option.getLongOpt())) {

					log.info("opção: name={}, value={}",
							option.getLongOpt() != null ? option.getLongOpt() : option.getOpt(), "{******}");
				} else {
					log.info("opção: name={}, value={}",
							option.getLongOpt() != null ? option.getLongOpt() : option.getOpt(),
							ArrayUtils.toString(option.getValues()));
				}
			}
		}

	}

	protected boolean printHelpIfNoOptionsAreProvided() {
		return false;
	}

	/**
	 * Ignores testConnection and creates a new client engine from engineProperties on every call,
	 * setting the inherited engine and platform fields. engineProperties must already be
	 * populated.
	 */
	protected ISymmetricEngine getSymmetricEngine(boolean testConnection) {
		engine = new ClientSymmetricEngine(engineProperties);
		platform = engine.getSymmetricDialect().getPlatform();
		return engine;
	}

	/**
	 * Tells the base launcher not to demand a properties file, since settings can come entirely
	 * from options.
	 */
	protected boolean requiresPropertiesFile(CommandLine line) {
		return false;
	}

	@Override
	protected void buildOptions(Options options) {
		// The base and crypto options come first. The last argument of each addOption call says
		// whether the option takes a value, so the client and clean flags take none while db_host
		// needs one.
		super.buildOptions(options);
		buildCryptoOptions(options);
		addOption(options, "v", "verbose", true);
		addOption(options, null, "debug", true);
		addOption(options, "C", OPTION_START_CLIENT, false);
		addOption(options, "I", OPTION_MAX_IDLE_TIME, true);
		addOption(options, "nnio", OPTION_NO_NIO, false);
		addOption(options, "ndb", OPTION_NO_DIRECT_BUFFER, false);
		addOption(options, "JD", OPTION_JMX_DISABLE, false);
		addOption(options, "J", OPTION_JMX_PORT, true);
		addOption(options, "K", OPTION_CLEAN, false);

		addOption(options, "H", OPTION_DB_HOST, true);

		addOption(options, "DN", OPTION_DB_NAME, true);
		addOption(options, "DBU", OPTION_DB_URL, true);
		addOption(options, "DBUSR", OPTION_DB_USER, true);
		addOption(options, "DBPASS", OPTION_DB_PASSWORD, true);
		addOption(options, "EI", OPTION_EXTERNAL_ID, true);
		addOption(options, "GI", OPTION_GROUP_ID, true);
		addOption(options, "RU", OPTION_REGISTRATION_URL, true);
		addOption(options, "email", OPTION_EMAIL, true);
		addOption(options, "pass", OPTION_PASS, true);
		addOption(options, "qa", OPTION_QA, true);
		addOption(options, "api_token", OPTION_API_TOKEN, true);
		addOption(options, "service_url", OPTION_SERVICE_URL, true);

		// Takes a value such as true, which populateParameters parses as a boolean.
		addOption(options, OPTION_MULTIPLE_INSTANCES, OPTION_MULTIPLE_INSTANCES, true);

	}

	protected boolean executeWithOptions(CommandLine line) throws Exception {
		// The first bare argument is the command and is removed from the list; with none, the
		// command is start.
		List<String> args = line.getArgList();
		String cmd;
		if (args.size() > 0) {
			cmd = args.remove(0);
		} else {
			cmd = "start";
		}

		configureCrypto(line);

		removeOldHeapDumps();

		// Must run before inicializaTagsSentry and getSymmetricEngine, which read
		// engineProperties, and before the lock check, which reads multipleInstances.
		populateParameters(line);

		inicializaTagsSentry();

		if (!multipleInstances) {
			if (App.appIsAlreadyRunning()) {
				System.out.println("Outra instância já está sendo executada nessa máquina. Saindo...");
				// A second process that finds the lock held exits with status 0 instead of an
				// error code.
				System.exit(0);
			}
		}

		// The API client below takes the base URL and the credentials from the static fields
		// populateParameters just set.
		engine = getSymmetricEngine(false);
		// create symmetric service
		Symmetric symmetric = new Symmetric(engine,
				new EvdabexApi(getURLBase(), App.email, App.password, App.apiToken));

		switch (cmd) {
		case "syncConf":
			try {
				symmetric.syncConfig();
			} catch (BadRequestException ex) {
				log.warn(ex.getMessage());
				symmetric.deactivateSync();
			}

			break;
		case "start":
			symmetric.start();
			break;
		case "install":
			// install receives whether the clean flag was given.
			symmetric.install(line.hasOption(OPTION_CLEAN));
			break;
		case "uninstall":
			symmetric.uninstall();
			break;
		// Any unrecognised command falls back to start.
		default:
			symmetric.start();
			break;
		}

		return true;
	}

	/**
	 * Each option that is present must carry a non-empty value, or an Exception is thrown, which
	 * execute reports before exiting with 1. Database and node options go into engineProperties
	 * under dotted keys, while credentials, environment, service URL and the instance flag go into
	 * static fields.
	 */
	private void populateParameters(CommandLine line) throws Exception {
		if (line.hasOption(OPTION_DB_HOST)) {
			if (line.getOptionValue(OPTION_DB_HOST) == null || line.getOptionValue(OPTION_DB_HOST).isEmpty()) {
				throw new Exception("A opção db.host deve ser passada com um valor! ");
			}
			engineProperties.setProperty("db.host", line.getOptionValue(OPTION_DB_HOST));
		}
		if (line.hasOption(OPTION_DB_NAME)) {
			if (line.getOptionValue(OPTION_DB_NAME) == null || line.getOptionValue(OPTION_DB_NAME).isEmpty()) {
				throw new Exception("A opção db.name deve ser passada com um valor! ");
			}
			engineProperties.setProperty("db.name", line.getOptionValue(OPTION_DB_NAME));
		}
		if (line.hasOption(OPTION_DB_PASSWORD)) {
			if (line.getOptionValue(OPTION_DB_PASSWORD) == null || line.getOptionValue(OPTION_DB_PASSWORD).isEmpty()) {
				throw new Exception("A opção db.password deve ser passada com um valor! ");
			}
			engineProperties.setProperty("db.password", line.getOptionValue(OPTION_DB_PASSWORD));
		}
		if (line.hasOption(OPTION_DB_URL)) {
			if (line.getOptionValue(OPTION_DB_URL) == null || line.getOptionValue(OPTION_DB_URL).isEmpty()) {
				throw new Exception("A opção db.url deve ser passada com um valor! ");
			}
			engineProperties.setProperty("db.url", line.getOptionValue(OPTION_DB_URL));
		}
		if (line.hasOption(OPTION_DB_USER)) {
			if (line.getOptionValue(OPTION_DB_USER) == null || line.getOptionValue(OPTION_DB_USER).isEmpty()) {
				throw new Exception("A opção db.user deve ser passada com um valor! ");
			}
			engineProperties.setProperty("db.user", line.getOptionValue(OPTION_DB_USER));
		}

		if (line.hasOption(OPTION_EXTERNAL_ID)) {
			if (line.getOptionValue(OPTION_EXTERNAL_ID) == null || line.getOptionValue(OPTION_EXTERNAL_ID).isEmpty()) {
				throw new Exception("A opção external.id deve ser passada com um valor! ");
			}
			engineProperties.setProperty("external.id", line.getOptionValue(OPTION_EXTERNAL_ID));
		}

		if (line.hasOption(OPTION_GROUP_ID)) {
			if (line.getOptionValue(OPTION_GROUP_ID) == null || line.getOptionValue(OPTION_GROUP_ID).isEmpty()) {
				throw new Exception("A opção group.id deve ser passada com um valor! ");
			}
			engineProperties.setProperty("group.id", line.getOptionValue(OPTION_GROUP_ID));
		}

		if (line.hasOption(OPTION_REGISTRATION_URL)) {
			if (line.getOptionValue(OPTION_REGISTRATION_URL) == null
					|| line.getOptionValue(OPTION_REGISTRATION_URL).isEmpty()) {
				throw new Exception("A opção registration.url deve ser passada com um valor! ");
			}
			engineProperties.setProperty("registration.url", line.getOptionValue(OPTION_REGISTRATION_URL));
		}

		if (line.hasOption(OPTION_EMAIL)) {
			if (line.getOptionValue(OPTION_EMAIL) == null || line.getOptionValue(OPTION_EMAIL).isEmpty()) {
				throw new Exception("A opção user deve ser passada com um valor! ");
			}
			App.email = line.getOptionValue(OPTION_EMAIL);
		}

		if (line.hasOption(OPTION_PASS)) {
			if (line.getOptionValue(OPTION_PASS) == null || line.getOptionValue(OPTION_PASS).isEmpty()) {
				throw new Exception("A opção password deve ser passada com um valor! ");
			}
			App.password = line.getOptionValue(OPTION_PASS);
		}

		if (line.hasOption(OPTION_QA)) {
			if (line.getOptionValue(OPTION_QA) == null || line.getOptionValue(OPTION_QA).isEmpty()) {
				throw new Exception("A opção QA deve ser passada com um valor! ");
			}
			App.ENV = ServiceEnviromment.fromString(line.getOptionValue(OPTION_QA));
		}

		if (line.hasOption(OPTION_API_TOKEN)) {
			if (line.getOptionValue(OPTION_API_TOKEN) == null || line.getOptionValue(OPTION_API_TOKEN).isEmpty()) {
				throw new Exception("A opção API_TOKEN deve ser passada com um valor! ");
			}
			App.apiToken = line.getOptionValue(OPTION_API_TOKEN);
		}

		if (line.hasOption(OPTION_SERVICE_URL)) {
			if (line.getOptionValue(OPTION_SERVICE_URL) == null || line.getOptionValue(OPTION_SERVICE_URL).isEmpty()) {
				throw new Exception("A opção service_url deve ser passada com um valor! ");
			}
			App.customServiceUrl = line.getOptionValue(OPTION_SERVICE_URL);
		}

		if (line.hasOption(OPTION_MULTIPLE_INSTANCES)) {
			// parseBoolean returns true only for true in any letter case, so a value such as yes
			// gives false.
			App.multipleInstances = Boolean.parseBoolean(line.getOptionValue(OPTION_MULTIPLE_INSTANCES));
		}

		// When a file is returned, its entries only fill keys the options left unset, so a db.host
		// option beats db.host in the file.
		File propertiesFile = findSingleEnginesPropertiesFile();
		if (propertiesFile != null) {
			try (FileInputStream fis = new FileInputStream(propertiesFile)) {
				Properties fileProperties = new Properties();
				fileProperties.load(fis);
				// as opções da linha de comando prevalecem sobre o arquivo
				fileProperties.forEach(engineProperties::putIfAbsent);
			}
			// Without the option, the flag comes from the multiple key of the merged properties,
			// and a missing key parses as false.
			if (!line.hasOption(OPTION_MULTIPLE_INSTANCES)) {
				multipleInstances = Boolean.parseBoolean(engineProperties.getProperty(OPTION_MULTIPLE_INSTANCES));
			}
		}

		// Set after the merge, so these values overwrite any from options or the file. engine.name
		// joins group.id and external.id, so store and 001 give store-001.
		engineProperties.setProperty("engine.name",
				engineProperties.getProperty("group.id") + "-" + engineProperties.getProperty("external.id"));
		engineProperties.setProperty("cluster.lock.enabled", "true");
		engineProperties.setProperty("start.sync.config.job", "false");
		engineProperties.setProperty("db.validation.query", "select 1");
		engineProperties.setProperty("db.driver", "org.postgresql.Driver");

	}

	/**
	 * Uses the last -XX:HeapDumpPath JVM argument, and does nothing when it is absent or the
	 * directory does not exist. Only .hprof files directly in that directory are considered.
	 */
	protected void removeOldHeapDumps() {
		String heapDumpPath = null;
		List<String> options = ManagementFactory.getRuntimeMXBean().getInputArguments();
		for (String option : options) {
			if (option.startsWith("-XX:HeapDumpPath=")) {
				heapDumpPath = option.split("=")[1];
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Heap dump path is "
					+ (heapDumpPath == null ? null : new File(heapDumpPath).getAbsolutePath()));
		}

		if (heapDumpPath != null) {
			File directory = new File(heapDumpPath);
			if (!directory.exists()) {
				return; // nothing to do
			}
			Collection<File> files = FileUtils.listFiles(directory, new String[] { "hprof" },
					false);
			List<File> recentFiles = new ArrayList<File>();
			List<File> oldFiles = new ArrayList<File>();
			for (File file : files) {
				// older than one week
				if (file.lastModified() < System.currentTimeMillis() - 604800000L) {
					oldFiles.add(file);
				} else {
					recentFiles.add(file);
				}
			}

			// keep only the two most recent heap dumps
			Collections.sort(recentFiles, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));

			// Starting at index 2 keeps indices 0 and 1, so with five recent dumps the three
			// oldest are removed along with every week-old one.
			for (int i = 2; i < recentFiles.size(); i++) {
				oldFiles.add(recentFiles.get(i));
			}

			for (File file : oldFiles) {
				log.info("Removing old heap dump " + file.getName());
				// The result of delete is not checked, so a file that cannot be removed is still
				// logged as removed.
				file.delete();
			}
		}
	}

	/**
	 * Returns webDir unchanged and ignores the command line.
	 */
	protected String chooseWebDir(CommandLine line, String webDir) {

		return webDir;

	}

	/**
	 * A service_url option takes precedence; otherwise the URL comes from the environment lookup
	 * for ENV. Since it reads static state, calling it before populateParameters gives the default
	 * environment's URL.
	 */
	public static String getURLBase() {

		if (App.customServiceUrl != null) {
			return App.customServiceUrl;
		}

		SymEnvironment s = SymEnviromentFactory.getServiceEnviromment(App.ENV);

		return s.getUrl();

	}

}
