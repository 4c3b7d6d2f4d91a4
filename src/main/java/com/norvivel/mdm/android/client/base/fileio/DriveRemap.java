/*
 * Translates file paths between a drive-letter form (C:, M:, backslashes) and Android device
 * paths, and back again. remapDriveName turns backslashes into slashes, strips C: and maps M: to
 * the public folder. remapDriveNameWithAlias adds to this: it passes URLs and market links
 * through, aliases the backup directory and /mnt/sdcard, and rewrites paths on a work profile.
 * remapDriveNameBackWithAlias restores /back_up_mdm for paths inside the backup directory before
 * converting to backslashes with a drive prefix. getCurrentUserId derives the Android user id from
 * the public folder path or from the id -u command.
 */
package com.norvivel.mdm.android.client.base.fileio;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.filecommands.Operation_Backup;
import com.norvivel.mdm.android.client.security.Util;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class DriveRemap {

	private static final String TAG = Constants.TAG_PREFFIX + "DRVMP";

	/**
	 * Example: C:\data\x.txt becomes C:/data/x.txt, its first segment is C:, and the result is
	 * /data/x.txt. Other drive letters are kept, so D:/x becomes /D:/x, and a bare x.txt becomes
	 * /x.txt.
	 */
	public static String remapDriveName(String name) {
        name = name.replace('\\', '/');
        name = changeCase(name);

        String remapped_name = name;
        int next_slash = remapped_name.indexOf('/');


        // next_slash > 0 skips paths that already start with "/", since they have no drive
        // segment.
        if (next_slash > 0) {
            String drive = remapped_name.substring(0, next_slash);
            if (drive.equalsIgnoreCase("c:")) {
                remapped_name = remapped_name.substring(next_slash);
            } else if (drive.equalsIgnoreCase("m:")) {
                remapped_name = Util.getPublicFolder().getPath() + remapped_name.substring(next_slash);
            }
        }

        // Every result is made absolute by adding a leading slash when one is missing.
        if (!remapped_name.startsWith("/")) {
            remapped_name = "/" + remapped_name;
        }

        return remapped_name;
    }

    private static String remapDriveNameBack(String name) {

        name = name.replace('/', '\\');
        name = changeCase(name);

        String remapped_name = name;

        // remap the memory
        int next_slash = remapped_name.indexOf('\\', 1);

        // The search starts at index 1 to skip the leading separator, so next_slash ends the first
        // segment. For example, /data/x becomes C:\data\x. The \sdcard match is case-sensitive.
        if (next_slash > 0) {

            // a leading \sdcard segment maps to drive M:
            if (remapped_name.substring(0, next_slash).equals("\\sdcard")) {
                remapped_name = "M:" + remapped_name.substring(next_slash);
            }
        }

        if (remapped_name.startsWith("\\")) {
            remapped_name = "C:\\" + remapped_name.substring(1);
        }

        return remapped_name;
    }

    /**
     * Returns null whenever external storage is not mounted. Otherwise it returns the app's
     * external Downloads directory, or falls back to a downloads subfolder of internal storage,
     * which is not created here.
     */
    public static File getWorkProfileDownloadDirectory(Context ctx) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            //get the Download location
            // Returns null if no shared/external storage is not currently mounted
            File workProfileDownloadDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if(workProfileDownloadDir != null){
                return workProfileDownloadDir;
            }
            else{
                return new File(ctx.getFilesDir(),"downloads");
            }
        }
        return null;
    }

    /**
     * Takes the segment after the 18-character /storage/emulated/ prefix, e.g.
     * /storage/emulated/10/Download yields "10". Otherwise it runs id -u and reads its first
     * output line, which is null if there is none. If an exception is thrown, the empty string is
     * returned.
     */
    public static String getCurrentUserId() {
        String userId = "";
        try {
            String cmd = Util.getPublicFolder().getAbsolutePath();
            if (cmd.startsWith("/storage/emulated/")) {
                return cmd.substring(18).split("/")[0];
            } else {
                cmd = "id -u";
                Process p = Runtime.getRuntime().exec(cmd);
                BufferedReader stdInput = new BufferedReader(new
                        InputStreamReader(p.getInputStream()));
                try {
                    userId = stdInput.readLine();
                    p.waitFor();
                } finally {
                    p.destroy();
                    stdInput.close();
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return userId;
    }

    public static String remapDriveNameWithAlias(Context ctx, String name, boolean asUser) {
        String remapped_name;
        // A null name and names containing ".private_file.apk" pass through unchanged.
        if (name == null || name.contains(".private_file.apk")) {
            return name;
        }

        // When MDM.WP() holds on Android 9 or later, the case-sensitive prefix c:/sdcard/Download/
        // (19 characters) maps to the current user's Download folder. For example,
        // c:/sdcard/Download/a.pdf with user 10 becomes /storage/emulated/10/Download/a.pdf.
        if (name.startsWith("c:/sdcard/Download/") && MDM.WP() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                return "/storage/emulated/"+getCurrentUserId()+"/Download/"+name.substring(19);
        }

        AppLog.w(TAG,"remapDriveNameWithAlias: " + name);
        // Names starting with market or http, in any letter case, are returned unmapped.
        if(name.toLowerCase().startsWith("market") || name.toLowerCase().startsWith("http")) {
            AppLog.w(TAG,"remapDriveNameWithAlias: skip");
            return name;
        }
        remapped_name = remapDriveName(name);
        AppLog.w(TAG,"remapDriveNameWithAlias 1: " + remapped_name);

        // 12 is the length of /back_up_mdm, so /back_up_mdm/a.zip becomes the backup directory
        // plus /a.zip. remapDriveNameBackWithAlias reverses this.
        if (remapped_name.startsWith("/back_up_mdm")) {
            String backup_dir = Operation_Backup.getAbsoluteBackupDir(ctx);
            remapped_name = backup_dir + remapped_name.substring(12);

        }
        // The prefix test ignores case, and the 12 characters of /mnt/sdcard/ are replaced with
        // the public folder path.
        if(remapped_name.toLowerCase().startsWith("/mnt/sdcard/")) {
            String newPath =  Util.getPublicFolder().getAbsolutePath() + "/";
            remapped_name = newPath + remapped_name.substring(12);
        }


        if(AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
            // 17 is the length of /sdcard/download/, matched in any letter case.
            if(remapped_name.toLowerCase().startsWith("/sdcard/download/")) {
                String newPath =  Util.getPublicFolder().getAbsolutePath() + "/";
                remapped_name = newPath + remapped_name.substring(17);
                AppLog.w(TAG,"remapDriveNameWithAlias 11: " + remapped_name);

            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Checks user ids 10 to 99. A file directly inside /storage/emulated/<id>/ with no
                // deeper slash is moved into the app's internal files directory, so
                // /storage/emulated/10/a.txt becomes <filesDir>/a.txt. The loop stops at the first
                // matching prefix whether or not it rewrote the path.
                for(int i=10;i<100;i++) {
                    String cmp = "/storage/emulated/" + i + "/";

                    if(remapped_name.startsWith(cmp)) {
                        String tobfixed = remapped_name.substring(cmp.length());
                        if(!tobfixed.contains("/")) { // then it is a local file!
                            File localFile = new File(ApplicationContext.getContext().getFilesDir(), tobfixed);
                            String fixedFile =  localFile.getAbsolutePath();
                            AppLog.w(TAG, "changing to a new file [" + remapped_name + "]=>[" + fixedFile + "]");
                            remapped_name = fixedFile;
                        }
                        break;
                    }
                }
            }
        }

        AppLog.w(TAG,"remapDriveNameWithAlias ret: " + remapped_name);

        return remapped_name;
    }

    /**
     * The plain reverse mapping is kept unless name starts with the backup directory. In that case
     * the directory is swapped for /back_up_mdm first, so <backup dir>/a.zip becomes
     * C:\back_up_mdm\a.zip.
     */
    public static String remapDriveNameBackWithAlias(Context ctx, String name) {

        String filepath = remapDriveNameBack(name);
        String backup_dir = Operation_Backup.getAbsoluteBackupDir(ctx);
        AppLog.d(TAG, backup_dir + " vs " + name);
        if (name.startsWith(backup_dir)) {
            String dpstr = "/back_up_mdm" + name.substring(backup_dir.length());
            filepath = DriveRemap.remapDriveNameBack(dpstr);
        }
        return filepath;
    }


	/**
	 * Returns its input unchanged, so both remap directions keep the original letter case.
	 */
	private static String changeCase(String name) {
		return name;
    }


}
