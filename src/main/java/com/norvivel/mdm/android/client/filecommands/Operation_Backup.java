/*
 * Backs up and restores the device's contacts and calendar data in response to a text command, and
 * writes one result code per requested item to a result file. process_BackupData parses the
 * command, stores the wrapper in _wrapper for the helpers, and sends each operation letter to an
 * import or export dispatcher. Export writes a plain dump into the app's backup folder, zips it,
 * encrypts the zip with a key chosen by the constructor flag, and deletes the intermediate files.
 * Import accepts either a plain file recognised by its header or an encrypted one, which
 * smartDecrypt turns back into plain text before the manager imports it and smartRemove deletes
 * the working files. Failures inside a step become numeric result codes rather than exceptions;
 * malformed commands and letters that match no branch still throw.
 */
package com.norvivel.mdm.android.client.filecommands;

import android.content.Context;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.calendar.CalendarManager;
import com.norvivel.mdm.android.client.base.contacts.ContactsManager;
import com.norvivel.mdm.android.client.base.fileio.DriveRemap;
import com.norvivel.mdm.android.client.base.fileio.FileSystem;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.base.tools.StringTools;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.Util;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;

public class Operation_Backup {
	private static final String TAG =  Constants.TAG_PREFFIX + "OperationBackup";
	
    /**
     * Wraps any failure that escapes process_BackupData. The original exception is exposed only
     * through the overridden getCause, because it is not passed to the superclass constructor.
     */
    public static class BackupProcessException extends Exception {

    	private static final long serialVersionUID = -2799050648841214562L;
    	final Exception innerException;
    	public BackupProcessException( Exception e ) {
    		this.innerException = e;
    	}
        @Override
		public Throwable getCause() { return this.innerException; }
    }
    
	private static final String BACKUP_FOLDER = "/backup";
	
	/**
	 * Only the encrypted names are public, since the encrypted files are the only ones that
	 * outlive an export. The zip and plain names are working files in the same folder.
	 */
	public static final String CALENDAR_BACKUP_FILENAME_ENCRYPTED = "calendar.mdm";
	private static final String CALENDAR_BACKUP_FILENAME_COMPRESSED = "calendar.mdm.zip";
	private static final String CALENDAR_BACKUP_FILENAME_OUTPUT = "calendar_txt.mdm";
	
	public static final String CONTACTS_BACKUP_FILENAME_ENCRYPTED = "vcards.mdm";
	private static final String CONTACTS_BACKUP_FILENAME_COMPRESSED = "vcards.mdm.zip";
	private static final String CONTACTS_BACKUP_FILENAME_OUTPUT = "vcards_txt.mdm";

	/**
	 * These values are what end up in the result file, joined by underscores. Each helper returns
	 * one of them or an MDMErrorCodes value.
	 */
	private static final int RESULT_CODE_IMPORT_CONTACTS_OK = 1;
	private static final int RESULT_CODE_IMPORT_CONTACTS_FAILED_TO_OPEN_FILE = 2;
	private static final int RESULT_CODE_IMPORT_CONTACTS_FAILED_TO_IMPORT = 3;
	
	private static final int RESULT_CODE_IMPORT_CALENDAR_OK = 8;
	private static final int RESULT_CODE_IMPORT_CALENDAR_FAILED_TO_OPEN_FILE = 23;
	private static final int RESULT_CODE_IMPORT_CALENDAR_FAILED_TO_DECODE = 23;
	private static final int RESULT_CODE_IMPORT_CALENDAR_FAILED_TO_IMPORT = 9;

	
	private static final int RESULT_CODE_IMPORT_CONTACTS_FAILED_TO_DECODE = 22;

	private static final int RESULT_CODE_EXPORT_CONTACTS_OK = 5;
	private static final int RESULT_CODE_EXPORT_CONTACTS_FAILED_TO_CREATE_FILE = 4;
	private static final int RESULT_CODE_EXPORT_CONTACTS_FAILED_TO_ENCRYPT = 22;

	private static final int RESULT_CODE_EXPORT_CALENDAR_EMPTY = 60;

	private static final int RESULT_CODE_EXPORT_CALENDAR_OK = 6;
	private static final int RESULT_CODE_EXPORT_CALENDAR_FAILED_TO_CREATE_FILE = 7;
	private static final int RESULT_CODE_EXPORT_CALENDAR_FAILED_TO_ENCRYPT = 7;
	private static final int RESULT_CODE_EXPORT_CONTACTS_EMPTY = 10;
	
