/*
 * Command-line client that queries a Crowd server's REST API for directories, users and groups.
 * main hands the arguments to doWork, and handleRequest turns the "action" option into an Action
 * constant and calls one query method. Each query method builds a path from getDirectoryRequest,
 * sends it with restRequest, pulls one named element out with getValueExpandChildren, and formats
 * it with standardFinish. Every connection carries basic authentication, so there is no login
 * token and the login and logout hooks do no remote work.
 */
package org.ellaria.crowd.cli;

import java.net.URLConnection;
import java.rmi.RemoteException;

import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;

/**
 * A CLI Client which connects to a Crowd Authentication Server using its REST API.
 */
public class CrowdClient extends AbstractRestClient {
	protected String directory;
	/**
	 * Created on the first getUserHelper call and reused afterwards, so it keeps the verbose value
	 * it was built with.
	 */
	protected CrowdUserHelper userHelper = null;

	/**
	 * With no arguments, the client runs as if "--help" were given, so a bare invocation prints
	 * usage and does not fail on a missing action.
	 */
	public static void main(String[] args) {
		if (args == null || args.length == 0) {
			args = new String[] { "--help" };
		}
		CliClient.ExitCode code = new CrowdClient().doWork(args);
		System.exit(code.value());
	}

	/**
	 * Every call resets the shared helper's directory, so the helper always targets the directory
	 * from the most recent call.
	 */
	protected CrowdUserHelper getUserHelper(String directory) {
		if (userHelper == null) {
			userHelper = new CrowdUserHelper(this, verbose);
		}
		userHelper.setDirectory(directory);
		return userHelper;
	}

	protected String getDefaultServiceExtension() {
		return "/rest/";
	}

	/**
	 * Credentials go on each connection, which is why serviceLogin, logout and
	 * getAuthorizationToken have nothing to exchange.
	 */
	protected void setConnectionProperties(URLConnection connection) {
		setBasicAuthentication(connection);
	}

	protected void serviceLogin() throws CliClient.ClientException,
			AbstractRemoteClient.RemoteRestException {
		if (verbose) {
			out.println("No explicit login step is needed!");
		}
	}

	protected void serviceLogout() throws AbstractRemoteClient.RemoteRestException {
		// nothing to do
	}

	/**
	 * Returns an empty result without contacting the server, because no session exists to end.
	 */
	@Override
	public String logout() throws RemoteException,
			AbstractRemoteClient.RemoteRestException {
		return "";
	}

	@Override
	protected String getLoginTokenKey() {
		return null;
	}

	@Override
	protected String getAuthorizationToken(String action) {
		return "";
	}

	protected String getActionQualifier() {
		return "";
	}

	@Override
	protected String getErrorKey() {
		return "HTTP Status 404";
	}

	/**
	 * handleRequest and getActionHelp have cases only for LOGIN through GETDIRECTORYLIST; every
	 * other constant, including NOTFOUND, reaches their default branch.
	 */
	protected enum Action {
		LOGIN, LOGOUT, GETDIRECTORY, GETUSER, GETGROUP, GETDIRECTORYLIST, GETUSERLIST, GETGROUPLIST, ADDUSER, ADDUSERWITHFILE, REMOVEUSER, REMOVEUSERWITHFILE, ADDGROUP, REMOVEGROUP, ADDUSERTOGROUP, ADDUSERTOGROUPWITHFILE, REMOVEUSERFROMGROUP, REMOVEUSERFROMGROUPWITHFILE, NOTFOUND;

		/**
		 * valueOf throws for any name that is not a constant, and the catch maps that to NOTFOUND.
		 * For example, "GETUSER" gives GETUSER and "BOGUS" gives NOTFOUND.
		 */
		private static Action toAction(String string) {
			try {
				return valueOf(string);
			} catch (Exception exception) {
				return NOTFOUND;
			}
		}
	}

	protected String handleRequest() throws CliClient.ClientException,
			RemoteException, AbstractRemoteClient.RemoteRestException {
		// Upper-casing lets the camel-case names from the help text match, so "getUser" becomes
		// GETUSER.
		String action = getString("action").toUpperCase();
		switch (Action.toAction(action)) {
		case LOGIN:
			return login();
		case LOGOUT:
			return logout();
		case GETUSER:
			return getUserInfo(getRequiredString("directory"),
					getRequiredString("userId"));
		case GETGROUP:
			return getGroupInfo(getRequiredString("directory"),
					getRequiredString("group"));
		case GETDIRECTORY:
			return getDirectoryInfo(getRequiredString("directory"));
		case GETUSERLIST:
			// The search term is read with getString rather than getRequiredString, so it may be
			// omitted, while the directory is required.
			return getUserList(getRequiredString("directory"),
					getString("userId"));
		case GETGROUPLIST:
			return getGroupList(getRequiredString("directory"),
					getString("group"));
		case GETDIRECTORYLIST:
			return getDirectoryList();
		// Reached for NOTFOUND and for any constant without a case. It throws instead of
		// returning, so the caller gets an invalid-action exception.
		default:
			throw new CliClient.InvalidActionClientException("Invalid action specified: "
					+ action + ".  Use --help for more information.");
		}
	}

