/*
 * Declares the operations a helper must offer for users and groups on a remote server: checks for
 * existence, adding and removing users, adding and removing groups, and changing group membership.
 * Only the verbose flag is kept by this base class.
 */
package org.ellaria.common.cli;

import java.rmi.RemoteException;

/**
 * User and group management on a remote server, for code that uses a client of it.
 */
public abstract class AbstractUserHelper {
	protected boolean verbose;

	/** The subclass keeps the client, in its own type, for its requests. */
	public AbstractUserHelper(AbstractRemoteClient client, boolean verbose) {
		this.verbose = verbose;
	}

	public abstract boolean hasUser(String userId) throws RemoteException,
			CliClient.ClientException, AbstractRemoteClient.RemoteRestException;

	public abstract boolean hasGroup(String group) throws RemoteException,
			CliClient.ClientException, AbstractRemoteClient.RemoteRestException;

	public abstract void addUserService(String userId, String userPassword, String userEmail,
			String userFullName) throws RemoteException, CliClient.ClientException,
			AbstractRemoteClient.RemoteRestException;

	public abstract void removeUserService(String userId) throws RemoteException,
			CliClient.ClientException, AbstractRemoteClient.RemoteRestException;

	/**
	 * This method and the three after it do not declare RemoteRestException, a checked exception,
	 * so an implementation must report REST failures as ClientException or RemoteException.
	 */
	public abstract void addGroupService(String group) throws RemoteException,
			CliClient.ClientException;

	public abstract void removeGroupService(String group, String defaultGroup)
			throws RemoteException, CliClient.ClientException;

	public abstract void addUserToGroupService(String userId, String group)
			throws RemoteException, CliClient.ClientException;

	public abstract void removeUserFromGroupService(String userId, String group)
			throws RemoteException, CliClient.ClientException;
}
