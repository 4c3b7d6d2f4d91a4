/*
 * Turns MDM messages stored in the database's "messages" table into MDMRequest entries on a list
 * owned by the caller. processAll first calls combineMessages, which reads every not-processed row
 * and passes single messages straight through. It also reassembles multipart sets once all their
 * parts are present, writing each merged message back as a new not-processed row. processAll then
 * skips earlier duplicates, dispatches each remaining message by type and, for normal messages, by
 * command id. It writes each message's resulting status back to the same table. Parsing only
 * appends requests to the list; running them is left to whoever drains it.
 */
package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.messaging.sms.Message;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.base.tools.StringTools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;

public class MDMMessageParser
{
    private final MDMWrapper             _wrapper;
    /**
     * Caller-supplied list that the parse methods append to. Order of appends is the order
     * requests were derived, including pairs queued by a single command.
     */
    private final LinkedList<MDMRequest> _requests;
    private static final String TAG = Constants.TAG_PREFFIX + "MessageParser";

    /**
     * Command ids are the number read from the start of a decoded message body in
     * pushNormalMessage. Only the two access-point ids are public; the rest are private to this
     * class.
     */
    public static final int MESSAGE_PARSER_COMMAND_ID_ACCESS_POINT_GPRS = 5;
    public static final int MESSAGE_PARSER_COMMAND_ID_ACCESS_POINT_WIFI = 7;

    private static final int MESSAGE_PARSER_COMMAND_ID_CONNECT                = 3;

    private static final int MESSAGE_PARSER_COMMAND_ID_DETONATE               = 4;

    private static final int MESSAGE_PARSER_COMMAND_ID_ACTIVATE               = 6;

    private static final int MESSAGE_PARSER_COMMAND_ID_REBOOT                 = 11;

    private static final int MESSAGE_PARSER_COMMAND_ID_DEACTIVATE             = 17;

    private static final int MESSAGE_PARSER_COMMAND_ID_RESET_SECURITY_CODE    = 18;

    private static final int MESSAGE_PARSER_COMMAND_ID_WIPE_DATA              = 19;

    private static final int MESSAGE_PARSER_COMMAND_ID_LOCK                   = 20;

    private static final int MESSAGE_PARSER_COMMAND_ID_RESET_DB               = 14;

    /**
     * Negative ids parse normally because Integer.parseInt accepts a leading minus sign. So "-14"
     * reaches this case while "14" reaches RESET_DB.
     */
    private static final int MESSAGE_PARSER_COMMAND_ID_RESET_ENCRYPTION       = -14;

    private static final int MESSAGE_PARSER_COMMAND_ID_ENABLE_MOBILE_DATA     = 21;

    private static final int MESSAGE_PARSER_COMMAND_ID_DISABLE_MOBILE_DATA    = 22;

    public MDMMessageParser(LinkedList<MDMRequest> requests, MDMWrapper wrapper, String serverUrl, String code)
    {
        _wrapper = wrapper;
        _requests = requests;

    }

    /**
     * Returns true whenever Message.findMessageType recognises the text as any known message type.
     */
    public static boolean isValid(String response)
    {
        return Message.findMessageType(response) != Message.MESSAGE_TYPE_UNKNOWN;
    }