	/**
	 * Set by process_BackupData before any helper runs. Every helper dereferences it, so the
	 * helpers must only be reached through that method.
	 */
	private MDMWrapper _wrapper = null;
	
	/**
	 * Appends "/backup" to the app's private files directory. Every working and output file name
	 * is joined to this path with '/'.
	 */
	public static String getAbsoluteBackupDir(Context ctx ) {
		return ctx.getFilesDir() + BACKUP_FOLDER;
	}

	public Operation_Backup(final boolean use_new_encryption_method) {
		this.use_new_encryption_method = use_new_encryption_method;
	}
	
	/**
	 * Picks the key passed to getEncryptionKey for exports only. Imports try both keys through
	 * smartDecrypt, whatever this flag is.
	 */
	private final boolean use_new_encryption_method;
	
    public void process_BackupData(final MDMWrapper wrapper,
			final String operationParameters, final String calendar,
			final String contacts) throws BackupProcessException {
    	AppLog.w(TAG,"process_BackupData: " + operationParameters + "," + calendar + "," + contacts);
    	try {
    		// Rejects null or empty input before parsing. The exception is caught below and
    		// rethrown as BackupProcessException, so no result file is written.
    		if (operationParameters == null || operationParameters.length() == 0 ) {
    			throw new InvalidParameterException("No arguments were specified for backup operation");
    		}
    		this._wrapper = wrapper;
    		// The code reads three entries: the command, a string of operation letters, and
    		// options. If there are fewer entries, get throws, and that exception is wrapped like
    		// any other.
    		final ArrayList<String> parms = StringTools.split(operationParameters,' ',3);
    		final String command = parms.get(0).trim();
    		final String operationArgs = parms.get(1);
    		final String params = parms.get(2);
    		int resultArgs[] = new int [operationArgs.length()];
			StringBuilder resultCodes = new StringBuilder();
    		// Each letter is handled in order, and its code is appended with a trailing
    		// underscore. For example, command "e" with letters "kc", where the calendar exports
    		// fine (6) and the contacts are empty (10), gives "6_10_".
    		switch(command) {
    			case "i":
    				for( int i = 0; i < operationArgs.length(); i++) {
    					resultCodes.append(resultArgs[i] = process_BackupImportData( _wrapper.getAppContext(), operationArgs.charAt(i),params, calendar, contacts)).append("_");
    				}
    				break;
    			case "e":
    				for( int i = 0; i < operationArgs.length(); i++) {
    					resultArgs[i] = process_BackupExportData( _wrapper.getAppContext(), operationArgs.charAt(i));
    					resultCodes.append(resultArgs[i]).append("_");
    				}	
    				break;
    			default:
    				throw new InvalidParameterException("Invalid argument specified '" + command + "'");
    		}
    		
    		MDMLogger.writeInfo("MDMClient", "resultsCombined=" + resultCodes);
    		
    		// Written only after every letter has been handled. If any letter throws, the loop
    		// stops and this file is not written.
    		FileSystem.createTextFile(DriveRemap.remapDriveNameWithAlias(ApplicationContext.getContext(),
    									"C:\\back_up_mdm\\result.mdm", true), resultCodes.toString() );
		} catch ( Exception e  ) {
    		AppLog.e(TAG, e.getMessage(), e );
    		throw new BackupProcessException(e);
		}
	}

	/**
	 * Import needs the matching input path. For 'k' with a null calendar, neither the first branch
	 * nor any later one matches, so the call ends in the InvalidParameterException, which aborts
	 * the whole command.
	 */
	private int process_BackupImportData(final Context context, final char oper, final String options, final String calendar, final String contacts ) {
		if ( oper == 'k' && calendar != null ) {
			return process_BackupImportData_Calendar( context,  options, calendar );
		}
		if ( oper == 'c' && contacts != null ) {
			return process_BackupImportData_Contacts( context,  options, contacts );
		}
		if ( oper == 'b' )
			return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
		if ( oper == 'n' )
			return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
		if ( oper == 'x' )
			return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
		throw new InvalidParameterException("Invalid export operation specified " + oper);
		
	}
	
	private int process_BackupImportDataFailed( final char oper ) {
		if ( oper == 'k' ) {
			return	RESULT_CODE_IMPORT_CALENDAR_FAILED_TO_IMPORT;
		} else if ( oper == 'c' ) {
			return  RESULT_CODE_IMPORT_CONTACTS_FAILED_TO_IMPORT;
		} else if ( oper == 'b' ) {
			return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
		} else if ( oper == 'n' ) {
			return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
		} else if ( oper == 'x' ) {
			return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
		} else {
			throw new InvalidParameterException("Invalid export operation specified " + oper);
		}
	}

