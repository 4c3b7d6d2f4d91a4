/*
 * Value holder pairing an APK's kind (Legacy or Json) with its JSON document and file-command
 * cursor, all fixed at construction. The main document is optional and stays null until
 * setMainDoc, which returns this for chaining.
 */
package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.base.data.JSONCursor;

import org.json.JSONObject;

public class LocalApk {
    private final Type type;
    private final JSONObject doc;
    private final JSONCursor fileCommand;
    private JSONObject mainDoc;

    public LocalApk(Type type, JSONObject doc, JSONCursor fileCommand) {
        this.type = type;
        this.doc = doc;
        this.fileCommand = fileCommand;
    }

    public Type getType() {
        return type;
    }

    public JSONObject getDoc() {
        return doc;
    }

    public JSONCursor getFileCommand() {
        return fileCommand;
    }

    public JSONObject getMainDoc() {
        return mainDoc;
    }

    public LocalApk setMainDoc(JSONObject mainDoc) {
        this.mainDoc = mainDoc;
        return this;
    }

    public enum Type {Legacy, Json}
}
