-- Stand-in for the operator's group chat (multicast) service that the chat client's MUC host
-- points at; loaded by the test Prosody as Component "mcast.<domain>" "mcast".
-- A group message names its room in <x-mcast groupId=.../> (namespace tells the event: invite,
-- leaving, message, oob, icon, subject) and its members in XEP-0033 <addresses/>. The service
-- copies it to every online resource of each addressed member except the sender, keeping the
-- sender as "from", and remembers room members and subject in memory for the rooms query
-- (jabber:iq:mcast:rooms). Members that are offline miss the copy.

local st = require "util.stanza";
local jid_bare = require "util.jid".bare;

local ADDRESS = "http://jabber.org/protocol/address";
local MCAST = "urn:ixlator:xmpp:mcast:";
local ROOMS = "jabber:iq:mcast:rooms";
local EVENTS = { "invite", "leaving", "message", "oob", "icon", "subject" };

local rooms = {}; -- groupId -> { subject, icon, members = { [bare jid] = true } }

local function mcast_element(stanza)
	for _, event in ipairs(EVENTS) do
		local x = stanza:get_child("x-mcast", MCAST .. event);
		if x then return x, event; end
	end
end

module:hook("message/host", function (event)
	local origin, stanza = event.origin, event.stanza;
	local x, kind = mcast_element(stanza);
	if not x or not x.attr.groupId then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local from = stanza.attr.from;
	local sender = jid_bare(from);
	local room = rooms[x.attr.groupId];
	if not room then
		room = { members = {} };
		rooms[x.attr.groupId] = room;
	end
	room.subject = stanza:get_child_text("subject") or room.subject;
	if kind == "icon" then room.icon = stanza:get_child_text("url"); end

	local targets = {};
	local addresses = stanza:get_child("addresses", ADDRESS);
	if addresses then
		for address in addresses:childtags("address") do
			if address.attr.jid then targets[jid_bare(address.attr.jid)] = true; end
		end
	end
	room.members[sender] = true;
	for member in pairs(targets) do room.members[member] = true; end
	if kind == "leaving" then room.members[sender] = nil; end

	for member in pairs(targets) do
		local user = member ~= sender and prosody.bare_sessions[member];
		if user then
			for _, session in pairs(user.sessions) do
				local copy = st.clone(stanza);
				copy.attr.from = from;
				copy.attr.to = session.full_jid;
				module:send(copy);
			end
		end
	end
	return true;
end);

module:hook("iq-get/host/"..ROOMS..":query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local sender = jid_bare(stanza.attr.from);
	local reply = st.reply(stanza):tag("query", { xmlns = ROOMS });
	for groupId, room in pairs(rooms) do
		if room.members[sender] then
			reply:tag("x-mcast", { groupId = groupId });
			if room.subject then reply:text_tag("subject", room.subject); end
			if room.icon then reply:text_tag("url", room.icon); end
			reply:tag("addresses", { xmlns = ADDRESS });
			for member in pairs(room.members) do
				reply:tag("address", { type = "addressee", jid = member }):up();
			end
			reply:up():up();
		end
	end
	origin.send(reply);
	return true;
end);

module:hook("iq-get/host/http://jabber.org/protocol/disco#info:query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local reply = st.reply(stanza):tag("query", { xmlns = "http://jabber.org/protocol/disco#info" });
	reply:tag("identity", { category = "conference", type = "text", name = "Groups" }):up();
	reply:tag("feature", { var = "http://jabber.org/protocol/disco#info" }):up();
	reply:tag("feature", { var = ADDRESS }):up();
	reply:tag("feature", { var = ROOMS }):up();
	for _, kind in ipairs(EVENTS) do
		reply:tag("feature", { var = MCAST .. kind }):up();
	end
	origin.send(reply);
	return true;
end);