	/**
	 * Besides returning the code, the wrapper gets a distinct flag for each success or empty
	 * outcome of calendar and contacts. Failure codes add no flag.
	 */
	private int process_BackupExportData(final Context context, final char oper) {
		if ( oper == 'k' ) {
			final int calResult = process_BackupExportData_Calendar( context );
    		if ( calResult == RESULT_CODE_EXPORT_CALENDAR_OK ) {
    			_wrapper.addBackupFlag(1);
    		} else if ( calResult == RESULT_CODE_EXPORT_CALENDAR_EMPTY ) {
    			_wrapper.addBackupFlag(4);	
    		}
    		return calResult;
		} else if ( oper == 'c' ) {
			final int cntResult = process_BackupExportData_Contacts( context );
    		if ( cntResult == RESULT_CODE_EXPORT_CONTACTS_OK) {
    			_wrapper.addBackupFlag(8);
    		} else if ( cntResult == RESULT_CODE_EXPORT_CONTACTS_EMPTY ){
    			_wrapper.addBackupFlag(32);
    		}
    		return cntResult;
		} else if ( oper == 'b' ) {
			return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
		} else if ( oper == 'n' ) {
			return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
		} else if ( oper == 'x' ) {
			return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
		}
		throw new InvalidParameterException("Invalid export operation specified " + oper); 
	}
	
	/**
	 * Exports contacts as vCard text, zips it, then encrypts it. iResult is moved forward before
	 * each risky stage, so an exception reports the last stage reached: a failure in zip or
	 * encryptFile returns RESULT_CODE_EXPORT_CONTACTS_FAILED_TO_ENCRYPT, while a failure in export
	 * or createFolder keeps FAILED_TO_CREATE_FILE.
	 */
	private int process_BackupExportData_Contacts(Context context) {
		MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[BACKUP](Contacts) - Start");
		int iResult = RESULT_CODE_EXPORT_CONTACTS_FAILED_TO_CREATE_FILE;
		try {
			ContactsManager cmg = new ContactsManager(_wrapper);
			MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[BACKUP](Contacts) - Export");
			final String vcardTxtPath = getAbsoluteBackupDir(context) + '/'
					+ CONTACTS_BACKUP_FILENAME_OUTPUT;
			MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[BACKUP](Contacts) - Write vCard -> " + vcardTxtPath);
			// Created before the export, because the vCard is written straight into this folder.
			FileSystem.createFolder(getAbsoluteBackupDir(context), false);
			cmg.exportContactsAsVCard(vcardTxtPath);
			// An export of five bytes or fewer counts as no data. The file is deleted so that no
			// empty backup is left behind.
			if ( FileSystem.getFileSize( vcardTxtPath ) <= 5L ) {
				FileSystem.deleteFile(context, vcardTxtPath, false);
				MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[BACKUP](Contacts) - NO DATA");
				iResult = RESULT_CODE_EXPORT_CONTACTS_EMPTY;
			} else {
				MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[BACKUP](Contacts) - Securing");
				iResult = RESULT_CODE_EXPORT_CONTACTS_FAILED_TO_ENCRYPT;
				FileSystem.zipFile(vcardTxtPath,
						getAbsoluteBackupDir(context) + '/'
						+ CONTACTS_BACKUP_FILENAME_COMPRESSED);
				// log it just for debug
				if ( MDMWrapper.VERBOSE ) {
					Log.i(TAG, "=========================== CONTACTS BACKUP [START] ===========================");
					FileTools.traceFile(vcardTxtPath);
					Log.i(TAG, "=========================== CONTACTS BACKUP [STOP] ===========================");
				}
				
				final String contactsEncrypted = getAbsoluteBackupDir(context) + '/'
						+ CONTACTS_BACKUP_FILENAME_ENCRYPTED;
				// Encrypts the zip, not the plain text, so the stored vcards.mdm holds compressed
				// data that smartDecrypt must unzip after decrypting.
				FileSystem.encryptFile(
						getAbsoluteBackupDir(context) + '/'
								+ CONTACTS_BACKUP_FILENAME_COMPRESSED,
						contactsEncrypted,
						_wrapper.getEncryptionKey(use_new_encryption_method));
				
				// Removes both intermediate files once encryption has succeeded, leaving only the
				// encrypted file in the backup folder.
				FileSystem.deleteFile(context, vcardTxtPath, false );
				FileSystem.deleteFile(context, getAbsoluteBackupDir(context) + '/'
						+ CONTACTS_BACKUP_FILENAME_COMPRESSED, false );
				MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[BACKUP](Contacts) - OK");
				iResult = RESULT_CODE_EXPORT_CONTACTS_OK;
			}
		} catch (Exception e) {
			MDMLogger.writeException(ApplicationContext.getContext(),
					MDMLogger.LOG_TAG_MDM_EVENT, "Failed contacts export", e);
		}
		return iResult;
	}
	
