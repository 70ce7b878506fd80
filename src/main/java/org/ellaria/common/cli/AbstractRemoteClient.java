/*
 * Adds the server, user and password options to those of CliClient and defines login and logout as
 * fixed sequences around subclass hooks. Login calls serviceLogin and then returns the token the
 * subclass gives for the action "login". Logout calls serviceLogout and returns an empty string
 * whatever happened.
 */
package org.ellaria.common.cli;

import java.rmi.RemoteException;

/**
 * A command-line client of a remote server, reached with the options --server, --user and
 * --password.
 */
public abstract class AbstractRemoteClient extends CliClient {
	public static class RemoteRestException extends Exception {
		public RemoteRestException(String message) {
			super(message);
		}
	}

	/**
	 * Extends RemoteRestException, so CliClient.doWork and any other handler of the base type also
	 * catch it; AbstractRestClient throws it when an error body contains the subclass's error key.
	 */
	public static class RemoteResourceNotFoundException extends RemoteRestException {
		public RemoteResourceNotFoundException(String message) {
			super(message);
		}
	}

	@Override
	protected void addParameters() {
		super.addParameters();
		addOption("server", "Base URL of the remote server, such as http://localhost:8095.");
		addOption("user", "User name on the remote server.");
		addOption("password", "Password on the remote server.");
	}

	public String login() throws ClientException, RemoteRestException {
		serviceLogin();
		return getAuthorizationToken("login");
	}

	public String logout() throws RemoteException, RemoteRestException {
		serviceLogout();
		return "";
	}

	protected abstract void serviceLogin() throws ClientException, RemoteRestException;

	protected abstract void serviceLogout() throws RemoteException, RemoteRestException;

	protected abstract String getLoginTokenKey();

	protected abstract String getAuthorizationToken(String action);
}
