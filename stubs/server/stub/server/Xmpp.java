// Stand-in for the app server (part of the app server stand-in, stubs/server): see the class comment below.
package stub.server;

import java.io.File;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * The app server stand-in's side of the chat accounts on the stand-in XMPP server (prosody on
 * chat.example:5222, stubs/prosody): in-band registration of the app user's account and password
 * changes, with smack 3.2.1 as the app itself talks to it. When prosody cannot be reached the
 * account step is logged and skipped. When prosody still holds an account of that name from an
 * earlier run of this in-memory server (or the old password no longer fits), the password is set
 * with {@code prosodyctl register}, which overwrites it.
 */
class Xmpp {

	static final String HOST = "chat.example";
	static final int PORT = 5222;

	static void createAccount(String username, String password) {
		XMPPConnection con = null;
		try {
			con = connect();
			con.getAccountManager().createAccount(username, password);
			AppServer.log("xmpp account " + username + " created");
		} catch (XMPPException e) {
			if (e.getXMPPError() != null && "conflict".equals(e.getXMPPError().getCondition())) {
				prosodyctlRegister(username, password);
			} else {
				AppServer.log("xmpp account " + username + " not created: " + e);
			}
		} catch (RuntimeException e) {
			AppServer.log("xmpp account " + username + " not created: " + e);
		} finally {
			if (con != null && con.isConnected()) {
				con.disconnect();
			}
		}
	}

	static void changePassword(String username, String oldPassword, String newPassword) {
		XMPPConnection con = null;
		try {
			con = connect();
			try {
				con.login(username, oldPassword, "appserver");
				con.getAccountManager().changePassword(newPassword);
				AppServer.log("xmpp password of " + username + " changed");
			} catch (XMPPException e) {
				prosodyctlRegister(username, newPassword);
			}
		} catch (XMPPException e) {
			AppServer.log("xmpp password of " + username + " not changed: " + e);
		} catch (RuntimeException e) {
			AppServer.log("xmpp password of " + username + " not changed: " + e);
		} finally {
			if (con != null && con.isConnected()) {
				con.disconnect();
			}
		}
	}

	private static XMPPConnection connect() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, PORT);
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		XMPPConnection con = new XMPPConnection(config);
		con.connect();
		return con;
	}

	/** Sets the account's password directly in prosody's storage (needs root or user prosody). */
	private static void prosodyctlRegister(String username, String password) {
		String config = new File(System.getProperty("zuoer.prosody.config", "stubs/prosody/prosody.cfg.lua")).getAbsolutePath();
		try {
			Process p = new ProcessBuilder("prosodyctl", "--config", config, "register", username, HOST, password)
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			AppServer.log("xmpp account " + username + " set with prosodyctl: exit " + p.waitFor());
		} catch (Exception e) {
			AppServer.log("xmpp account " + username + " not set with prosodyctl: " + e);
		}
	}
}
