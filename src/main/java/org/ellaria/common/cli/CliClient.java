/*
 * doWork runs one command: it clears both maps, lets addParameters register option names with help
 * text, parses the arguments against those names, and prints either the usage or the result of
 * handleRequest to out. Subclasses that override addParameters call super first, so base options
 * lead. Values parsed in one run are read by getString and getRequiredString, so handleRequest
 * sees only options given in that run. Exceptions become exit codes with their messages on
 * standard error: ClientException gives CLIENT_ERROR, and RemoteException or RemoteRestException
 * gives REMOTE_ERROR.
 */
package org.ellaria.common.cli;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command-line client: reads its options as "--name value" pairs, with the flags --help and
 * --verbose, and prints the result of the requested action.
 */
public abstract class CliClient {
	public enum ExitCode {
		SUCCESS(0), CLIENT_ERROR(1), REMOTE_ERROR(2);

		private final int value;

		ExitCode(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	public static class ClientException extends Exception {
		public ClientException(String message) {
			super(message);
		}
	}

	public static class InvalidActionClientException extends ClientException {
		public InvalidActionClientException(String message) {
			super(message);
		}
	}

	protected boolean verbose;
	protected PrintStream out = System.out;
	/**
	 * LinkedHashMap keeps registration order, which is the order the usage text lists the options
	 * in.
	 */
	private final Map<String, String> options = new LinkedHashMap<>();
	private final Map<String, String> values = new HashMap<>();

	public ExitCode doWork(String[] args) {
		options.clear();
		values.clear();
		addParameters();
		boolean help = false;
		try {
			for (int i = 0; i < args.length; i++) {
				// An argument without the leading dashes gets the empty name, which is never
				// registered, so a stray value fails; e.g. "--action x y" consumes x as the value
				// and then rejects y.
				String name = args[i].startsWith("--") ? args[i].substring(2) : "";
				// help and verbose are matched before the option table, so they never take a value
				// even though verbose is registered; a repeated option keeps its last value.
				if (name.equals("help")) {
					help = true;
				} else if (name.equals("verbose")) {
					verbose = true;
				} else if (options.containsKey(name) && i + 1 < args.length) {
					values.put(name, args[++i]);
				} else {
					throw new ClientException("Unknown option or missing value: " + args[i]
							+ ".  Use --help for more information.");
				}
			}
			// With --help the action is not run, though every argument is still checked first.
			out.println(help ? getUsage() : handleRequest());
			return ExitCode.SUCCESS;
		} catch (ClientException exception) {
			System.err.println(exception.getMessage());
			return ExitCode.CLIENT_ERROR;
		} catch (RemoteException | AbstractRemoteClient.RemoteRestException exception) {
			System.err.println(exception.getMessage());
			return ExitCode.REMOTE_ERROR;
		}
	}

	private String getUsage() {
		StringBuffer help = new StringBuffer("Usage: " + getClientName()
				+ " --action ACTION [--option value]... [--verbose] [--help]\nOptions:\n");
		for (Map.Entry<String, String> option : options.entrySet()) {
			help.append("  --" + option.getKey() + ": " + option.getValue() + "\n");
		}
		help.append("Actions:\n");
		appendActionHelpValues(help);
		return help.toString();
	}

	protected void addParameters() {
		addOption("action", "Action to perform.");
		addOption("file", "File to write the result to.");
		addOption("verbose", "Flag: print more detail of the work.");
	}

	protected void addOption(String name, String description) {
		options.put(name, description);
	}

	/** The value given for the option, or "" when it was not given. */
	protected String getString(String name) {
		return values.getOrDefault(name, "");
	}

	protected String getRequiredString(String name) throws ClientException {
		if (!values.containsKey(name)) {
			throw new ClientException("Missing required option: --" + name
					+ ".  Use --help for more information.");
		}
		return values.get(name);
	}

	protected String formatActionHelp(String action, String description, String required,
			String optional) {
		return "  " + action + ": " + description + "\n      required: " + required
				+ "\n      optional: " + optional + "\n";
	}

	/**
	 * The message as a heading over the result; with --file the result is written to that file
	 * instead, and the message names it.
	 */
	protected String standardFinish(String message, String result) throws ClientException {
		String file = getString("file");
		if (file.isEmpty()) {
			return message + ":\n" + result;
		}
		try {
			// Creates the file or replaces its content, writing UTF-8 text.
			Files.writeString(Path.of(file), result);
		} catch (IOException exception) {
			throw new ClientException("Cannot write file " + file + ": " + exception);
		}
		return message + " written to file " + file;
	}

	protected abstract void appendActionHelpValues(StringBuffer help);

	protected abstract String getClientName();

	protected abstract String handleRequest() throws ClientException, RemoteException,
			AbstractRemoteClient.RemoteRestException;
}