	/**
	 * Each delete is wrapped on its own so that one failure does not stop the others. The length
	 * check controls only the first try statement, because the if has no braces.
	 */
	private void smartRemove(Context context, final String v2File, final String zipFile, final String vxxFile ) {
		if ( v2File.length() > 0 )
		try { FileSystem.deleteFile(context, v2File, false); } catch (Exception e ){}
		try { FileSystem.deleteFile(context, zipFile, false); } catch (Exception e ){}
		try { FileSystem.deleteFile(context, vxxFile, false); } catch (Exception e ){}
	}
	
	/**
	 * Tries the new-method security key first. Any exception from decryptFile or unzipFile
	 * triggers a second attempt with the older key, and if that attempt fails too, its exception
	 * reaches the caller.
	 */
	private void smartDecrypt(final String mdmFile, final String zipFile, final String vxxFile ) throws Exception {
		
		// Try the new key first and fall back to the old key
		MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[Trying to decrypt using NEW key] " + mdmFile);
		
		// if file flag copy.flag is set, organize copies
		if ( Release.VERBOSE ) {
			// Only in verbose builds, and only when copy.flag exists in the public folder: the
			// input is copied there under a name made from the current time in milliseconds,
			// before any decryption.
			if ( new File( Util.getPublicFolder(), "copy.flag").exists() ) {
				final File copy = new File(Util.getPublicFolder(), System.currentTimeMillis() + ".tmp");
				FileSystem.copy(mdmFile, copy.getPath(), false);
			}
		}
		
		try {
			FileSystem.decryptFile(mdmFile, zipFile, _wrapper.getSecurityCodeEncryptionKeyNewMethod());
			// Unzipping inside the same try means a wrong key that still produces output, but not
			// a valid zip, also falls back to the old key.
			FileSystem.unzipFile(zipFile, vxxFile);
			MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[Decrypt using NEW key SUCCESSFUL] " + vxxFile);
		} catch ( Exception e ) {
			MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[Decrypt using old NEW FAILED] " + mdmFile);
			MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[Trying to decrypt using old key] " + mdmFile);
			FileSystem.decryptFile(mdmFile, zipFile, _wrapper.getSecurityCodeEncryptionKey());				
			FileSystem.unzipFile(zipFile, vxxFile);
			MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[Decrypt using old key SUCCESSFUL] " + vxxFile);
		}
	}

	/**
	 * Imports contacts from either a plain vCard or an encrypted backup. The returned code tells
	 * how far the import got: 2 before decoding, 22 during decryption, 3 during import, and 1 on
	 * success.
	 */
	private int process_BackupImportData_Contacts(Context context, final String options, final String contactsFile ) {
		MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, "[RESTORE](Contacts) - Start");
		int iResult = RESULT_CODE_IMPORT_CONTACTS_FAILED_TO_OPEN_FILE;
	
