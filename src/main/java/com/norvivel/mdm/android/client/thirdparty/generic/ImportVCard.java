/*
 * Imports contacts from a vCard at the call's "url". The file is downloaded to a private file
 * named local.vcard, and its first 11 bytes must spell BEGIN:VCARD. ContactsManager then imports
 * it, honoring the "overwrite" flag, and the number of contacts added becomes the success message.
 * A file with any other header fails with InvalidFile. deleteAll passes straight through to
 * ContactsManager.deleteAll.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.contacts.ContactsManager;
import com.norvivel.mdm.android.client.base.fileio.FileSystem;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.DownloadHelper;

import java.io.File;

public class ImportVCard {

    private static final String TAG = Constants.TAG_PREFFIX+"IVCF";

    public static void execute(CallPolicyManagement call) throws Exception {

        File file = DownloadHelper.downloadToPrivateFile(call.getS("url"),"local.vcard");

        ContactsManager manager = new ContactsManager(MDMWrapper.getInstance());
        byte[] bytes = FileSystem.getFileContents(file.getAbsolutePath(),11);
        // Only an exact, case-sensitive header at the very start passes; a lowercase header, a
        // byte-order mark or a leading blank line makes the file fail.
        if (bytes!=null && bytes[0]=='B'
                && bytes[1]=='E'
                && bytes[2]=='G'
                && bytes[3]=='I'
                && bytes[4]=='N'
                && bytes[5]==':'
                && bytes[6]=='V'
                && bytes[7]=='C'
                && bytes[8]=='A'
                && bytes[9]=='R'
                && bytes[10]=='D') {

            int contactsAdded = manager.importContactsFromVCard(file.getAbsolutePath(), call.getB("overwrite"));
            AppLog.i(TAG, contactsAdded + " contacts added");

            call.setSuccess(contactsAdded + " contacts added");
        } else {
            call.setFailure(Call.ErrorTag.InvalidFile);
        }
    }

    public static void deleteAll() throws Exception {
        new ContactsManager(MDMWrapper.getInstance()).deleteAll();
    }
}