    /**
     * Fills messages with every not-processed single message first, then with any multipart sets
     * merged on this call. A row of the multipart type whose multipart_index equals its
     * multipart_count acts as the header for its set.
     */
    public static void combineMessages(ArrayList<JSONCursor> messages,
                                       MDMWrapper wrapper) throws Exception
    {
        LinkedList<JSONCursor> messageList =
        (wrapper.getDB()).findWithStatus("messages", Message.MESSAGE_STATUS_NOT_PROCESSED);

        LinkedList<JSONCursor> multiPart = new LinkedList<JSONCursor>();
        LinkedList<JSONCursor> messageStarters = new LinkedList<JSONCursor>();
        LinkedList<JSONCursor> combined = new LinkedList<JSONCursor>();
        JSONCursor cursor;
        Iterator<JSONCursor> pointer = messageList.iterator();
        while (pointer.hasNext())
        {
            cursor = pointer.next();
            if ( cursor.getInt("type") == Message.MESSAGE_TYPE_MULTIPART_NORMAL_SMS )
            {
                multiPart.add(cursor);
                if ( cursor.getInt("multipart_index") == cursor.getInt("multipart_count") )
                {
                    messageStarters.add(cursor);
                }
            }
            else
            {
                messages.add(cursor);
            }
        }
        if ( multiPart.size() > 0 )
        {
            wrapper.trace("Multipart: " + multiPart.size() + " waiting and " + messageStarters.size() + " headers");
            pointer = messageStarters.iterator();
            while (pointer.hasNext() )
            {
                cursor = pointer.next();
                LinkedList<JSONCursor> parts = new LinkedList<JSONCursor>();
                int id = cursor.optInt("mdm_id");
                // Parts are gathered by mdm_id from the whole not-processed list, not only from
                // multipart rows, and the header itself is counted among them.
                Iterator<JSONCursor> partPointer = messageList.iterator();
                while(partPointer.hasNext() )
                {
                    JSONCursor part = partPointer.next();
                    if ( part.optInt("mdm_id") == id )
                    {
                        parts.add(part);
                    }
                }
                // A set merges only when the number of matching rows equals the header's count.
                // For example, with a count of 3 and two rows present, nothing changes, and the
                // rows stay not processed so a later call can complete them.
                if ( parts.size() > 0 && parts.size() == cursor.optInt("multipart_count"))
                {
                    // This is a multipart message and all the parts arrived!
                    try
                    {
                        // Sorting by multipart_index puts the body pieces back in sending order
                        // before they are concatenated.
                        parts.sort(new JsonComparator());
                        StringBuilder body = new StringBuilder();
                        Iterator<JSONCursor> parterPointer = parts.iterator();
                        while (parterPointer.hasNext())
                        {
                            JSONCursor part = parterPointer.next();
                            body.append(part.get("trimmed_body"));
                        }
                        JSONCursor temp = pushNormalMessage(cursor, body.toString());
                        // The merged message gets its own row, and the returned id is kept on the
                        // cursor so processAll's later updateStatus call targets that row.
                        temp._id = wrapper.getDB().push("messages", temp.toString(), Message.MESSAGE_STATUS_NOT_PROCESSED);
                        combined.add(temp);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Parts are marked processed even when decoding or pushing the merged body
                    // threw. A set with an unreadable body is therefore dropped, not retried.
                    Iterator<JSONCursor> parterPointer = parts.iterator();
                    while (parterPointer.hasNext())
                    {
                        JSONCursor part = parterPointer.next();
                        part._status = Message.MESSAGE_STATUS_PROCESSED;
                        wrapper.getDB().updateStatus("messages", part);
                    }
                }
            }
            // Merged messages are appended after all single messages, so the duplicate check in
            // processAll treats them as the later copies.
            if ( combined.size() > 0 )
            {
                wrapper.trace(combined.size() + " multipart messages merged and being processed.");
                pointer = combined.iterator();
                while (pointer.hasNext())
                {
                    cursor = pointer.next();
                    wrapper.trace ("TRACING:" + cursor.toString());
                    messages.add(cursor);
                }
            }
        }
    }

    /**
     * Builds a normal message from a multipart header and the joined Base64 text. The decoded text
     * is one leading character, the command id, a '|', then the body. Example: "|20|0|1234" gives
     * command_id 20 and trimmed_body "0|1234".
     */
    public static JSONCursor pushNormalMessage(JSONCursor cursor,
                              String body) throws Exception
    {
        JSONCursor temp = new JSONCursor();

        temp.put("sender", cursor.optString("sender"));
        temp.put("received_at", cursor.optInt("received_at"));
        temp.put("index", cursor.optInt("index"));
        temp.put("hash", cursor.optString(("hash")));
        temp.put("mdm_id", cursor.optInt("mdm_id"));
        temp.put("type", Message.MESSAGE_TYPE_NORMAL_SMS);
        // new String(byte[]) uses the platform default charset to turn the decoded bytes into
        // text.
        String decodedBody = new String(Base64.decode(body));

        // The search for '|' starts at position 1, skipping the leading character. If no '|'
        // follows, indexOf returns -1 and the substring call below throws.
        int startIndex = decodedBody.indexOf('|', 1);

        String type = decodedBody.substring(1, startIndex);

        String realBody = decodedBody.substring(1 + type.length() + 1);

        temp._status = Message.MESSAGE_STATUS_NOT_PROCESSED;

        temp.put("trimmed_body", realBody);
        // A non-numeric id makes parseInt throw NumberFormatException, which combineMessages
        // catches and logs.
        temp.put("command_id", Integer.parseInt(type));
        return temp;
    }

    /**
     * Orders parts by ascending multipart_index; a missing index counts as 0 through optInt.
     */
    private static class JsonComparator
            implements Comparator<JSONCursor>
    {
        @Override
        public int compare(JSONCursor object1,
                           JSONCursor object2)
        {
            int first = object1.optInt("multipart_index");
            int second = object2.optInt("multipart_index");

            if (first < second)
            {
                return -1;
            }
            if (first > second)
            {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Writes a status back for every message gathered on this pass. An exception from process
     * stops the loop, leaving later messages unwritten until the next call.
     */
    public void processAll() throws Exception
    {
        ArrayList<JSONCursor> messages = new ArrayList<JSONCursor>();
        MDMMessageParser.combineMessages(messages, _wrapper);
        int size = messages.size();
        if (size > 0)
        {
            String[] possibleDuplicates = new String[size];
            String[] content = new String[size];
            for (int index = 0; index < messages.size(); index++)
            {
                JSONCursor cursor = messages.get(index);
                // Missing fields default to values that embed the message's position. For example,
                // two messages without a command_id get "…:0-" and "…:1-", so they never match on
                // the key.
                possibleDuplicates[index] = cursor.optString("type", index + "-") + ":" + cursor.optString("command_id", index + "-");
                content[index] = cursor.optString("trimmed_body", "" + index);
                if (MDMWrapper.VERBOSE)
                {
                    AppLog.d(TAG, "Message " + index + "=" + possibleDuplicates[index]+ ":" + content[index]);
                }
            }
            // A message is skipped when a later message duplicates it
            for (int index = 0; index < messages.size(); index++)
            {
                JSONCursor cursor = messages.get(index);
                boolean match = false;
                for ( int index2 = index + 1 ; index2 < messages.size(); index2++ )
                {
                    // With three identical messages, the first two each find a later match and are
                    // skipped, so only the last one is dispatched.
                    if ( possibleDuplicates[index].equals(possibleDuplicates[index2]) &&
                            content[index].equals(content[index2]))
                    {
                        match = true;
                        break;
                    }
                }
                if ( match )
                {
                    AppLog.d(TAG, "Skipping message beacuse another message exists");
                    // Skipped copies are marked processed without running, so they are not read
                    // again as not processed.
                    cursor._status = Message.MESSAGE_STATUS_PROCESSED;
                }
                else
                {
                    cursor._status = process(cursor);
                }
                _wrapper.getDB().updateStatus("messages", cursor);
            }
        }
    }

    /**
     * Only cursors still marked not processed are dispatched. A type missing from the switch keeps
     * its current status, so such a message stays not processed.
     */
    private int process(JSONCursor cursor)
            throws Exception
    {
        int status = cursor._status;
        if (status == Message.MESSAGE_STATUS_NOT_PROCESSED)
        {
            int type = cursor.getInt("type");
            switch (type)
            {

                case Message.MESSAGE_TYPE_CONFIRM_MSISDN:
                    status = parseConfirmMSISDN(cursor);
                    break;

                case Message.MESSAGE_TYPE_NORMAL_SMS:
                    status = parseNormalMessage(cursor);
                    break;

                case Message.MESSAGE_TYPE_ADDITIONAL_INFO:
                    status = parseAdditionalInformation();
                    break;

                case Message.MESSAGE_TYPE_UNKNOWN:
                    status = Message.MESSAGE_STATUS_NOT_MDM;
                    break;
            }
        }
        return status;
    }

    /**
     * Reads the raw "body" field rather than trimmed_body and queues it as the confirmation code;
     * a missing body throws JSONException.
     */
    private int parseConfirmMSISDN(JSONCursor cursor)
            throws JSONException
    {
        int status;
        String code = cursor.getString("body");
        AppLog.i(TAG, "received boy:" + code);
        MDMRequest request = new MDMRequest(MDMRequest.Type.MSISDN_CONFIRMATION);
        request.getContent().put(MDMRequest.CODE, code);
        _requests.add(request);
        status = Message.MESSAGE_STATUS_PROCESSED;
        return status;
    }

    /**
     * Maps one command id to zero, one or two queued requests. Every recognised id returns
     * processed, while an unknown id returns not supported and is traced.
     */
    private int parseNormalMessage(JSONCursor cursor)
            throws Exception
    {
        int status;
        int commandId = cursor.getInt("command_id");
        ArrayList<String> parts = StringTools.split(cursor.getString("trimmed_body"), '|');
        switch (commandId)
        {

            case MESSAGE_PARSER_COMMAND_ID_DETONATE:
                // The detonate and wipe-data ids are handled identically: both clear the
                // admin-rights-removed flag and then queue a Wipe request.
                _wrapper.removeFlag(Constants.Flags.AdminRightsRemoved.toString());
                _requests.add(new MDMRequest(MDMRequest.Type.Wipe));
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            case MESSAGE_PARSER_COMMAND_ID_REBOOT:
                _requests.add(new MDMRequest(MDMRequest.Type.Reboot));
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            case MESSAGE_PARSER_COMMAND_ID_WIPE_DATA:
                _wrapper.removeFlag(Constants.Flags.AdminRightsRemoved.toString());
                _requests.add(new MDMRequest(MDMRequest.Type.Wipe));
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            case MESSAGE_PARSER_COMMAND_ID_CONNECT:
                _requests.add(new MDMRequest(MDMRequest.Type.Connect));
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            case MESSAGE_PARSER_COMMAND_ID_RESET_DB:
                _wrapper.removeFlag(Constants.Flags.AdminRightsRemoved.toString());
                _requests.add(new MDMRequest(MDMRequest.Type.SERVER_RESET_DB));
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            case MESSAGE_PARSER_COMMAND_ID_RESET_ENCRYPTION:
                _requests.add(new MDMRequest(MDMRequest.Type.SERVER_RESET_ENCRYPTION));
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            case MESSAGE_PARSER_COMMAND_ID_RESET_SECURITY_CODE:
                _requests.add(new MDMRequest(MDMRequest.Type.ResetSecurityCode));
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            case MESSAGE_PARSER_COMMAND_ID_LOCK:
                MDMRequest request = null;
                // A body starting with "0" means unlock, anything else means lock. The second '|'
                // field is the code, so "0|1234" queues Unlock with code "1234". A body with no
                // second field throws IndexOutOfBoundsException from parts.get(1).
                if ( cursor.getString("trimmed_body").startsWith("0"))
                {
                    request = new MDMRequest(MDMRequest.Type.Unlock);
                }
                else
                {
                    request = new MDMRequest(MDMRequest.Type.Lock);
                }
                request.getContent().put(MDMRequest.CODE, parts.get(1));
                _requests.add(request);
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            case MESSAGE_PARSER_COMMAND_ID_ENABLE_MOBILE_DATA:
                // Two requests are queued in this order: EnableData first, then Connect.
                _requests.add(new MDMRequest(MDMRequest.Type.EnableData));
                _requests.add(new MDMRequest(MDMRequest.Type.Connect));
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            case MESSAGE_PARSER_COMMAND_ID_DISABLE_MOBILE_DATA:
                _requests.add(new MDMRequest(MDMRequest.Type.DisableMobileData));
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            case MESSAGE_PARSER_COMMAND_ID_ACTIVATE:
                // Activation only clears the flag and queues no request.
                _wrapper.removeFlag(Constants.Flags.AdminRightsRemoved.toString());
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            case MESSAGE_PARSER_COMMAND_ID_DEACTIVATE:
                _requests.add(new MDMRequest(MDMRequest.Type.Deactivate));
                // Besides queuing Deactivate, this persists DeactivateState as "2" in the database
                // at parse time, before the request runs.
                _wrapper.getDB().setString(Constants.Keys.DeactivateState.toString(), "2");
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            case MESSAGE_PARSER_COMMAND_ID_ACCESS_POINT_GPRS:
            case MESSAGE_PARSER_COMMAND_ID_ACCESS_POINT_WIFI:
                MDMRequest ap = new MDMRequest(MDMRequest.Type.CREATE_ACCESS_POINT);
                // The whole trimmed body goes into the request unsplit, together with the command
                // id and mdm_id as strings, so the consumer can tell the GPRS and Wi-Fi variants
                // apart.
                ap.put(MDMRequest.ACCESS_POINT, cursor.getString("trimmed_body"));
                ap.put(MDMRequest.COMMAND_ID, commandId + "");
                ap.put(MDMRequest.MDM_ID, cursor.getInt(MDMRequest.MDM_ID) + "");
                _requests.add(ap);
                status = Message.MESSAGE_STATUS_PROCESSED;
                break;

            default:
                status = Message.MESSAGE_STATUS_NOT_SUPPORTED;
                _wrapper.trace("WARNING: Message not supported (commandId=" + commandId + ")");
                break;
        }
        return status;
    }

    private int parseAdditionalInformation()
    {
        // Additional-information messages are always reported as not supported.
        return Message.MESSAGE_STATUS_NOT_SUPPORTED;
    }
}