	    try {
	        final String contactsZip = getAbsoluteBackupDir(context) + '/' + CONTACTS_BACKUP_FILENAME_COMPRESSED;
	        String contactsVxx = getAbsoluteBackupDir(context) + '/' + CONTACTS_BACKUP_FILENAME_OUTPUT; 
	        
	        final ContactsManager cmg = new ContactsManager(_wrapper);
	        MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[RESTORE](Contacts) - Import");
	        
	        // Handle cases of already existing VCARD files
	        final byte [] bytes;
	        // If the incoming file is the plain output path itself, that file's header is checked.
	        if ( contactsVxx.equals( contactsFile ) && new File( contactsVxx ).exists() ) {
	        	MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[RESTORE](Contacts) - Using non-encrypted file: " + contactsVxx);
	        	// Eleven bytes is exactly the length of "BEGIN:VCARD", the header checked below.
	        	bytes = FileSystem.getFileContents(contactsVxx,11);
	        } else {
	        	MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[RESTORE](Contacts) - Using encrypted file: " + contactsFile);
	        	bytes = FileSystem.getFileContents(contactsFile,11);
	        }
	        
	        // Now decide, is file VCARD coded or not:
	        if ( bytes != null
	        		&& bytes[0] == 'B' && bytes[1] == 'E'
	        		&& bytes[2] == 'G' && bytes[3] == 'I'
	        		&& bytes[4] == 'N'
	        		&& bytes[5] == ':' ) { 
	        	MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[RESTORE](Contacts) - starts by BEGIN");
			    // A file that starts with "BEGIN:" but is not a vCard is rejected outright rather
			    // than decrypted. Because iResult has not changed yet, this returns
			    // RESULT_CODE_IMPORT_CONTACTS_FAILED_TO_OPEN_FILE.
			    if ( bytes[6] != 'V' || bytes[7] != 'C' || bytes[8] != 'A' || bytes[9] != 'R' || bytes[10] != 'D' ) {
			    	MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[RESTORE](Contacts) - It is not a VCARD");
		        	throw new Exception("Invalid file, not VCard!");
			    } else {
			    	MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON,"[RESTORE](Contacts) - It is a VCARD");
			    	// plain vCard, import the given file directly
			    	contactsVxx = contactsFile;
			    }
	        } else {
	        	// Anything without the "BEGIN:" header, including a null byte array, is treated as
	        	// encrypted. This code is returned if both keys fail.
	        	iResult = RESULT_CODE_IMPORT_CONTACTS_FAILED_TO_DECODE;
	        	smartDecrypt( contactsFile, contactsZip, contactsVxx);
	        }
	        MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, "[RESTORE](Contacts) - Read vCard -> " + contactsVxx );
	          
	    	iResult = RESULT_CODE_IMPORT_CONTACTS_FAILED_TO_IMPORT;
	        // The second argument is true when the options string contains "r". The parsed options
	        // are passed unchanged from process_BackupData.
	        final int added = cmg.importContactsFromVCard(contactsVxx, options.contains("r") );
	        
	        // Runs only after a successful import. It deletes the incoming file along with the zip
	        // and plain working files; on the plain-file path the last two paths point at the same
	        // file.
	        smartRemove(context, contactsFile, contactsZip, contactsVxx );
	  
	        iResult = RESULT_CODE_IMPORT_CONTACTS_OK;
	        MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, "[RESTORE](Contacts) - [OK " + added + " - ADDED]");
		} catch (Exception e) {
			MDMLogger.writeException(ApplicationContext.getContext(),
					MDMLogger.LOG_TAG_MDM_EVENT, "Failed contacts import", e);
		}
    	return iResult;
	}

	/**
	 * Mirrors the contacts import with a calendar header check. Unlike contacts, success depends
	 * on the count returned by importCalendarFromFile, and there is no null check on the header
	 * bytes before indexing.
	 */
	private int process_BackupImportData_Calendar(Context context, String options, String calendar) {
		MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, "[RESTORE](Calendar) - Start");
		int iResult = RESULT_CODE_IMPORT_CALENDAR_FAILED_TO_OPEN_FILE;
		try{
			final String calendarZip = getAbsoluteBackupDir(context) + '/' + CALENDAR_BACKUP_FILENAME_COMPRESSED;
			String calendarIcal = getAbsoluteBackupDir(context) + '/' + CALENDAR_BACKUP_FILENAME_OUTPUT;
		
			final CalendarManager cmg = new CalendarManager(_wrapper);
			MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, "[RESTORE](Calendar) - Import");
	        
	        // Reads the first eleven bytes so that the header can be compared as "BEGIN:" followed
	        // by "VCALE".
	        final byte [] bytes = FileSystem.getFileContents(calendar,11);
	        if ( bytes[0] == 'B' && bytes[1] == 'E'
	        		&& bytes[2] == 'G' && bytes[3] == 'I'
	        		&& bytes[4] == 'N' && bytes[5] == ':') { 
			    // A plain calendar is imported in place by pointing calendarIcal at the incoming
			    // file, so nothing is decrypted.
			    if ( bytes[6] == 'V' && bytes[7] == 'C' && bytes[8] == 'A' && bytes[9] == 'L' && bytes[10] == 'E' ) {
	            	// is not zipped, import the given file directly
	            	calendarIcal = calendar;
	            } else {
	            	throw new Exception("Invalid file, not VCard!");
	            }
			} else {
				MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, "[RESTORE](Calendar) - Analyze");
				iResult = RESULT_CODE_IMPORT_CALENDAR_FAILED_TO_DECODE;			
				smartDecrypt( calendar, calendarZip, calendarIcal);
			}
			// Set before importing so that an exception from the manager returns
			// RESULT_CODE_IMPORT_CALENDAR_FAILED_TO_IMPORT.
			iResult = RESULT_CODE_IMPORT_CALENDAR_FAILED_TO_IMPORT;
			
			final String actualFile = calendarIcal;
			final int icount = cmg.importCalendarFromFile(actualFile, options.contains("r"));
			
			// A negative count leaves the failure code in place and skips smartRemove, so the
			// input and working files stay on disk. A count of zero is still a success.
			if ( icount >= 0 ) {
				iResult = RESULT_CODE_IMPORT_CALENDAR_OK;
				smartRemove(context, calendar, calendarZip, calendarIcal );
				MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, "[RESTORE](Calendar) - [OK " + icount + " - DELETED]");
			}
		} catch (Exception e) {
			MDMLogger.writeException(ApplicationContext.getContext(),
					MDMLogger.LOG_TAG_MDM_EVENT, "Failed calendarimport", e);
		}
		return iResult;
	}

    /**
     * Exports the local calendar, then follows the same zip, encrypt and delete pipeline as the
     * contacts export, with calendar file names.
     */
    private int process_BackupExportData_Calendar( Context context ) {
    	MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, "[BACKUP](Calendar) - Start");
    	int iResult = RESULT_CODE_EXPORT_CALENDAR_FAILED_TO_CREATE_FILE;
    	try {
			final String calendarTxtPath = getAbsoluteBackupDir(context) + '/' + CALENDAR_BACKUP_FILENAME_OUTPUT;
			MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, "[BACKUP](Calendar) - Write ical -> "+ calendarTxtPath );
			FileSystem.createFolder(getAbsoluteBackupDir(context), false);
			final CalendarManager cmg = new CalendarManager(_wrapper);
            // Unlike the contacts export, which checks file size, emptiness here comes from the
            // returned count: zero deletes the written file and returns
            // RESULT_CODE_EXPORT_CALENDAR_EMPTY.
            if ( cmg.exportLocalCalendarAsVCal(calendarTxtPath) == 0 ) {
            	FileSystem.deleteFile(context, calendarTxtPath, false );
            	MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, "[BACKUP](Calendar) - Empty calendar"  );
            	iResult = RESULT_CODE_EXPORT_CALENDAR_EMPTY;
            } else {
            	MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, "[BACKUP](Calendar) - Securing"  );
            	iResult = RESULT_CODE_EXPORT_CALENDAR_FAILED_TO_ENCRYPT;
            	if ( MDMWrapper.VERBOSE ) { 
    		        Log.i(TAG,"=========================== CALENDAR BACKUP [START] ===========================");
    		        FileTools.traceFile(calendarTxtPath);
    		        Log.i(TAG,"=========================== CALENDAR BACKUP [STOP] ===========================");
            	} 
    			FileSystem.zipFile(calendarTxtPath,getAbsoluteBackupDir(context) + '/' + CALENDAR_BACKUP_FILENAME_COMPRESSED );
            	final String calendarEncrypted = getAbsoluteBackupDir(context)
    					+ '/' + CALENDAR_BACKUP_FILENAME_ENCRYPTED;
    			FileSystem.encryptFile(
    					getAbsoluteBackupDir(context) + '/' + CALENDAR_BACKUP_FILENAME_COMPRESSED,
    					calendarEncrypted, _wrapper.getEncryptionKey(use_new_encryption_method));
    			// Both intermediate files are deleted only after encryptFile returns, so a failed
    			// encryption leaves the plain and zip files in the backup folder.
    			FileSystem.deleteFile(context, calendarTxtPath, false);
    			FileSystem.deleteFile(context,
    					getAbsoluteBackupDir(context)
    					+ '/' + CALENDAR_BACKUP_FILENAME_COMPRESSED, false);
    			MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, "[BACKUP](Calendar) - OK" );
    			iResult = RESULT_CODE_EXPORT_CALENDAR_OK;
            }
    	} catch (Exception e) {
			MDMLogger.writeException(ApplicationContext.getContext(),
					MDMLogger.LOG_TAG_MDM_EVENT, "Failed calendar export", e);
		}
    	return iResult;
    }

}
