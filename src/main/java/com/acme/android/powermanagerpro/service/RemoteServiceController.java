package com.acme.android.powermanagerpro.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.acme.android.powermanagerpro.Globals;
import com.acme.android.powermanagerpro.LogManager;
import com.acme.android.powermanagerpro.ProfilesList;
import com.acme.android.powermanagerpro.R;

//
// RemoteServiceController - class for interacting with the remote background service
//
public class RemoteServiceController {
	/**
	 * Shared activity log. Every bind, unbind and stop request, and each remote call failure, is
	 * appended to it.
	 */
	private LogManager mLogManager;
	
	// Interface to the remote service, set while it is connected
	IRemoteService mService = null;
	
	Context mContext;

    //
    // RemoteServiceController - Constructor
    //
    public RemoteServiceController(Context context) {
    	mLogManager = new LogManager(context, "activityLog.txt");
    	mContext = context;
    }

    //
    // startService - Explicitly create remote service
    //
    public void startService() {
		// Started by action, so the service runs independently of this object's binding.
		mContext.startService(new Intent("com.acme.android.powermanagerpro.REMOTE_SERVICE").setPackage(mContext.getPackageName()));
    }
    
    //
    // stopService - Explicitly stop remote service
    //
    public void stopService() {
		mLogManager.write("stopService invoked");
    	mContext.stopService(new Intent("com.acme.android.powermanagerpro.REMOTE_SERVICE").setPackage(mContext.getPackageName()));
    	// The service is stopped first and the binding dropped after. Once unbound, mIsBound is
    	// false, so a second call skips the unbind.
    	unbindWithService();
    }
    
    //
    // kickService - Let the service know state has changed in the UI
    //
    public void kickService() {
    	Intent intent = new Intent("com.acme.android.powermanagerpro.REMOTE_SERVICE");
    	// The boolean extra "kick" marks this start request as a state-change notice. If the
    	// service is not running, this request starts it.
    	intent.setPackage(mContext.getPackageName());
    	intent.putExtra("kick", true);
		mContext.startService(intent);
    }
    
    //
    // isServiceBound - whether the remote service is connected
    //
	public boolean isServiceBound() {
		// This follows the live connection, not mIsBound. After onServiceDisconnected it is false
		// while mIsBound can still be true.
		boolean retVal = (mService != null);
		mLogManager.write("isServiceBound=" + retVal);
		return retVal;
	}
    
