/*
 * Turns the XML reply of the management server into an MDMServerParsedValues result through SAX
 * callbacks. parse creates a fresh handler for each document, feeds it the trimmed text and
 * returns the values it filled. startElement and endElement keep a dot-joined path of the open
 * elements, and onTagStart and onTagEnd switch on that path. Start cases read attributes and open
 * pending objects (last_command, last_policy, current_ap, last_comment) while characters collects
 * text. End cases convert that text into result fields and move the pending objects into the
 * result, so a param element only counts inside the command or policy that its parent opened.
 */
package com.norvivel.mdm.android.client.main;

import android.util.Xml;

import com.norvivel.mdm.android.client.accespoints.AccessPoint;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.ui.UserLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each instance holds the state of one document; the constructor is private, so instances come
 * only from parse.
 */
class MDMServerResponseParser extends DefaultHandler {

    private static final String TAG = Constants.TAG_PREFFIX + "MDMSR";

    /**
     * Command being built between the start and end of a document.command or document.fc element;
     * null when none is open or its start attributes could not be read.
     */
    private JSONCursor last_command;

    /**
     * Policy being built inside document.policy; null outside it or when its id was not an
     * integer.
     */
    private JSONCursor last_policy;
    private final MDMServerParsedValues values;
    private String currentTag;
    /**
     * Path of the open elements, root first, e.g. "document.policy.param" while a policy parameter
     * is open; every switch in this class keys on it.
     */
    private String fullPath;
    /**
     * Attributes of the latest document.fc.errormsgs.message element, keyed by local name;
     * endElement resets it at every end tag, the child's included.
     */
    private Map<String, String> attributes;
    /**
     * Text of the current element; SAX may split one element's text over several characters calls,
     * so pieces are appended and onTagStart resets it.
     */
    private String currentValue;
    /**
     * Access point opened by document.miap, completed from the element's text when it ends.
     */
    private AccessPoint current_ap;
    /**
     * Name of the open param element, or null when it had none, in which case its text is ignored.
     */
    private String last_param_name;
    /**
     * "c" attribute of the latest mc, m, mm or pf element, stored beside its number when that
     * element ends.
     */
    private String last_comment;

    /**
     * An nc below 5 sets the result's nc to 2 before parsing (nc 3 gives 2); a document.nc element
     * in the reply overwrites it later.
     */
    private MDMServerResponseParser(long nc) {
        values = new MDMServerParsedValues();
        currentTag = "";
        fullPath = "";
        attributes = null;
        currentValue = "";
        current_ap = null;
        last_param_name = null;
        last_comment = null;
        if (nc < 5) {
            values.nc = 2L;
        }
    }

    /**
     * Returns the values only after Xml.parse has run through the whole document; one handler
     * instance and its pending state serve the whole document.
     */
    public static MDMServerParsedValues parse(MDMWrapper wrapper, String xml, long nc) throws Exception {
        try {
            MDMServerResponseParser parser = new MDMServerResponseParser(nc);
            // Trimming is needed because an XML declaration that follows leading whitespace is
            // rejected by XML parsers.
            Xml.parse(xml.trim(), parser);
            return parser.values;
        } catch (Exception ex) {
            // Any failure, including trim on a null xml, logs the document length and rethrows it
            // wrapped. Callers never receive a partly filled result.
            MDMLogger.writeDebug("MDMClient", "XML length " + (xml == null ? -1 : xml.length()));
            MDMLogger.writeException(wrapper.getAppContext(), MDMLogger.LOG_TAG_MDM_DAEMON, "Parsing error:" + ex, ex);
            throw new Exception("Failed to parse XML data", ex);
        }
    }

    /**
     * Uses the local name, so a prefix does not enter the path: opening "document" and then "fc"
     * gives "document.fc".
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        currentTag = localName;
        if (this.fullPath.length() > 0) {
            this.fullPath += ".";
        }
        this.fullPath += currentTag;
        onTagStart(attributes);
    }

    public void endElement(String uri, String localName, String qName) {
        // onTagEnd runs before the path is shortened, so end cases see the path of the element
        // that is closing.
        onTagEnd();
        currentTag = "";
        // Cuts the closing name and its dot: for "document.fc" closing "fc", 11 - 2 - 1 = 8 leaves
        // "document"; for the root the index is -1, so the path stays as it is.
        int inx = this.fullPath.length() - localName.length() - 1;
        if (inx > 0) {
            this.fullPath = this.fullPath.substring(0, inx);
        }
        attributes = null;
    }

    /**
     * Text is only collected here; the end case of the element decides what it means.
     */
    public void characters(char[] ch, int start, int length) {
        currentValue += new String(ch, start, length);
    }

