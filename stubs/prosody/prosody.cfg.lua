-- Stand-in XMPP service for chat.example (Debian prosody 0.12), replacing the app's real chat
-- server. Plain-text legacy (non-SASL) login without TLS as the app's XmppTool uses it, and
-- in-band registration so the app server stand-in can create accounts; offline storage keeps a
-- message (a song) sent to a logged-out user until that user's next login.
-- Runs as user prosody with all state under /tmp/zuoer-prosody (see start.sh).

daemonize = false
pidfile = "/tmp/zuoer-prosody/prosody.pid"
data_path = "/tmp/zuoer-prosody/data"
certificates = "/tmp/zuoer-prosody/certs"
log = {
	info = "/tmp/zuoer-prosody/prosody.log";
	error = "/tmp/zuoer-prosody/prosody.err";
}

modules_enabled = { "roster"; "saslauth"; "legacyauth"; "disco"; "presence"; "message"; "iq"; "ping"; "register"; "offline" }
modules_disabled = { "tls" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }

VirtualHost "chat.example"
