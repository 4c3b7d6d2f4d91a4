/*
 * Runs the device-management client's background state machine. Each evolve() call reloads the
 * persisted HiddenState and runs that state's step in evolveState, then handles queued requests
 * one at a time until a pass leaves the state unchanged with nothing left to do. A connection runs
 * as a retry loop in connect(boolean), where doWork decides whether a server exchange is due and
 * each result picks the next state. Requests come from the in-memory queue, the stored "requests"
 * and "pushCommands" collections, and time-stamped user flags; handleRequest dispatches them by
 * type. openEnvironment must run before evolve, because most steps read the device info it
 * creates.
 */
package com.norvivel.mdm.android.client.daemon;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.accespoints.AccessPoint;
import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Configuration;
import com.norvivel.mdm.android.client.base.ConnectionReturnCode;
import com.norvivel.mdm.android.client.base.ConnectionReturnCode.Code;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.messaging.sms.Message;
import com.norvivel.mdm.android.client.base.receivers.PauseConnections;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.base.web.JobUploadManager;
import com.norvivel.mdm.android.client.exceptions.MDMServerResponseException;
import com.norvivel.mdm.android.client.filecommands.DelayedInstallationHelper;
import com.norvivel.mdm.android.client.helpers.ExceptionHelper;
import com.norvivel.mdm.android.client.helpers.PayloadHelper;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMRequest;
import com.norvivel.mdm.android.client.main.MDMServerConnection;
import com.norvivel.mdm.android.client.main.MDMServiceClient.UserRequests;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.main.MDMWrapper.HiddenState;
import com.norvivel.mdm.android.client.main.VisualStatusHelper;
import com.norvivel.mdm.android.client.security.NoSQLObject;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.afw.ConnectionLoop;
import com.norvivel.mdm.android.client.thirdparty.generic.AuditLogPolicy;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.thirdparty.samsung.knox.KnoxHelper;
import com.norvivel.mdm.android.client.ui.AntiDozeHelper;
import com.norvivel.mdm.android.client.ui.JS;
import com.norvivel.mdm.android.client.ui.LocationPolicyManager;
import com.norvivel.mdm.android.client.ui.PoliciesActivity;
import com.norvivel.mdm.android.client.ui.UserLog;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;
import com.norvivel.mdm.android.client.util.sms.feedbacks.MOSimChange;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class DaemonServiceWorker {
    /**
     * Upper bound on doWork calls in one connection loop. The loop only repeats while a successful
     * connection reports new file commands.
     */
    private static final int _max_retry_connections = 50;
    private static final String TAG = Constants.TAG_PREFFIX+"DMSW";    
    /**
     * Notification ID shared by push text notifications and the security-code notice, so
     * cancelEnterSecurityCode removes whichever of them is showing.
     */
    private static final int MDM_NOTIFICATION_ID = 1;
    /**
     * Seconds that must pass after the last connection loop started before a periodic connection
     * begins. It is also the base unit of the back-off after errors: attempts × 5 × 60 s.
     */
    private static final long MDM_CLIENT_RESPONSIVENESS_SECONDS= 60;
    /**
     * Absolute millisecond time of the next periodic connection, written by
     * checkIfPeriodicConnectionApplies. It stays -1 until that method gets past a zero
     * last-connection time.
     */
    public static long NEXT_CONNECTION_AT = -1;
    /**
     * Milliseconds a user-request flag stays valid. addUserRequests turns younger flags into
     * requests and removes older ones.
     */
    private static final long USER_REQUEST_LIFE_TIME = 60000;

    /**
     * Static, so the ten-second throttle in checkPeriodicOperations holds across all instances of
     * this worker.
     */
    private static long lastPeriodicCheck = 0;    
    
	/**
	 * Pending requests, handled one per evolve pass. The list persists between evolve calls and is
	 * filled from stored collections, user flags and push commands.
	 */
	private final LinkedList<MDMRequest> requests=new LinkedList<MDMRequest>();
	/**
	 * Null until openEnvironment and again after closeEnvironment. Connection, interval and state
	 * steps dereference it, so evolve must run between those two calls.
	 */
	private MDMDeviceInfo _deviceInfo=null;
	/**
	 * Cached copy of the persisted state. evolve reloads it from the wrapper at the start of each
	 * call, and changeState keeps both in step.
	 */
	private HiddenState current_state; 	
	/**
	 * Non-null only during the connection loop in connect(boolean). doWork and connect(JSONCursor,
	 * boolean) rely on it being set there.
	 */
	private MDMServerConnection _serverConnection = null;
	private final MDMWrapper _wrapper;
	
	/**
	 * Loads the persisted state at construction, so getState returns a real value before the first
	 * evolve.
	 */
	public DaemonServiceWorker(MDMWrapper wrapper)
	{
        _wrapper = wrapper;
        current_state=wrapper.loadState();
	}

    /**
     * Drops the device info; evolve should not run again until openEnvironment has rebuilt it.
     */
    public void closeEnvironment()
    {
        _deviceInfo=null;
    }

    /**
     * Builds fresh device info for the app context, then runs the wrapper's maintenance.
     */
    public void openEnvironment() throws Exception
    {
        _deviceInfo= new MDMDeviceInfo(_wrapper.getAppContext());

        _wrapper.maintenance();
    }

    /**
     * Selects how calculateCurrentInterval works. WITHOUT_NETWORK only pushes a stale next time
     * five minutes ahead; the other values delegate to ConnectionHelper.calculateNext.
     */
    enum IntervalCalculation { AFTER_CONNECTION, IDLE, WITHOUT_NETWORK };
    /**
     * Runs one connection loop and leaves the state in WAIT_FOR_NEXT_CONNECTION,
     * WAITING_AFTER_CONNECTION_ERROR or DEACTIVATED; any exception lands in the error state.
     * justActivation skips the roaming check, so the first connection after activation always
     * runs.
     */
    private void connect(boolean justActivation){
        try {
        	boolean allways_against_roaming=true;
            if ( ! justActivation ) {
                long now_connection_roaming_interval = _wrapper.getServerRoamingConnectionInterval();
                // Roaming with a roaming interval of 0 disables connecting: the loop is skipped
                // and only the next interval is recomputed.
                if (_deviceInfo.getIsRoaming() && now_connection_roaming_interval == 0) {
                    allways_against_roaming = false;
                }
            }
            if (allways_against_roaming)
            {
                // The loop start is stamped even when the network turns out to be down, so the
                // waits in enoughTimeWaited restart from every attempt.
                _wrapper.setFlag("last_connection_loop");
                cancelEnterSecurityCode();

                // Without network, or while connections are paused, the state goes to
                // WAIT_FOR_NEXT_CONNECTION rather than the error state, so no failed attempt is
                // counted.
                if (_deviceInfo.getIsNetworkStateConnected() && PauseConnections.allowConnections())
                {
                    ConnectionLoop.beforeConnectionLoop();

                    // Counts connection loops in the DB under data_gathering_count.
                    MDM.DB().putLong("data_gathering_count", MDM.DB().getLong("data_gathering_count",0)+1);

                    // A new server connection is created for each loop and dropped again once the
                    // loop ends normally.
                    this._serverConnection = new MDMServerConnection(_wrapper);

                    boolean must_part=true;
                    int count=0;
                    // Backup flags are reset before the loop and checked afterwards through
                    // backupWasSuccessful.
                    _wrapper.resetBackupFlags();

                    LocalOperations.run();

                    // With the pre-increment, count is 1 on the first pass and the test fails when
                    // it would reach 51, so there are at most 50 iterations.
                    while (must_part && ++count <= _max_retry_connections ) {
                        ConnectionReturnCode result = doWork();

                        checkPeriodicOperations();

                        debug("Do work returned (connection count " + count + "): " + ConnectionReturnCode.convert(result));
                        ConnectionStatusHelper.storeLastConnectionResult(result);

                        // Success with new file commands keeps looping, so doWork processes them
                        // at once. Otherwise the attempt counter stays at zero and the client
                        // waits for the next slot.
                        if (result.is(ConnectionReturnCode.Code.SUCCESS)) {
                            _wrapper.setFlag("CONNECTED_SUCCESFULLY_FLAG");
                            _wrapper.setNumConnectionAttempts(0);
                            if (this._serverConnection.getHasNewFileCommands()) {
                                must_part = true;
                                debug("There are new file commands");
                            } else {
                                _wrapper.reactOnSuccessfulConnection();
                                must_part = false;
                                UserLog.append(UserLog.Type.INFO, "Connection OK");
                                changeState(HiddenState.WAIT_FOR_NEXT_CONNECTION);
                            }
                        } else if (result.is(ConnectionReturnCode.Code.CONNECTION_NOT_NECESSARY)) {
                            changeState(HiddenState.WAIT_FOR_NEXT_CONNECTION);
                            must_part = false;
                        } else if (result.is(ConnectionReturnCode.Code.CONNECTION_SETTINGS_LOST)) {
                            UserLog.append(UserLog.Type.ERROR, "Connection settings lost");
                            must_part = false;
                            changeState(HiddenState.DEACTIVATED);
                        } else {
                            UserLog.append(UserLog.Type.ERROR, "Connection failed");
                            // Counted for the back-off in WAITING_AFTER_CONNECTION_ERROR.
                            _wrapper.setNumConnectionAttempts(_wrapper.getNumConnectionAttempts() + 1);

                            // considerRestoreConnectionParameters reports whether earlier
                            // successful parameters are being restored; the result is only logged.
                            if (_wrapper.considerRestoreConnectionParameters())
                            {
                                UserLog.append(UserLog.Type.WARNING, "Restoring last successful connection parameters");
                            }

                            changeState(HiddenState.WAITING_AFTER_CONNECTION_ERROR);
                            must_part = false;
                        }
                    }

                    // These verifications run after every loop that had network, whether it ended
                    // in success or failure.
                    SAFE.verify(_wrapper.getAppContext());
                    DeviceAdmin.verify();
                    ConnectionLoop.afterConnectionLoop();
                    this._serverConnection=null;

                    if ( _wrapper.backupWasSuccessful()){
                        _wrapper.backupPerformed();
                    }


                }
                else {
                    debug("Do not connect because network is not connected");
                    changeState(HiddenState.WAIT_FOR_NEXT_CONNECTION);
                }
            }
            else
            {
                // Roaming with connections disabled is scheduled as if a connection had just
                // finished.
                calculateCurrentInterval(IntervalCalculation.AFTER_CONNECTION);

                changeState(HiddenState.WAIT_FOR_NEXT_CONNECTION);
            }
        }
        catch (Exception ex)
        {
            // Any exception in the loop lands here, including doWork's missing server_url case,
            // and leads to the error state.
            MDMLogger.writeException(this._wrapper.getAppContext(), "MDMClient", "Failed to add connection", ex);

            _wrapper.considerRestoreConnectionParameters();

            changeState(HiddenState.WAITING_AFTER_CONNECTION_ERROR);   
        }
    }

    private synchronized void debug(String s)
    {
    	AppLog.d(TAG,s);
    }
    
    /**
     * Decides whether this iteration needs a server connection and, if so, runs it. A forced
     * backup, a pending file command or a forced connection each make it due; only when none apply
     * is the periodic interval checked. A due connection needs a stored server_url record: no
     * record throws, and an empty url gives CONNECTION_SETTINGS_LOST. When nothing is due the
     * result is CONNECTION_NOT_NECESSARY.
     */
    private ConnectionReturnCode doWork() throws Exception {
    	
    	boolean result=false;
    		
    	boolean do_backup=false;
    	if (_wrapper.getFlag(UserRequests.FORCE_BACKUP.toString())>0)
    	{
    		do_backup=true;
    		// The flag is consumed here, so the backup is requested once; do_backup is passed on
    		// to setManualBackup.
    		_wrapper.removeFlag(UserRequests.FORCE_BACKUP.toString());
    		result=true;
    	}
    		
    	// Delayed installations are processed on every iteration, whether or not a connection
    	// follows.
    	DelayedInstallationHelper.process(_wrapper);
    	
    	if ( _wrapper.processFileCommands())
    	{
    		AppLog.d(TAG, "connecting because there is a pending file command");
    		result=true;
    	}
    	
    	if ( _wrapper.getFlag( UserRequests.FORCE_CONNECTION.toString() )>0)
    	{
    		AppLog.d(TAG, "connecting because force-connection");
    		// A forced connection also clears the failure count, so the next error back-off starts
    		// from one attempt.
    		_wrapper.setNumConnectionAttempts(0);
    		_wrapper.removeFlag( UserRequests.FORCE_CONNECTION.toString() );
    		result=true;
    	}
    	
    	if ( !result )
    	{
    		result=checkIfPeriodicConnectionApplies();
    	}
		
		if (result)
		{
			JSONCursor server_url_object  = _wrapper.getDB().find("server_url");
			if ( server_url_object == null )
			{
				AppLog.w(TAG, "no connection settings");
				throw new Exception("Invalid server URL json object");
			}
			else
			{
				if  (server_url_object.optString("url", "").length() == 0)
				{
					return new ConnectionReturnCode( ConnectionReturnCode.Code.CONNECTION_SETTINGS_LOST);
				}
				return connect(server_url_object, do_backup);
			}
		}
		
		return new ConnectionReturnCode( ConnectionReturnCode.Code.CONNECTION_NOT_NECESSARY );
    }

    /**
     * 
     * @return boolean is it time for a periodic connection
     */
	private boolean checkIfPeriodicConnectionApplies() {

        long last_connection_time=_wrapper.getLastConnectionTime();

        // A zero last-connection time counts as never connected: the connection is due at once and
        // NEXT_CONNECTION_AT is left unchanged.
        if ( last_connection_time == 0 )
            return true;

        // Intervals are in minutes. For example, 30 gives 30×60×1000 = 1,800,000 ms, so a last
        // connection at 1,000,000 ms makes the next one due after 2,800,000 ms. Roaming devices
        // use the roaming interval.
        long added_milis= (_deviceInfo.getIsRoaming() ?  _wrapper.getServerRoamingConnectionInterval()  :   _wrapper.getServerConnectionInterval() )*60*1000;


        long current_time=System.currentTimeMillis();

        long time_to_connection = last_connection_time + added_milis;

        NEXT_CONNECTION_AT = time_to_connection;

        // Due only when the current time is strictly later; an equal time is not yet due.
        boolean check=current_time>time_to_connection;

        AppLog.i(TAG, "Time to alarm = "+((time_to_connection - current_time) / 1000)+" seconds and forced_by_interval="+check);

    	return check;
	}

    /**
     * Updates the stored next connection time used for scheduling.
     */
    private void calculateCurrentInterval(IntervalCalculation type)
    {
        long last_connection_time=_wrapper.getLastConnectionTime();

        long next_connection = _wrapper.getNextConnectionTime();

        long t=System.currentTimeMillis();

        if (type == IntervalCalculation.WITHOUT_NETWORK)
        {
            // Only corrects a next time that predates the last connection or has already passed,
            // moving it to now + 300,000 ms; a future next time is kept. For example, now
            // 10,000,000 and next 9,000,000 gives 10,300,000.
            if  (   next_connection < last_connection_time
                    ||
                    next_connection < t
                    )
            {
                _wrapper.setNextConnectionTime(t + 5 * 60 * 1000);
            }
        }
        else
        {
            ConnectionHelper.calculateNext(_wrapper, last_connection_time, _deviceInfo);
        }
    }

    /**
     * Runs one server exchange through _serverConnection and updates scheduling and failure
     * records from the result. All exceptions become NON_SPECIFIED_EXCEPTION, so callers only ever
     * see return codes.
     */
    private ConnectionReturnCode connect(JSONCursor serverURLData, boolean backup)
    {
        try
        {
        	
            // Pending job uploads are flushed before the exchange, and the attempt time is saved
            // even if the exchange then fails.
            JobUploadManager.flush();
            
        	AntiDozeHelper.saveLastConnectionAttempTime();
        	_serverConnection.setManualBackup(backup);

        	ConnectionReturnCode result=filterException(_serverConnection,  serverURLData);

        	AppLog.w(TAG, "Connection result: "+result.getCode());
        	
        	if (result.is(Code.SUCCESS))
            {
                // Success stamps last_connection, recomputes the next interval from it and clears
                // the stored failure.
                _wrapper.setFlag("last_connection");
                calculateCurrentInterval(IntervalCalculation.AFTER_CONNECTION);
            	
            	//reset the failed connections
                AntiDozeHelper.clearFailedConnection();
                
           	}
            else
            {
            	if (result.is(ConnectionReturnCode.Code.CONNECTION_NOT_NECESSARY))
            	{
            		//do nothing, as the server has answered with Queued or TooSoon
            	}
            	else
            	{
            		// A QUEUED code keeps the existing next time; every other failure recomputes
            		// it.
            		if ( result.getCode()!=Code.QUEUED )
            			calculateCurrentInterval(IntervalCalculation.AFTER_CONNECTION);
            		
                	// The failure is saved with the URL and post body that the connection recorded
                	// statically. These are then cleared, so a later failure cannot carry them
                	// over.
                	AntiDozeHelper.saveFailedConnection(result,   MDMServerConnection.lastUrl,  MDMServerConnection.lastPost);
                	MDMServerConnection.lastUrl =null;
                	MDMServerConnection.lastPost =null;
                }
            }
        	
        	return result.trace();
 
        }
        catch(Exception ex)
        {

            AppLog.e(TAG, ex.getMessage(), ex);

            return new ConnectionReturnCode( ConnectionReturnCode.Code.NON_SPECIFIED_EXCEPTION, ex).trace();
        }
    }

    /**
     * Empties the app_updates collection and logs the counts before and after; any error is only
     * logged.
     */
    private static void clearAppUpdates()
    {
    	try
    	{
	    	int c=MDM.DB().getCount("app_updates");
	    	MDM.DB().truncate("app_updates");
	    	int d = MDM.DB().getCount("app_updates");
	    	AppLog.i(TAG, "removing app updates:"+c+"=> "+d);
    	}
    	 catch ( Throwable t)
         {
         	AppLog.w(TAG,t.getMessage());
         }
    }
    /**
     * Translates the outcome of connect into a return code. A normal return is SUCCESS; Queued and
     * TooSoon server responses become CONNECTION_NOT_NECESSARY; a parsing error carries its
     * original exception; anything else carries the exception itself. The parameter hides the
     * field of the same name.
     */
    private ConnectionReturnCode filterException(MDMServerConnection _serverConnection,  JSONCursor serverURLData) 
    {
        try
        {
        	_serverConnection.connect( serverURLData );
        	// Audit entries record the server URL, with an empty string when the record has none.
        	AuditLogPolicy.push(AuditLogPolicy.EventType.SuccessfulConnection, AuditLogPolicy.Level.Info, serverURLData.optString("url",""));
        	return new ConnectionReturnCode( ConnectionReturnCode.Code.SUCCESS,null);        	
        }
        catch (Exception ex)
        {     	
        	if (ex instanceof MDMServerResponseException )
        	{
        		MDMServerResponseException mdmex  = (MDMServerResponseException) ex;
        		if ( mdmex.getType()==MDMServerResponseException.Type.Queued )
        		{
        			AppLog.i(TAG, "not necessary, as queued");
                    return new ConnectionReturnCode( ConnectionReturnCode.Code.CONNECTION_NOT_NECESSARY,null);
        		}
        		else
        		if (  mdmex.getType() == MDMServerResponseException.Type.TooSoon)
        		{
        			AppLog.i(TAG, "not necessary, as too soon");
                    return new ConnectionReturnCode( ConnectionReturnCode.Code.CONNECTION_NOT_NECESSARY,null);
        		}
        		else
        		if (mdmex.getType()==MDMServerResponseException.Type.ParsingError )
        		{
        			AppLog.i(TAG, "not necessary, as too soon");
        			AppLog.e(TAG, ex.getMessage(), mdmex.getOriginalException());
                	AuditLogPolicy.push(AuditLogPolicy.EventType.ConnectionFailure, AuditLogPolicy.Level.Warning, serverURLData.optString("url","")+" "+mdmex.getOriginalException().getMessage());
        			ExceptionHelper.appendToLog(ex);  
        			return new ConnectionReturnCode(Code.NON_SPECIFIED_EXCEPTION,mdmex.getOriginalException());
        		}
        	}

            AppLog.e(TAG, ex.getMessage(), ex);
        	// The null check keeps this audit entry from failing when no server data was passed
        	// in.
        	AuditLogPolicy.push(AuditLogPolicy.EventType.ConnectionFailure, AuditLogPolicy.Level.Warning, (serverURLData!=null ? serverURLData.optString("url","") : "")+" "+ex.getMessage());
        	ExceptionHelper.appendToLog(ex);
        	return new ConnectionReturnCode(Code.NON_SPECIFIED_EXCEPTION,ex);
        }
    }
  
    /**
     * Encodes connectivity as bits: 1 for roaming and 2 for network connected. A connected,
     * non-roaming device gives 2; a connected, roaming one gives 3.
     */
    private int getCurrentBitConnectionState()
    {
    	int connectionsettings=0;
    	if (this._deviceInfo.getIsRoaming())
        	connectionsettings+=1;
        
        if ( this._deviceInfo.getIsNetworkStateConnected())
        	connectionsettings+=2;
        
        return connectionsettings;
    }
    
	/**
	 * Sets the cached state, persists it through the wrapper and updates the visible status, in
	 * that order. The FIRST_RUN switch in evolveState sets only the field and does not go through
	 * here.
	 */
	private void changeState(HiddenState toState) {
		current_state=toState;
		
		this._wrapper.storeState(toState);
        VisualStatusHelper.setStatus(VisualStatusHelper.convert(toState));
	} 
	
	public  HiddenState getState()
	{
		return current_state;
	}
	
	//State Machine

    /**
     * Check the state of the application
     * send request to each state when needed
     *
     * @throws Exception
     */
    public void evolve() throws Exception
	{
        // The persisted state replaces the cached one, so a state stored by other code is picked
        // up at each call.
        current_state=_wrapper.loadState();
    
        // Each pass runs one state step and handles at most one request, with a 100 ms pause
        // between passes. The loop ends only when a pass leaves the state unchanged and no
        // requests are left.
        while (true)
        {
        	MDMWrapper.HiddenState previous_state = current_state;

            evolveState();

            // SIM change notifications are queued only once the device is past first run and
            // activation.
            if (     current_state != HiddenState.FIRST_RUN
            		&&
                     current_state != HiddenState.DEACTIVATED
                    )
            {
                _wrapper.notifySimChange(requests);
            }

            //otherwise defer the request. This means that we will process
            // the request in the next state but not this first not
            if (previous_state == current_state)
            {
                // Stored requests are pulled only on passes where the state did not change;
                // entries that fail to parse are dropped.
                NoSQLObject stored;
                while ((stored = _wrapper.getDB().pull("requests")) != null) {
                    MDMRequest r=MDMRequest.parse(stored.getValue());
                    if ( r!=null) {
                        requests.add(r);
                    }
                }
            }

            addUserRequests();

            addPushRequests();
            
            // PostActions runs once, on the final pass, just before leaving the loop.
            if (requests.size() == 0 && current_state == previous_state )
            {
                PostActions.run(_wrapper.getAppContext() ,this);
                break;
            }
            else if (requests.size() >0) {

                try
                {
                    // An error from one request is logged and the loop carries on with the rest.
                    MDMRequest request = requests.removeFirst();
                    handleRequest( request );
                }
                catch (Throwable t)
                {
                    AppLog.w(TAG,"Request handling error:"+t.getMessage(), t);
                }
            }
            Thread.sleep(100);
        }
    }
    
    /**
     * Moves stored push commands into the queue. Because count is tested after each add, at most
     * six are moved per call: the sixth add sees count 5 and breaks.
     */
    private void addPushRequests()
    {
    	int count=0;
    	while (true)
    	{
    		JSONCursor cursor=_wrapper.getDB().safePull("pushCommands");
    		if ( cursor == null)
    		{
    			return;
    		}
    		
		    MDMRequest pushCommand = new MDMRequest(cursor);

            requests.add(pushCommand);

            if (count > 4)
            	break;
            
            count++;
    	}
    }
    
    /**
     * Turns time-stamped user flags into requests; each flag holds the millisecond time it was
     * set. Within 60,000 ms a flag becomes a request unless one of that type is already queued,
     * and older flags are removed. For example, a flag set at 1,000,000 and read at 1,030,000 is
     * queued; read at 1,061,000 it is removed.
     */
    private void addUserRequests()
    {
        boolean reset_data_request=false;
        boolean created_new_security_code=false;
        boolean changed_policy=false;

    	// First marks which of the three request types are already queued, so a flag that stays
    	// set across passes does not queue a duplicate.
    	for (MDMRequest item: requests)
    	{
    		if (    item.getType()== MDMRequest.Type.USER_FORCED_RESET_DATA )
    		{
    			reset_data_request=true;
    		}

            if (item.getType() == MDMRequest.Type.USER_NEW_SECURITY_CODE)
            {
                created_new_security_code=true;
            }

            if (item.getType() == MDMRequest.Type.USER_CHANGED_SECURITY_CODE)
            {
                changed_policy=true;
            }

    	}
    	
    	long now=System.currentTimeMillis();
    	
    	if (!reset_data_request)
        {
            long r_flag = _wrapper.getFlag(UserRequests.RESET_DATA.toString());
            if (   r_flag> 0   )
            {
                boolean ready= ( now- r_flag< USER_REQUEST_LIFE_TIME );
                // The flag is not removed here; handling USER_FORCED_RESET_DATA clears it through
                // deleteActionFlags.
                if (ready)
                    requests.add( new MDMRequest( MDMRequest.Type.USER_FORCED_RESET_DATA ) );
                else
                    _wrapper.removeFlag(UserRequests.RESET_DATA.toString());
            }
        }
    	
    	if (!created_new_security_code)
        {
            long r_flag = _wrapper.getFlag(UserRequests.NEW_SECURITY_CODE_ENTERED.toString());
            if (r_flag > 0)
            {
                boolean ready= ( now- r_flag< USER_REQUEST_LIFE_TIME );
                // This flag is removed when USER_NEW_SECURITY_CODE is handled.
                if (ready)
                    requests.add( new MDMRequest( MDMRequest.Type.USER_NEW_SECURITY_CODE ) );
                else
                    _wrapper.removeFlag(UserRequests.NEW_SECURITY_CODE_ENTERED.toString());
            }
        }

        if (!changed_policy)
        {
            long r_flag = _wrapper.getFlag(UserRequests.CHANGE_SECURITY_CODE.toString());
            if (r_flag > 0)
            {
                boolean ready= ( now- r_flag< USER_REQUEST_LIFE_TIME );
                // This flag is removed when USER_CHANGED_SECURITY_CODE is handled, before the new
                // code is applied.
                if (ready)
                    requests.add( new MDMRequest( MDMRequest.Type.USER_CHANGED_SECURITY_CODE ) );
                else
                    _wrapper.removeFlag(UserRequests.CHANGE_SECURITY_CODE.toString());
            }
        }
        
        
    }

    /**
     * Dispatches one request by type. Several cases depend on current_state, and some only set
     * flags or queue an Evolve request for later state steps to act on. Exceptions are logged and
     * never reach evolve.
     */
    private void handleRequest(MDMRequest r)
    {
        try
		{
            switch (r.getType())
            {
                case PushSMS:
                    // Only a push body that parses as a message is stored, and only then is the
                    // incoming-message check run.
                    if (handleSMS(r.getContent().getString("body")))
                    {
                        _wrapper.checkIncomingSMS(requests);
                    }
                    break;
                case PushDisplayNotification:
                    processDisplayNotification(r);
                    break;
                case SERVER_RESET_DB:
                    deleteActionFlags();
                    _wrapper.clearMessages();
                    break;
                // An encryption reset only forces the next connection.
                case SERVER_RESET_ENCRYPTION:
                    AppLog.i(TAG, "Forcing connection F");
                    _wrapper.setFlag(UserRequests.FORCE_CONNECTION.toString());
                    break;
                case USER_FORCED_RESET_DATA:
                    deleteActionFlags();
                    _wrapper.clearMessages();
                    break;
                case USER_CHANGED_SECURITY_CODE:
                    // The new code is read from the stored string changed_security_code; the flag
                    // is removed before the code is set.
                    String s = MDMWrapper.loadString(_wrapper.getAppContext(),"changed_security_code");
                    _wrapper.removeFlag( UserRequests.CHANGE_SECURITY_CODE.toString() );
                    _wrapper.setSecurityCode(s);
                    break;
                case USER_NEW_SECURITY_CODE:
                    _wrapper.removeFlag( UserRequests.NEW_SECURITY_CODE_ENTERED.toString() );
                    break;
                case READ_SMS_INBOX:
                    MDMWrapper.getInstance().checkIncomingSMS(requests);
                    break;
                case LINK_AND_ACTIVATION:
                    _wrapper.getDB().setString("activation_data", r.getContent().toString());
                    break;
                // The access point is parsed from command_id and access_point joined by '|', and
                // applied on its own without a policy.
                case CREATE_ACCESS_POINT:
                    {
                        AccessPoint ap = new AccessPoint(r.get("mdm_id"), "");
                        if (ap.parse(r.get("command_id")+"|"+r.get("access_point")))
                        {
                            LinkedList<AccessPoint> aps = new LinkedList<AccessPoint>();
                            aps.add(ap);
                            Integer result = _wrapper.setAccessPoints(_deviceInfo, null, aps, MDMWrapper.PolicyMode.NO_POLICY);
                            _wrapper.trace("Result of setting access points = " + result);
                        }
                        else
                        {
                            _wrapper.trace("Invalid access point");
                        }
                    }
                    break;
                case Reboot:
                    AppLog.d(TAG, "Rebooting");
                	AuditLogPolicy.push(AuditLogPolicy.EventType.Stop, AuditLogPolicy.Level.Info, "reboot");
                    RebootHelper.reboot(this._wrapper.getAppContext());
                    break;
                case DisableMobileData:
                    ConnectionHelper.disableCellularData(_wrapper);
                    break;
                case EnableData:
                    ConnectionHelper.enableCellularData(_wrapper);
                    break;
                case Wipe:
                    AuditLogPolicy.push(AuditLogPolicy.EventType.Stop, AuditLogPolicy.Level.Info, "wipe");
                    // Wipe is prepared only in the listed states: WipeState is set to 2 and a
                    // connection is forced. In any other state only the audit entry is written.
                    switch (current_state)
                    {
                        case WAIT_FOR_NEXT_CONNECTION:
                        case WITHOUT_NETWORK:
                        case UNKNOWN:
                        case WAITING_AFTER_CONNECTION_ERROR:
                        case CONNECTING:
                            _wrapper.getDB().setString( Constants.Keys.WipeState.toString(), "2");
                            addForceReconectRequest();
                            break;
                    }
                    break;
                case Connect:
                    if (current_state != HiddenState.OFFLINE)
                    {
                        // Without network, data is enabled first and the thread waits 32,000 ms
                        // before forcing the connection; OFFLINE ignores the request entirely.
                        if (current_state == HiddenState.WITHOUT_NETWORK)
                        {
                            ConnectionHelper.enableData(_wrapper);
                            try {
                                Thread.sleep(32000);
                            }catch (Exception e){
                                AppLog.w(TAG, e.getMessage());
                            }
                        }
                        AppLog.i(TAG, "Forcing connection F");
                        _wrapper.setFlag(UserRequests.FORCE_CONNECTION.toString());
                    }
                    break;
                case ResetSecurityCode:
                    // The code is reset and shown to the user only in these states; FIRST_RUN,
                    // DEACTIVATED and UNKNOWN ignore the request.
                    switch (current_state)
                    {
                        case WAIT_FOR_NEXT_CONNECTION:
                        case WITHOUT_NETWORK:
                        case WAITING_AFTER_CONNECTION_ERROR:
                        case CONNECTING:
                        case OFFLINE:
                            String code = _wrapper.resetSecurityCode(  );
                            notifyToEnterSecurityCode(code);
                            break;
                    }
                    break;
                case Deactivate:
                    // DeactivateState 2 marks a pending deactivation, and a forced connection
                    // follows in any state.
                    _wrapper.getDB().setString( Constants.Keys.DeactivateState.toString(), "2");
                    AuditLogPolicy.push(AuditLogPolicy.EventType.Stop, AuditLogPolicy.Level.Info, "deactivate");
                    addForceReconectRequest();
                    break;
                case Lock:
                    // Lock and Unlock are both ignored while OFFLINE.
                    if (current_state == HiddenState.OFFLINE) break;

                	_wrapper.lockDevice( r.get("code")  , true);
                	
                	break;
                case Unlock:
                    if (current_state == HiddenState.OFFLINE) break;

                    _wrapper.unlockDevice();
                    break;
                case MSISDN_CONFIRMATION:
                    _wrapper.getDB().setString( Constants.Keys.LastConfirmedMSISDN.toString(), r.get("code") );
                    break;
                case SIM_CHANGE:
                    // The IMSI_CHECK marker chooses the reaction. 0 ignores the change, 1 sends
                    // SMS feedback, 2 prepares a wipe and 3 does both; any nonzero marker also
                    // recomputes the interval.
                    int imei_check_marker=_wrapper.sharedStorage.getInt("IMSI_CHECK", 0);
                    if ( imei_check_marker == 0)
                    {
                        break;
                    }

                    if ( imei_check_marker == 1 || imei_check_marker == 3)
                    {
                        // The feedback text is the stored SIM, then ' => ', then the current SIM.
                        String aud_msg=r.get("stored_sim")+" => "+r.get("current_sim");

                        _wrapper.sendFeedbackBySMS(new MOSimChange(new MDMDeviceInfo(_wrapper.getAppContext()), aud_msg));
                    }

                    calculateCurrentInterval(IntervalCalculation.IDLE);

                    if (    imei_check_marker == 2
                            ||
                            imei_check_marker == 3
                            )
                    {
                        _wrapper.prepareSimChangeWipe();
                    }
                    break;
                case ACTIVATE:

                    handleActivateMessage(r);

                    break;
            }
		}
        catch(Exception ex)
        {
            MDMLogger.writeException(ApplicationContext.getContext(), "MDMClient",  "Failed to handle request", ex);       
        }
        catch(Throwable t)
        {
            AppLog.e(TAG,t.getMessage());
        }
    }

    /**
     * Sets the forced-connection flag and queues an Evolve request, which keeps the queue
     * non-empty so evolve makes another pass.
     */
    private void addForceReconectRequest() {
        _wrapper.setFlag(UserRequests.FORCE_CONNECTION.toString());
        AppLog.i(TAG, "Forcing connection E");
        requests.add(new MDMRequest( MDMRequest.Type.Evolve));
    }

    /**
     * A body starting with '{' is handled as a JSON payload. Any other body is stored in
     * Notifications, deduplicated and shown as a notification with only its first line.
     */
    private void processDisplayNotification(MDMRequest r) throws JSONException {

        JSONObject content = r.getContent();

        final String body = content.getString("body");

        if (body.startsWith("{"))
        {
            PayloadHelper.processJsonPayload(_wrapper, body);
        }
        else {
            _wrapper.getDB().safePush("Notifications", r.getContent().toString(), 0);
            PushNotificationHelper.dedupe();
            //display simple text notification
            _wrapper.openGenericNotification(null, justTheFirstLine(body), MDM_NOTIFICATION_ID, true, PoliciesActivity.class);
        }
    }
    
    /**
     * Wraps a push message as an incoming message from sender gcm with index 0. It is stored in
     * messages only when Message.successfulParsing accepts it for this device's IMEI; any
     * exception gives false.
     */
    private boolean handleSMS(String body)
    {
    	try
    	{
	    	MDMDeviceInfo info=new MDMDeviceInfo(_wrapper.getAppContext());
	    	JSONCursor cursor=new JSONCursor();
	    	cursor.put("body",body);
	    	cursor.put("sender", "gcm");
	    	cursor.put("received_at", new Date());
	    	cursor.put("index", 0);
	    	if ( MDMWrapper.VERBOSE )
	    	{
	    		AppLog.d(TAG,"body="+body);
	    	}
	    	if ( Message.successfulParsing(cursor, info.getIMEI()))
	    	{
	    		_wrapper.getDB().push("messages", cursor.toString(), 1);
	    		return true;
	    	}
	    	else
	    	{
	    		AppLog.w(TAG,"Message not added to the messages collection");
	    	}
    	}
    	catch( Exception e)
    	{
    		AppLog.w(TAG,e.getMessage());
    	}
    	return false;
    }
    
    /**
     * Splits on '\n' only: 'a\nb' gives 'a', and a body without newlines is returned whole.
     */
    private String justTheFirstLine(String body) 
    {
    	String[] result=body.split("\n");
		return result[0];
	}

    /**
     * Activates from the request's web, password, page and port, passing null for both the
     * security code and the activation id, unlike activate(MDMRequest).
     */
    private void handleActivateMessage(MDMRequest cmd) throws JSONException {
        _wrapper.activate(
                cmd.get("web"),
                cmd.get("password"),
                cmd.get("page"),
                cmd.get("port"),
                null,
                null
        );
    }

    /**
     * Removes the activation strings, sets DeactivateState to -1 and, unless the state is
     * FIRST_RUN or DEACTIVATED, deletes .log and .flag files. Waiting states move to FIRST_RUN;
     * other states keep their state but still lose the files.
     */
    public void deactivate() 
    {
    	AppLog.i(TAG, "Deactivate [START]");
    	
    	MDMWrapper.removeString("activation_code");
		MDMWrapper.removeString("new_activation");
		
		_wrapper.getDB().setString( Constants.Keys.DeactivateState.toString(), "-1");

    	switch (current_state)
    	{
	        case WAIT_FOR_NEXT_CONNECTION:
	        case WAITING_AFTER_CONNECTION_ERROR:
	        	changeState(HiddenState.FIRST_RUN);
	        	break;
	        case FIRST_RUN:
	        case DEACTIVATED:
	        	// Already reset or not activated: the method returns before deleting any files.
	        	return;
	        default:
	        	break;
    	}
    	
	    try
	    {	    	
	    	for (File f: ApplicationContext.getContext().getFilesDir().listFiles())
	    	{
	    		if (f.getAbsolutePath().endsWith(".log") || f.getAbsolutePath().endsWith(".flag"))
	    		{
	    			// The last-activation and last-deactivation flag files are kept, so those
	    			// times outlast a deactivation.
	    			if ( ! f.getName().equalsIgnoreCase(  MDMWrapper.getFlagFilename( Constants.Flags.LastActivationAt.toString() )) 
	    					&&
	    				 ! f.getName().equalsIgnoreCase(  MDMWrapper.getFlagFilename( Constants.Flags.LastDeactivation.toString() )  ))				 
	    			{    			
	    				f.delete();
	    			}
	    		}
	    	}
	    }
		catch (Throwable t)
	    {
		}
	    
		AppLog.i(TAG, "Deactivate [END]");
    }

    /**
     * Clears flags and wrapper data, returns to FIRST_RUN, then writes back the values captured
     * beforehand.
     */
    private void resetAll()
    {
    	// Read before resetEverything, because the KME branch below needs the license state as it
    	// was before the reset.
    	boolean licenseAccepted = SAFE.getLicenseState() == SAFE.LicenseActivationState.SAFE_LicenseAccepted;
    	// The setup's Knox status, stored before the activation, is reported after it.
    	long setupKnoxStatus = _wrapper.getDB().getLong("setup_wizard_knox_status", 0);
    	deleteFlags();
    	_wrapper.resetEverything();
    	// Written back after resetEverything, so this value survives the reset.
    	_wrapper.getDB().putLong("setup_wizard_knox_status", setupKnoxStatus);
    	changeState(HiddenState.FIRST_RUN);
    	
    	LocationPolicyManager.onReset();
    	
    	_wrapper.getDB().setString("securityCodeFirstTime", "1");
        cancelEnterSecurityCode();

        // With KME_Setup flagged, a SAFE license accepted before the reset is recorded as accepted
        // again and the current build is stored as the successful activation.
        if ( MDMWrapper.getInstance().pickFlag(Constants.Flags.KME_Setup) && licenseAccepted)
        {
        	ThreadSafeEncryptedNoSQLStorage sh= ThreadSafeEncryptedNoSQLStorage.getInstance();

        	sh.setString( SharedStorageUID.Names.SAFE_LicenseActivationState.toString(), SAFE.LicenseActivationState.SAFE_LicenseAccepted.toString());
				sh.setString( SharedStorageUID.Names.SAFE_ActivationError.toString(), "");
	
	        sh.setString( "SAFE_CONFIGURATION", Configuration.ExtendedMDMState.SAFE4_LicenseAccepted.toString());
	        sh.setString( Constants.Keys.SafeActivationSuccess.toString(), MDMWrapper.getCurrentBuildIdentifier(ApplicationContext.getContext()));
        }
    }

    /**
     * Clears the connection-success flag and every user-request flag, so no old request or forced
     * connection fires after a reset.
     */
    private void deleteActionFlags()
    {
        debug("Deleting action flags");

        _wrapper.removeFlag("CONNECTED_SUCCESFULLY_FLAG");
        _wrapper.removeFlag(UserRequests.FORCE_BACKUP.toString());
        _wrapper.removeFlag(UserRequests.FORCE_CONNECTION.toString());
        _wrapper.removeFlag(UserRequests.RESET_DATA.toString());
        _wrapper.removeFlag(UserRequests.SET_OFFLINE_MODE.toString());
        _wrapper.removeFlag(UserRequests.SET_ONLINE_MODE.toString());
        _wrapper.removeFlag(UserRequests.CHANGE_SECURITY_CODE.toString());
        _wrapper.removeFlag(UserRequests.NEW_SECURITY_CODE_ENTERED.toString());
        
	}
    
    /**
     * Also empties the stored requests and the state flag before clearing the action flags.
     */
    private void deleteFlags()
    {
    	_wrapper.getDB().truncate("requests");
    	debug("Deleting flags");
    	_wrapper.removeFlag("state");
        deleteActionFlags();
    }

    /**
     * Cancels notification ID 1, which also removes any push text notification shown under that
     * ID.
     */
    private void cancelEnterSecurityCode() {
        NotificationManager mNotificationManager = (NotificationManager) ApplicationContext.getContext().
                getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(MDM_NOTIFICATION_ID);
    }

    /**
     * Shows the resource text followed by the new code in parentheses and a full stop. The same
     * text is stored in Notifications as a PushDisplayNotification entry.
     */
    private void notifyToEnterSecurityCode(String newOne)
    {
        String msg = ApplicationContext.getContext().getString(R.string.security_code_has_been_reset) +"("+newOne+").";
        JSONObject json = new JSONObject();
        try {
            json.put("body", msg);
            json.put("type", "PushDisplayNotification");
        }catch (JSONException e)
        {
            AppLog.e(TAG, e.getMessage(), e);
        }
        _wrapper.getDB().safePush("Notifications", json.toString(), 0);
        PushNotificationHelper.dedupe();
        //display simple text notification
        _wrapper.openGenericNotification(null, msg, MDM_NOTIFICATION_ID, true, PoliciesActivity.class);
    }

	/**
	 * A stored security code takes precedence over the request's code, so reactivation keeps the
	 * existing one.
	 */
	private void activate(MDMRequest ban) throws JSONException
	{
		String current_code = _wrapper.getDB().getString( Constants.Keys.SecurityCode.toString(), null);
		String code =  ( current_code == null ? ban.get("code") : current_code );  
		
		_wrapper.activate(
			ban.get("web"),
			ban.get("password"),
			ban.get("page"),
			ban.get("port"),
			code,
            ban.get("activation_id")
		);
        _wrapper.setPhoneNumber(ban.get("phone_number"));
        _wrapper.setPrivacySettings(ban.get("flags"));
        _wrapper.getDB().setString(Constants.Keys.ActivationOrigin.name(), JS.s(ban.getContent(), "origin"));

	}

	/**
	 * Runs the step for current_state once; a new_activation marker forces FIRST_RUN first.
	 * FIRST_RUN has no break, so after the reset it falls into DEACTIVATED and can activate in the
	 * same pass.
	 */
	private void evolveState() throws Exception
	{
        // The marker is consumed here, so the forced FIRST_RUN happens only once per marker.
        if (MDMWrapper.loadString(_wrapper.getAppContext(),"new_activation") != null) {
            MDMWrapper.removeString( "new_activation");
            AppLog.i(TAG, "================================ FIRST RUN detected ================================");
            current_state=HiddenState.FIRST_RUN;
        }

		AppLog.i(TAG, "[LOOP] Current state: "+current_state);

        Provisioning.execute(ApplicationContext.getContext());
        UniquenessHelper.check();

		switch (current_state)
		{
        case FIRST_RUN:
            resetAll();
            changeState(HiddenState.DEACTIVATED);

		case DEACTIVATED:
            // Without a stored activation payload, the device stays DEACTIVATED.
            ActivationPayload payload = ActivationPayload.parse( MDMWrapper.loadString(_wrapper.getAppContext(), "activation_code"));
            if (payload == null)
            {
                AppLog.i(TAG, "There is no activation payload");
                return;
            }

            if ( payload.getOrigin() == ActivationPayload.Origin.ZeroTouch )
            {
                MDMWrapper.setFlag(Constants.Flags.ZTEDevice.toString(), ApplicationContext.getContext());
            }

            PackageInfo packageInfo = _wrapper.getAppContext().getPackageManager().getPackageInfo(_wrapper.getAppContext().getPackageName(), 0);
            int version = packageInfo.versionCode;
            // Records the app version code in use at activation time.
            _wrapper.getDB().setInt(Constants.Flags.ActivatedWithVersion.toString(), version );
            MDMRequest request=AFWHelper.searchActivation( _wrapper, payload);
            activate(request);
            cancelEnterSecurityCode();

            // Sets the forced flag and CONNECTING, then connect(true) runs immediately, skipping
            // the roaming check.
            _wrapper.setFlag(UserRequests.FORCE_CONNECTION.toString());
            AppLog.i(TAG, "Forcing connection C => reason");

            PolicyHelper.checkBasicPermissions();
            changeState(HiddenState.CONNECTING);

            if ( MDMWrapper.getInstance().pickFlag( Constants.Flags.EnrollmentKnoxActivation) )
            {
                Log.w(TAG,"Valid Knox license");
                KnoxHelper.validLicense();
            }

            Log.w(TAG,"Connect...");
            connect(true);

            break;

        case WAIT_FOR_NEXT_CONNECTION:

                PushNotificationHelper.execute(_wrapper);

                PolicyHelper.checkBasicPermissions();

                checkPeriodicOperations();

                timeToCheckPolicies();

                checkIfNewVersion();

                // A true result here has already moved the state to CONNECTING; the checks below
                // gate the periodic case.
                boolean wait_complete=hasWaitingPhaseFinished();

                boolean period_complete=checkIfPeriodicConnectionApplies();

                AppLog.i(TAG,"hasWaitingPhaseFinished:"+wait_complete+" checkIfPeriodicConnectionApplies:"+period_complete);

                if ( wait_complete || period_complete ) {


                    // Requires 60 s since the last connection loop began, and connections must not
                    // be paused.
                    if (enoughTimeWaited(MDM_CLIENT_RESPONSIVENESS_SECONDS)) {
                        if (PauseConnections.allowConnections())
                            changeState(HiddenState.CONNECTING);
                        else
                            AppLog.w(TAG,"Connections not allowed");
                    } else
                    {
                        AppLog.w(TAG,"enoughTimeWaited = FALSE");
                    }
                }
                break;
            case WITHOUT_NETWORK:
                if ( this._deviceInfo.getIsNetworkStateConnected())
                {
                    _wrapper.trace("Waiting for the next connection");
                    changeState(HiddenState.WAIT_FOR_NEXT_CONNECTION);
                }
                else
                {
                    // Still without network: only the stored next connection time is corrected.
                    this.calculateCurrentInterval(IntervalCalculation.WITHOUT_NETWORK);
                }
                break;
            case WAITING_AFTER_CONNECTION_ERROR:

                checkPeriodicOperations();
                
                boolean okSeq=hasWaitingPhaseFinished();
                      
                if ( okSeq||checkIfPeriodicConnectionApplies()){

                    int invalid_data_gathers=getConnectionAttempts();

                    // Back-off in seconds: attempts × 300, capped at 43,200 (12 h). It is doubled
                    // for 2 to 10 server errors and tripled above 10. For example, 4 attempts and
                    // 3 server errors give 1,200 × 2 = 2,400 s.
                    long threshold=Math.min(invalid_data_gathers*5*MDM_CLIENT_RESPONSIVENESS_SECONDS, 12*3600 );

                    long server_error_count=MDM.DB().getLong( Constants.Keys.ServerErrorCount.name(), 0 );

                    if ( server_error_count > 10 )
                    {
                        threshold*=3;
                    }
                    else if ( server_error_count > 1 )
                    {
                        threshold*=2;
                    }
                    debug("Invalid attempts:  "+invalid_data_gathers+", time to wait = "+threshold+","+server_error_count);

                    if (enoughTimeWaited(threshold))
                    {
                        changeState(HiddenState.CONNECTING);
                    }
                }
                break;

            case CONNECTING:

                checkPeriodicOperations();

                // With no network, withoutNetwok switches to WITHOUT_NETWORK and the
                // network-failure payload is built instead of connecting.
                if (withoutNetwok()) {
                    AntiDozeHelper.buildPayloadOnNetworkFailure(_wrapper);
                } else
                    connect(false);
                break;
            case OFFLINE:

                checkPeriodicOperations();

                // OFFLINE is left only through SET_ONLINE_MODE. A forced backup or connection runs
                // a connection loop from here, and its result then sets the state.
                if (_wrapper.getFlag(UserRequests.SET_ONLINE_MODE.toString()) > 0) {
                    _wrapper.removeFlag(UserRequests.SET_ONLINE_MODE.toString());
                    changeState(HiddenState.WAIT_FOR_NEXT_CONNECTION);
                } else if (_wrapper.getFlag(UserRequests.FORCE_BACKUP.toString()) > 0) {
                    connect(false);
                } else if (_wrapper.getFlag(UserRequests.FORCE_CONNECTION.toString()) > 0) {
                    connect(false);
                }

                // do nothing, stay in the state
                break;
        }  
	}

    private int getConnectionAttempts() {
        return _wrapper.getNumConnectionAttempts();
    }


    private void checkIfNewVersion() {
        // The default UNKNOWN lets a missing stored value be replaced by the current version; an
        // empty stored string is never replaced.
        String oldVersion=_wrapper.getDB().getString("current_app_version", "UNKNOWN");
        String newVersion=ApplicationContext.getContext().getString(R.string.app_version);

        boolean newOne=oldVersion.length()>0&&! oldVersion.equals(newVersion);

        if ( newOne )
            _wrapper.getDB().setString("current_app_version", newVersion);
    }

    private void timeToCheckPolicies() {
        //if it is 15 minutes after the last time
        long lastCheck=_wrapper.getLastPolicyCheckTime();
        long now=System.currentTimeMillis();
        long deltaTime=now-lastCheck;
        if ( deltaTime > 15*60*1000 )
        {
            _wrapper.applyPolicies(_deviceInfo);
        }
    }

    private void checkPeriodicOperations() {

        long now=System.currentTimeMillis();

        // Runs at most once per 10,000 ms across all workers; calls within that window return at
        // once.
        if ( now-lastPeriodicCheck < 10000 )
            return;

        lastPeriodicCheck=now;

        checkPeriodicGPS();

        checkPeriodicBandwidthMeasurement();

        KnoxHelper.checkPeriodicOperations(_wrapper);
    }

    private void checkPeriodicBandwidthMeasurement() {
        // Hours since the epoch: 7,200,000 ms gives 2. Only a change of hour is stored.
        long current=System.currentTimeMillis()/1000/3600;

        long saved=_wrapper.sharedStorage.getLong("CURRENT_HOUR", 0);

        if ( current != saved )
        {
            _wrapper.sharedStorage.putLong("CURRENT_HOUR",current);
        }
    }

    private void checkPeriodicGPS() {
        // Location gathering waits until at least one connection has succeeded, then requires
        // active tracking and a due time before kicking the GPS.
        if ( _wrapper.getFlag("CONNECTED_SUCCESFULLY_FLAG")<=0 )
        {
            AppLog.d(TAG,"[Location] not succesfully connected");
            return;
        }

        if ( ! LocationPolicyManager.shouldTrackDevice())
        {
            AppLog.d(TAG,"[Location] Skip not active");
            return;
        }

        if (! _wrapper.isTimeToGatherLocation()) {
            AppLog.d(TAG, "[Location] It is not time");
            return;
        }
        else
            AppLog.d(TAG, "[Location] Go");

        PeriodicScheduler.kickGps();
    }

    /**
     * Build up an hysteresis for connection interval
     * */
    private boolean enoughTimeWaited(long desired_interval)
    {
    	// last_connection_loop holds the millisecond time set at the start of each connection
    	// loop; delta is in seconds.
    	long last_connection_loop=_wrapper.getFlag("last_connection_loop");
        long now=System.currentTimeMillis();
        long delta= (now-last_connection_loop)/1000;
        
        int currentBitConnectionState=getCurrentBitConnectionState();
        
	        // A roaming or connectivity change since the last check also recomputes the next
	        // connection time.
	        if ( _wrapper.didConnectionStateChange(currentBitConnectionState))
	        {
	        	calculateCurrentInterval(IntervalCalculation.IDLE);
	        }

        // For example, a loop started 90 s ago passes a 60 s threshold.
        return delta>=desired_interval;
    }

    /**
     * Handles user mode flags before any time check. SET_OFFLINE_MODE is consumed and moves to
     * OFFLINE with false. A forced backup or connection moves to CONNECTING and returns true
     * without consuming those flags; doWork consumes them later.
     */
    private boolean hasWaitingPhaseFinished() 
    {
    	if (_wrapper.getFlag(UserRequests.SET_OFFLINE_MODE.toString())>0)
    	{
    		_wrapper.removeFlag( UserRequests.SET_OFFLINE_MODE.toString() );
    		changeState(HiddenState.OFFLINE);
    		return false;
    	}
    	
    	if  (   _wrapper.getFlag( UserRequests.FORCE_BACKUP.toString())>0||
    		   _wrapper.getFlag(UserRequests.FORCE_CONNECTION.toString())>0
    	   )
        {
    		changeState(  HiddenState.CONNECTING );
    		return true;
    	}
    	
    	return false;
	}
    
    /**
     * Besides answering, switches to WITHOUT_NETWORK when the network is down.
     */
    private boolean withoutNetwok()
    {
    	if ( !this._deviceInfo.getIsNetworkStateConnected())
        {
        	debug("No connection");
        	changeState(HiddenState.WITHOUT_NETWORK);
            return true;
        }
    	
    	return false;
    }
}
