-- Prosody for the chat tests: loopback only, one port, data under the test's own folder.
-- The test helper fills the @NAME@ fields and starts it with this file.
run_as_root = true
certificates = "@DIR@"
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
plugin_paths = { "@PLUGINS@" }
log = { { levels = { min = "info" }, to = "file", filename = "@DIR@/prosody.log" } }

interfaces = { "127.0.0.1" }
c2s_ports = { @PORT@ }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

modules_enabled = {
	"roster"; "saslauth"; "disco"; "presence"; "message"; "iq";
	"ping"; "vcard_legacy"; "offline";
}
modules_disabled = { "s2s"; "admin_socket"; "tls"; "posix" }

VirtualHost "localhost"

-- The group service the client's MUC host points at.
Component "mcast.localhost" "mcast"
