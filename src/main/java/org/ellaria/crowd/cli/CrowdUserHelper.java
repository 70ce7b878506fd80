/*
 * Carries out user and group checks and user creation and removal against one Crowd directory. It
 * passes every HTTP call to the owning CrowdClient's restRequest and builds paths with its
 * getDirectoryRequest. setDirectory has to run before any operation; CrowdClient.getUserHelper
 * does this on each call.
 */
package org.ellaria.crowd.cli;

import java.io.PrintStream;
import java.rmi.RemoteException;

import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.AbstractUserHelper;
import org.ellaria.common.cli.CliClient;

/**
 * Helps the Crowd client perform user management through the Crowd REST API.
 */

public class CrowdUserHelper extends AbstractUserHelper {
    /**
     * The create-user payload is printed here.
     */
    protected PrintStream out = System.out;
    protected CrowdClient client;
    /**
     * Stays null until setDirectory is called, and a null directory makes getDirectoryRequest
     * return the directory-list root.
     */
    protected String directory;

    public CrowdUserHelper(CrowdClient client, boolean verbose) {
        super(client, verbose);
        this.client = client;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * A user exists when the GET returns normally. Only RemoteResourceNotFoundException is turned
     * into false, and any other failure propagates to the caller.
     */
    @Override
    public boolean hasUser(String userId) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        boolean result = false;
        try {
            client.restRequest(client.getDirectoryRequest(directory) + "user/" + userId, "");
            result = true;
        } catch (AbstractRemoteClient.RemoteResourceNotFoundException e) {
            if (verbose) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public boolean hasGroup(String group) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        boolean result = false;
        try {
            client.restRequest(client.getDirectoryRequest(directory) + "group/" + group, "");
            result = true;
        } catch (AbstractRemoteClient.RemoteResourceNotFoundException e) {
            if (verbose) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void addUserService(String userId, String userPassword, String userEmail, String userFullName) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // The name is split at the first space, so "Ada King Lovelace" gives first name "Ada" and
        // last name "King Lovelace", while "Ada" gives last name "".
        int index = userFullName.indexOf(" ");
        String firstName;
        String lastName;
        if (index < 0) {
            // single-word name: no last name part
            firstName = userFullName.trim();
            lastName = "";
        } else {
            firstName = userFullName.substring(0, index).trim();
            lastName = userFullName.substring(index).trim();
        }
        String xmlData =
            "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
                "<createUser>" +
                " <username>" + escapeXml(userId) + "</username>" +
                " <firstName>" + escapeXml(firstName) + "</firstName>" +
                "<lastName>" + escapeXml(lastName) + "</lastName>" +
                " <emailAddress>" + escapeXml(userEmail) + "</emailAddress>" +
                " <password>" + escapeXml(userPassword) + "</password>" +
                " </createUser>";
        out.println (xmlData);
        // POSTs the XML to ".../directory/<name>/user".
        client.restRequest(AbstractRestClient.RequestType.POST, client.getDirectoryRequest(directory) + "user", "", xmlData);
    }

    /** Escapes XML special characters so values cannot alter the request document. */
    private static String escapeXml(String value) {
        // A null value passes through unchanged.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again, which means "<" becomes "&lt;" rather than "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    @Override
    public void removeUserService(String userId) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // DELETE carries no body, so null is passed as the payload.
        client.restRequest(AbstractRestClient.RequestType.DELETE, client.getDirectoryRequest(directory) + "user/" + userId, "", null);
    }

    @Override
    public void addGroupService(String group) throws RemoteException, CliClient.ClientException {
    }

    @Override
    public void removeGroupService(String group, String defaultGroup) throws RemoteException, CliClient.ClientException {
    }

    @Override
    public void addUserToGroupService(String userId, String group) throws RemoteException, CliClient.ClientException {
    }

    @Override
    public void removeUserFromGroupService(String userId, String group) throws RemoteException, CliClient.ClientException {
    }

}