    private void onTagStart(Attributes attributes) {
        // Any text a parent had before this child is dropped here, so end cases see only text that
        // follows the last child start.
        this.currentValue = "";
        switch (this.fullPath) {

            case "document.command":
                String target;
                // The target is read in its own try, so a failure there drops only the target and
                // not the whole command.
                try {
                    target = attributes.getValue("", "target");
                } catch (Exception e) {
                    AppLog.w(TAG, "invalid target");
                    target = null;
                }
                try {
                    // A missing or non-integer id throws into the catch below, which drops the
                    // command and makes the end case add nothing.
                    int command_id = Integer.parseInt(attributes.getValue("", "id"));
                    String command_type = attributes.getValue("", "type");
                    this.last_command = new JSONCursor();
                    this.last_command.put("command_id", command_id);
                    if (target != null) this.last_command.put("target", target);
                    // Fixed values mark commands from this element as version 2; document.fc
                    // commands carry version 1 and the op from their own attribute.
                    this.last_command.put("version", 2);
                    this.last_command.put("operation_id", 200);
                    this.last_command.put("command_type", command_type);
                } catch (Exception ex) {
                    this.last_command = null;
                }
                break;

            case "document.command.param":
            case "document.policy.param":
                // Shared by command and policy params; a missing or empty name leaves this null,
                // so onTagEnd skips the value.
                this.last_param_name = null;
                String param_name = attributes.getValue("", "name");
                if (param_name != null && param_name.length() > 0) {
                    this.last_param_name = param_name;
                }
                break;

            case "document.enablemanualbackup":
                this.currentValue = "";
                // 0 unless the end case reads the element's number.
                this.values.enablemanualbackup = 0;
                break;

            case "document.last_app_history_id":
                this.currentValue = "";
                // Null means not sent; it stays null when the end text is not an integer.
                this.values.lastAppHistoryId = null;
                break;

            case "document.notify_app_updates":
                this.currentValue = "";
                this.values.notifyAppUpdates = null;
                break;

            case "document.reset_password_token_policy":
                this.currentValue = "";
                // Reset to empty so an empty element yields "" rather than a value from earlier.
                this.values.resetPasswordTokenPolicy = "";
                break;

            case "document.reset_password_token":
                this.currentValue = "";
                this.values.resetPasswordToken = "";
                break;

            case "document.policy":
                try {
                    // A missing or non-integer id nulls the policy, so its params and end tag add
                    // nothing to the result.
                    int policy_id = Integer.parseInt(attributes.getValue("", "id"));
                    String policy_type = attributes.getValue("", "type");
                    String policy_comment = attributes.getValue("", "comment");
                    this.last_policy = new JSONCursor();
                    this.last_policy.put("id", policy_id);
                    this.last_policy.put("comment", policy_comment);
                    this.last_policy.put("type", policy_type);
                } catch (Exception ex) {
                    this.last_policy = null;
                }
                break;

            // Appends to the array that the enclosing document.v start created, so entries from
            // one v element stay together.
            case "document.v.n":
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("c", attributes.getValue("", "c"));
                    obj.put("roaming", attributes.getValue("", "roaming"));
                    obj.put("t", attributes.getValue("", "t"));
                    obj.put("f", attributes.getValue("", "f"));
                    obj.put("a", attributes.getValue("", "a"));
                    this.values.blacklisted_app_policy.put(obj);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                break;

            case "document.clientbookmark":
                String name = attributes.getValue("", "name");
                // Only the exact name "AppStorage" sets the flag; nothing in this parser clears
                // it.
                if ("AppStorage".equals(name)) {
                    this.values.appStorageActivated = true;
                }
                break;

            // Appends to the array that the enclosing document.r start created.
            case "document.r.nr":
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("c", attributes.getValue("", "c"));
                    obj.put("t", attributes.getValue("", "t"));
                    obj.put("f", attributes.getValue("", "f"));
                    obj.put("a", attributes.getValue("", "a"));
                    this.values.mandatory_app_policy.put(obj);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                break;

            case "document.fc":
                String recursive = attributes.getValue("", "r");
                // Missing or empty r, l and screen default to "0", so the Integer.valueOf calls
                // below do not fail on them.
                if (recursive == null || recursive.length() == 0) recursive = "0";

                String log = attributes.getValue("", "l");
                if (log == null || log.length() == 0) log = "0";

                String screen = attributes.getValue("", "screen");
                if (screen == null || screen.length() == 0) screen = "0";

                // Puts run in order, so a failure after the id, such as a non-numeric op, keeps a
                // partial command holding only the fields stored before it.
                try {
                    this.last_command = new JSONCursor();
                    this.last_command.put("command_id", Long.valueOf(attributes.getValue("", "id")));
                    this.last_command.put("version", 1);
                    this.last_command.put("operation_id", Integer.valueOf(attributes.getValue("", "op")));
                    this.last_command.put("data", attributes.getValue("", "d"));
                    this.last_command.put("password", attributes.getValue("", "password"));
                    this.last_command.put("comment", attributes.getValue("", "c"));
                    this.last_command.put("recursive", Integer.valueOf(recursive));
                    this.last_command.put("screen", Integer.valueOf(screen));
                    this.last_command.put("target", attributes.getValue("", "target"));
                    this.last_command.put("log", Integer.valueOf(log));
                } catch (Exception ex3) {
                    // Without an id no result can be reported, so the command is dropped.
                    if (!this.last_command.has("command_id")) {
                        this.last_command = null;
                    }
                }
                break;

            case "document.imsicheck":
                this.currentValue = "";
                break;

            case "document.r":
                // Each document.r replaces the array, so only the last r element's nr entries
                // remain.
                this.values.mandatory_app_policy = new JSONArray();
                break;

            case "document.riap":
                try {
                    // Stores the raw wlan, gprs and dial attribute strings; the end tag adds
                    // nothing to this object.
                    this.values.policy_riap = new JSONCursor();
                    this.values.policy_riap.put("restrict_wlan", attributes.getValue("", "wlan"));
                    this.values.policy_riap.put("restrict_gprs", attributes.getValue("", "gprs"));
                    this.values.policy_riap.put("restrict_dial", attributes.getValue("", "dial"));
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                break;

            case "document.b":
                try {
                    // The "policy" key is added from the element's text when it ends.
                    this.values.policy_bluetooth = new JSONCursor();
                    this.values.policy_bluetooth.put("comment", attributes.getValue("", "c"));
                    this.values.policy_bluetooth.put("breach", attributes.getValue("", "p"));
                } catch (Exception ex3) {
                    ex3.printStackTrace();
                }
                break;

            case "document.mc":
            case "document.m":
            case "document.mm":
            case "document.pf":
                // The comment waits in last_comment until the end case stores it under
                // "<name>_comment".
                this.last_comment = attributes.getValue("", "c");
                break;

            case "document.miap":
                String mssid = attributes.getValue("", "id");
                String mpassword = attributes.getValue("", "c");
                // Built from the id and c attributes; the element's text completes it at the end
                // tag.
                this.current_ap = new AccessPoint(mssid, mpassword);
                break;

            case "document.v":
                // Each document.v replaces the list and its remove flag, so only the last v
                // element counts.
                this.values.blacklisted_app_policy_remove = attributes.getValue("", "remove");
                this.values.blacklisted_app_policy = new JSONArray();
                break;

            case "document.fc.errormsgs.message":
                this.attributes = new HashMap();
                // Copies every attribute under its local name; the map lives only until the next
                // end tag.
                for (int i = 0; i < attributes.getLength(); i++) {
                    this.attributes.put(attributes.getLocalName(i), attributes.getValue(i));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Copies an attribute into obj under the same name, only when it is present and non-empty; a
     * failing put is ignored.
     */
    private void grabString(JSONCursor obj, Attributes attributes, String name) {
        String value = attributes.getValue("", name);
        if (null == value) return;
        if (value.length() == 0) return;
        try {
            obj.put(name, value);
        } catch (Exception ex) {

        }
    }

    /**
     * Like grabString but stores an int: "12" gives 12, while "x" fails parseInt and nothing is
     * stored.
     */
    private void grabInt(JSONCursor obj, Attributes attributes, String name) {
        String value = attributes.getValue("", name);
        if (null == value) return;
        if (value.length() == 0) return;
        try {
            obj.put(name, Integer.parseInt(value));
        } catch (Exception ex) {

        }
    }

    /**
     * Every case reads currentValue; the outer catch means a bad number only prints a trace and
     * leaves that field as it was, and parsing goes on.
     */
    private void onTagEnd() {
        try {
            switch (this.fullPath) {
                case "document.policy":
                    if (this.last_policy != null) {
                        // Only a policy whose start attributes parsed reaches the result; clearing
                        // afterwards stops later params landing in it.
                        this.values.policies.add(this.last_policy);
                    }
                    this.last_policy = null;
                    break;

                case "document.policy.param":
                    if (this.last_param_name == null) break;
                    try {
                        // Stores the raw text under the param's own name; with no open policy the
                        // put raises and the outer catch takes it.
                        this.last_policy.put(this.last_param_name, this.currentValue);
                    } catch (JSONException ignored) {
                    }
                    this.currentValue = "";
                    this.last_param_name = null;
                    break;

                case "document.command.param":
                    if (this.last_param_name == null) break;
                    try {
                        // Param names get a "parameter_" prefix: a param named "url" becomes
                        // "parameter_url".
                        this.last_command.put("parameter_" + this.last_param_name, this.currentValue);
                    } catch (Exception ignored) {
                    }
                    this.currentValue = "";
                    this.last_param_name = null;
                    break;

                case "document.command":
                    if (this.last_command != null) {
                        // Version 2 commands go to the same list as document.fc commands, in
                        // document order.
                        this.values.fileCommands.add(this.last_command);
                    }
                    this.last_command = null;
                    break;

                case "document.status":
                    this.values.status = this.currentValue;
                    break;

                case "document.version":
                    this.values.version = this.currentValue;
                    break;

                case "document.nc":
                    // Empty or non-numeric text throws into the outer catch, leaving the value the
                    // constructor set.
                    this.values.nc = Long.parseLong(this.currentValue);
                    break;

                case "document.pli":
                    this.values.pli = Long.parseLong(this.currentValue);
                    break;

                case "document.ncd":
                    // An empty element leaves ncd unchanged instead of failing in parseLong.
                    if (!StringHelper.isEmpty(this.currentValue)) {
                        this.values.ncd = Long.parseLong(this.currentValue);
                    }
                    break;

                case "document.ssp_enabled":
                    this.values.ssp_enabled = this.currentValue;
                    break;

                case "document.inventory_timestamp":
                    this.values.inventory_timestamp = Long.parseLong(this.currentValue);
                    break;

                case "document.ncr":
                    this.values.ncr = Long.parseLong(this.currentValue);
                    break;

                case "document.capin":
                    // An empty element keeps the earlier caPin.
                    if (!StringHelper.isEmpty(this.currentValue)) {
                        this.values.caPin = this.currentValue;
                    }
                    break;

                case "document.debug":
                    this.values.setDebugMode(Integer.parseInt(this.currentValue));
                    break;

                case "document.apns":
                    this.values.setApns(this.currentValue);
                    break;

                case "document.auth_token":
                    this.values.authToken = this.currentValue;
                    break;

                case "document.token":
                    this.values.token = this.currentValue;
                    break;

                case "document.port":
                    this.values.port = this.currentValue;
                    break;

                case "document.pwd":
                    this.values.pwd = this.currentValue;
                    break;

                case "document.forceEnableGPS":
                    this.values.setForceEnableGPS(this.currentValue);
                    break;

                case "document.web":
                    this.values.web = this.currentValue;
                    break;

                case "document.page":
                    this.values.page = this.currentValue;
                    break;

                case "document.knox_activation_mode":
                    this.values.knox_activation_mode = Long.parseLong(this.currentValue);
                    break;

                case "document.fc":
                    if (this.last_command != null) {
                        this.values.fileCommands.add(this.last_command);
                    }
                    this.last_command = null;
                    break;

                case "document.expiration_seconds":
                    // A non-numeric value throws into the outer catch and leaves the earlier
                    // value.
                    this.values.expiration_seconds = Long.valueOf(this.currentValue);
                    break;

                case "document.gpsinterval":
                    this.values.gpsinterval = Integer.parseInt(this.currentValue);
                    break;

                case "document.smsfeedbackphonenr":
                    this.values.smsfeedbackphonenr = this.currentValue;
                    break;

                case "document.imsicheck":
                    // Only the exact strings "1", "2" and "3" call setImsiCheck; "0" or " 1" leave
                    // it unchanged.
                    if (this.currentValue.equals("1"))
                        this.values.setImsiCheck(1);
                    if (this.currentValue.equals("2"))
                        this.values.setImsiCheck(2);
                    if (this.currentValue.equals("3"))
                        this.values.setImsiCheck(3);
                    break;

                case "document.enablemanualbackup":
                    // A non-integer throws here, so the 0 set at the start tag stays.
                    this.values.enablemanualbackup = Integer.parseInt(this.currentValue);
                    break;

                case "document.last_app_history_id":
                    try {
                        this.values.lastAppHistoryId = Integer.parseInt(this.currentValue);
                    } catch (Throwable ignored) {
                    }
                    break;

                case "document.notify_app_updates":
                    try {
                        this.values.notifyAppUpdates = Integer.parseInt(this.currentValue);
                    } catch (Throwable ignored) {

                    }
                    break;

                case "document.reset_password_token_policy":
                    this.values.resetPasswordTokenPolicy = this.currentValue;
                    break;

                case "document.reset_password_token":
                    this.values.resetPasswordToken = this.currentValue;
                    break;

                case "document.ownership":
                    this.values.setOwnership(this.currentValue);
                    break;

                case "document.i":
                    this.values.additionalInfo = Integer.valueOf(this.currentValue);
                    break;

                case "document.pf":
                    try {
                        // The memory policy object is created lazily and shared by pf, m, mc and
                        // mm: <pf c="x">10</pf> adds pf_comment "x" and pf 10.
                        if (this.values.memory_policy == null) {
                            this.values.memory_policy = new JSONCursor();
                        }
                        if (this.last_comment != null) {
                            this.values.memory_policy.put("pf_comment", this.last_comment);
                        }
                        this.values.memory_policy.put("pf", Long.parseLong(this.currentValue));
                        this.last_comment = null;
                    } catch (Exception ignored) {

                    }

                    break;

                case "document.m":
                    try {
                        if (this.values.memory_policy == null) {
                            this.values.memory_policy = new JSONCursor();
                        }
                        if (this.last_comment != null) {
                            this.values.memory_policy.put("m_comment", this.last_comment);
                        }
                        this.values.memory_policy.put("m", Long.parseLong(this.currentValue));
                        this.last_comment = null;
                    } catch (Exception ignored) {

                    }
                    break;

                case "document.miap":
                    try {
                        // The break leaves the switch; a null access point means no miap start was
                        // seen.
                        if (this.current_ap == null) break;
                        if (this.currentValue == null) break;
                        // A failed parse shows a user-visible error and the point is not added.
                        if (this.current_ap.parse(this.currentValue)) {
                            this.values.addAccessPoint(this.current_ap);
                        } else {
                            UserLog.append(UserLog.Type.ERROR, "Cannot parse Wifi access point");
                        }
                        this.current_ap = null;
                    } catch (Exception ex2) {
                        UserLog.append(UserLog.Type.ERROR, "Cannot parse Wifi access point");
                        this.current_ap = null;
                    }
                    break;

                case "document.mc":
                    try {
                        // Shares the lazily made memory policy with pf, m and mm; a non-numeric
                        // value stops before mc is stored, though a comment may already be there.
                        if (this.values.memory_policy == null) {
                            this.values.memory_policy = new JSONCursor();
                        }
                        if (this.last_comment != null) {
                            this.values.memory_policy.put("mc_comment", this.last_comment);
                        }
                        this.values.memory_policy.put("mc", Long.parseLong(this.currentValue));
                        this.last_comment = null;
                    } catch (Exception ignored) {

                    }
                    break;

                case "document.dis":
                    try {
                        // Unlike most numeric fields, bad text resets the flags to 0 instead of
                        // keeping the earlier value.
                        this.values.disabled_flags = Integer.parseInt(this.currentValue);
                    } catch (Exception ex4) {
                        this.values.disabled_flags = 0;
                    }
                    break;

                case "document.mm":
                    try {
                        if (this.values.memory_policy == null) {
                            this.values.memory_policy = new JSONCursor();
                        }
                        if (this.last_comment != null) {
                            this.values.memory_policy.put("mm_comment", this.last_comment);
                        }
                        this.values.memory_policy.put("mm", Long.parseLong(this.currentValue));
                        this.last_comment = null;
                    } catch (Exception ignored) {

                    }
                    break;

                case "document.b":
                    try {
                        // Only filled when the start tag created the object; otherwise the text is
                        // dropped.
                        if (this.values.policy_bluetooth != null) {
                            this.values.policy_bluetooth.put("policy", this.currentValue);
                        }
                    } catch (Exception ex3) {
                        ex3.printStackTrace();
                    }
                    break;
            }

        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
}