	/**
	 * The third argument lists the parameters the action requires and the fourth lists optional
	 * ones, matching the getRequiredString and getString calls in handleRequest.
	 */
	protected String getActionHelp(Action action) {
		switch (action) {
		case LOGIN:
			return formatActionHelp("login",
					"Login to remote server. Returns login token.", "password",
					"user");
		case LOGOUT:
			return formatActionHelp("logout", "Logout of remote server.", "",
					"");
		case GETUSER:
			return formatActionHelp("getUser", "Get user information.",
					"directory, userId", "file");
		case GETGROUP:
			return formatActionHelp("getGroup", "Get group information.",
					"directory, group", "file");
		case GETDIRECTORY:
			return formatActionHelp("getDirectory", "Get directory information.",
					"directory", "file");
		case GETUSERLIST:
			return formatActionHelp("getUserList",
					"Get a list of users from a directory that match the partial userId specified. Defaults to all users in the directory.",
					"directory", "userId, file");
		case GETGROUPLIST:
			return formatActionHelp("getGroupList",
					"Get a list of groups from a directory that match the partial group specified. Defaults to all group in the directory.",
					"directory", "group, file");
		case GETDIRECTORYLIST:
			return formatActionHelp("getDirectoryList",
					"Get a list of directories.", "", "file");
		// Unsupported actions get an empty string, so appendActionHelpValues adds no help text for
		// them.
		default:
			return "";
		}
	}

	/**
	 * Help entries follow the enum's declaration order.
	 */
	protected void appendActionHelpValues(StringBuffer help) {
		for (Action action : Action.values()) {
			help.append(getActionHelp(action));
		}
	}

	@Override
	protected String getClientName() {
		return "crowd";
	}

	@Override
	protected void addParameters() {
		// The base options are registered first, and then the Crowd-specific ones are added.
		super.addParameters();
		addOption("directory", "Directory name.");
		addOption("group", "Group name.");
		addOption("userId", "User id for user management and other actions.");
		addOption("userFullName",
				"User name for user management actions.");
		addOption("userEmail",
				"User email for user management actions.");
		addOption("userPassword",
				"User password for user management actions.");
	}

	/**
	 * A null directory gives the root "admin/1/directory/", while "main" gives
	 * "admin/1/directory/main/". The trailing slash lets callers append "user/..." or "group/..."
	 * directly.
	 */
	public String getDirectoryRequest(String directory) {
		return "admin/1/directory/" + (directory == null ? "" : directory + "/");
	}

	public String getDirectoryList() throws CliClient.ClientException, RemoteException, AbstractRemoteClient.RemoteRestException {
		String message = "List of directories";
		restRequest(getDirectoryRequest(null), "");
		// Reads the "directories" element from the response to the restRequest call just above.
		String result = getValueExpandChildren("directories");
		return standardFinish(message, result);
	}

	public String getDirectoryInfo(String directory) throws CliClient.ClientException, RemoteException, AbstractRemoteClient.RemoteRestException {
		String message = "Information for directory " + directory;
		restRequest(getDirectoryRequest(directory), "");
		String result = getValueExpandChildren("directory");
		return standardFinish(message, result);
	}

	public String getUserList(String directory, String userId) throws CliClient.ClientException, RemoteException, AbstractRemoteClient.RemoteRestException {
		String message = "List of users in directory " + directory;
		// For directory "main" and userId "jo", this requests
		// "admin/1/directory/main/user?search=jo".
		restRequest(getDirectoryRequest(directory) + "user?search=" + userId, "");
		String result = getValueExpandChildren("users");
		return standardFinish(message, result);
	}

	public String getUserInfo(String directory, String userId) throws CliClient.ClientException, RemoteException, AbstractRemoteClient.RemoteRestException {
		String message = "Information for user " + userId + " in directory " + directory;
		restRequest(getDirectoryRequest(directory) + "user/" + userId, "");
		String result = getValueExpandChildren("user");
		// A second request fetches the user's memberships. It has to come after the user element
		// is read, because each getValueExpandChildren call follows the restRequest whose response
		// it reads.
		restRequest(getDirectoryRequest(directory) + "user/" + userId + "/memberships", "");
		String groupResult = getValueExpandChildren("groups");
		// The user details and the group list are joined into one result under a single message.
		return  standardFinish(message, result + groupResult);
	}

	public String getGroupList(String directory, String group) throws CliClient.ClientException, RemoteException, AbstractRemoteClient.RemoteRestException {
		String message = "List of groups in directory " + directory;
		restRequest(getDirectoryRequest(directory) + "group?search=" + group, "");
		String result = getValueExpandChildren("groups");
		return standardFinish(message, result);
	}

	public String getGroupInfo(String directory, String group) throws CliClient.ClientException, RemoteException, AbstractRemoteClient.RemoteRestException {
		String message = "Information for group " + group + " in directory " + directory;
		restRequest(getDirectoryRequest(directory) + "group/" + group, "");
		String result = getValueExpandChildren("group");
		return standardFinish(message, result);
	}
}