    //
    // mConnection - connection to the remote service
    //
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            mService = IRemoteService.Stub.asInterface(boundService);
        	try {
            	// A failed registration is ignored. The connection still counts as live and the
            	// getters keep working; only callback messages are lost.
            	mService.registerCallback(mCallback);
            } catch (RemoteException e) {
            }
        	mLogManager.write("service connected");
			// Only a ProfilesList context has a status panel to refresh.
			if (mContext instanceof ProfilesList) {
				((ProfilesList)mContext).updateStatusPanel();
			}
        }

        public void onServiceDisconnected(ComponentName className) {
            // mIsBound stays true here, so unbindWithService still releases the connection later.
            mService = null;
			Toast.makeText(mContext, R.string.remote_service_disconnected, Toast.LENGTH_SHORT).show();
        }
    };
  
    //
    // mCallback - forwards messages from the service to the UI handler
    //
    private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
    	// Runs on a binder thread, so the message goes through the activity's Handler instead of
    	// touching the UI here. messageCode becomes Message.what and data becomes Message.obj.
    	public void sendMessage(int messageCode, String data) {
			
    		if (mContext instanceof ProfilesList) {
				Handler h = ((ProfilesList)mContext).getMsgHandler();
				h.sendMessage(h.obtainMessage(messageCode, data));
			}
    	}
    };
    
    //
    // writeEventsToCSVFile
    //
    public void writeEventsToCSVFile() {
    	try {
			// When unbound, nothing is written and nothing is logged.
			if (mService != null) mService.writeToCSV(Globals.POWER_MANAGER_DIR);
		} catch (RemoteException e) {
			mLogManager.write(e.toString());
		}
    }
    
    //
    // getBatteryLevel - Get the current battery level from the remote service
    //
	public int getBatteryLevel() {
		// -1 means unbound or the remote call failed.
		int retVal = -1;
		try {
			if (mService != null) retVal = mService.getBatteryLevel();
		} catch (RemoteException e) {
			mLogManager.write(e.toString());
		}
		return retVal;
	}
    
    //
    // getBatteryVoltage - Get the current battery voltage from the remote service
    //
	public int getBatteryVoltage() {
		// 0 means unbound or failed. There is no separate sentinel as in getBatteryLevel.
		int retVal = 0;
		try {
			if (mService != null) retVal = mService.getBatteryVoltage();
		} catch (RemoteException e) {
			mLogManager.write(e.toString());
		}
		return retVal;
	}
    
    //
    // getBatteryHealth - Get the current battery health from the remote service
    //
	public int getBatteryHealth() {
		int retVal = 0;
		try {
			if (mService != null) retVal = mService.getBatteryHealth();
		} catch (RemoteException e) {
			mLogManager.write(e.toString());
		}
		return retVal;
	}
    	
    //
    // getActiveProfile - Get the active profile ID from the remote service
    //
	public long getActiveProfile() {
		// -1 when no profile ID could be read.
		long retVal = -1;
		try {
			if (mService != null) retVal = mService.getActiveProfile();
		} catch (RemoteException e) {
			mLogManager.write(e.toString());
		}
		return retVal;
	}
	
    //
    // resetActiveProfile - reset the current active profile ID in the remote service
    //
	public void resetActiveProfile() {
		try {
			if (mService != null) mService.resetActiveProfile();
		} catch (RemoteException e) {
			mLogManager.write(e.toString());
		}
	}
    
	//
	// getMonitorEnabled - ask the monitor whether it is enabled
	//
	public boolean getMonitorEnabled() {
		// Also false when unbound, so only the log line tells "disabled" apart from "not
		// connected".
		boolean result = false;
		try {
			if (mService != null) result = mService.getMonitorEnabled();
			else {
				mLogManager.write("^^^^^^^^^getMonitorEnabled invoked when service not bound^^^^^^^");
			}
		} catch (RemoteException e) {
			mLogManager.write(e.toString());
		}
		return result;
	}
	
	//
	// setMonitorEnabled - enable or disable the service and UI monitors
	//
	public void setMonitorEnabled(boolean state) {
		try {
			if (mService != null) mService.setMonitorEnabled(state);
		} catch (RemoteException e) {
			mLogManager.write(e.toString());
		}
	}
	
	//
	// toggleMonitorEnabled - enable or disable the service and UI monitors
	//
	public boolean toggleMonitorEnabled() {
		// Returns false when unbound or on failure, not the previous state.
		boolean result = false;
		try {
			if (mService != null) result = mService.toggleMonitorEnabled();
		} catch (RemoteException e) {
			mLogManager.write(e.toString());
		}
		return result;
	}
	
	//
	// clearEventsTable - clear the events table in the database
	//
	public void clearEventsTable() {
		try {
			if (mService != null) mService.clearEventsTable();
		} catch (RemoteException e) {
			mLogManager.write("Exception in clearEventsTable");
		}
	}
	
	//
	// bindWithService - Makes the activity bound to the service
	//
	private boolean mIsBound;
	/**
	 * The guard makes repeated calls harmless. nFlags go straight to bindService, e.g.
	 * Context.BIND_AUTO_CREATE.
	 */
	public void bindWithService(int nFlags) {
		if (!mIsBound) {
			mLogManager.write("bindWithService invoked");
			// The interface's class name is used as the intent action.
			mContext.bindService(new Intent(IRemoteService.class.getName()).setPackage(mContext.getPackageName()), mConnection, nFlags);
	        mIsBound = true;
		}
	}
	
	//
	// unBindWithService - Makes Activity not to be bound with service
	//
	public void unbindWithService() {
		// unbindService on a connection that was never bound throws IllegalArgumentException,
		// hence the flag check.
		if (mIsBound) {
			mLogManager.write("unBindWithService invoked");
			if (mService != null) {
				try {
					// The callback is unregistered while the binder is still usable, before
					// unbinding.
					mService.unregisterCallback(mCallback);
				} catch (RemoteException re) {
					// there is nothing special we need to do if the service has crashed.
				}
    		}
			// Detach our existing connection.
			mContext.unbindService(mConnection);
	        mIsBound = false;
	        mService = null;
		}
	}
}
