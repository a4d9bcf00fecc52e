/*
 * Binds to the IWoyouService printer service and forwards font size, raw print data, cash drawer
 * and LCD bitmap requests to it. Binding is asynchronous: the constructor only requests it, and
 * interfaceReady turns true when onServiceConnected delivers the interface. Until then, and after
 * a disconnect, every request returns ERROR_SERVICE_NOT_READY without calling the service. Once
 * ready, each request returns ERROR_OK, or ERROR_REMOTE if the remote call throws RemoteException.
 * dispose unbinds the same connection object the constructor bound.
 */
package com.cysavio.winrest;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiServiceHelper
{
    /**
     * Success is 1 and failures are negative, so callers cannot treat 0 as success.
     */
    public static final int ERROR_OK = 1;
    public static final int ERROR_SERVICE_NOT_READY = -1;
    public static final int ERROR_REMOTE = -2;

    private final static String TAG = "SunmiServiceHelper";

    private boolean       interfaceReady = false;
    private IWoyouService woyouService   = null;

    public SunmiServiceHelper( Context context )
    {
        Log.d( TAG, "binding to service" );
        Intent intent = new Intent();
        // The intent is explicit, with the package and action taken from the AIDL interface's Java
        // package and class name.
        intent.setPackage( IWoyouService.class.getPackage().getName() );
        intent.setAction( IWoyouService.class.getName() );

        // Starting the service as well as binding it keeps it running independently of this
        // binding.
        context.startService( intent );
        // When this returns false no callback arrives, so the helper stays not ready.
        if ( !context.bindService( intent, connService, Context.BIND_AUTO_CREATE ) )
        {
            Log.d( TAG, "onBind returns false" );
        } else
        {
            Log.d( TAG, "onBind returned OK" );
        }
    }

    private ServiceConnection connService = new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            Log.d( TAG, "onServiceDisconnected called" );
            // Requests made after a disconnect return not ready until onServiceConnected runs
            // again.
            woyouService = null;
            interfaceReady = false;
        }

        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            Log.d( TAG, "onServiceConnected called" );
            woyouService = IWoyouService.Stub.asInterface( service );
            interfaceReady = true;
        }
    };


    public void dispose( Context context )
    {
        Log.d( TAG, "dispose called - unbinding" );
        context.unbindService( connService );
    }


    public int setPrinterFontSize( float size )
    {
        if ( !interfaceReady )
        {
            Log.d( TAG, "binded service not connected" );
            return ERROR_SERVICE_NOT_READY;
        }

        try
        {
            Log.d( TAG, "Setting font size to: " + size );
            // A null callback means the service's result for this request is not reported back.
            woyouService.setFontSize( size, null );
            return ERROR_OK;
        } catch ( RemoteException e )
        {
            Log.e( TAG, "Error setting font size " + e.getMessage() );
            return ERROR_REMOTE;
        }
    }

    // Send raw data to the printer.
    public int printRAWData( byte[] data )
    {
        if ( !interfaceReady )
        {
            Log.d( TAG, "binded service not connected" );
            return ERROR_SERVICE_NOT_READY;
        }

        try
        {
            woyouService.sendRAWData( data, null );
            return ERROR_OK;
        } catch ( RemoteException e )
        {
            Log.e( TAG, "Error sending printer raw data " + e.getMessage() );
            return ERROR_REMOTE;
        }
    }
    public int openDrawer()
    {
        if ( !interfaceReady )
        {
            Log.d( TAG, "binded service not connected" );
            return ERROR_SERVICE_NOT_READY;
        }

        try
        {
            woyouService.openDrawer( null );
            return ERROR_OK;
        } catch ( RemoteException e )
        {
            Log.e( TAG, "Error open drawer " + e.getMessage( ) );
            return ERROR_REMOTE;
        }
    }

    public int lcdDisplay(byte[] data )
    {
        if ( !interfaceReady )
        {
            Log.d( TAG, "binded service not connected" );
            return ERROR_SERVICE_NOT_READY;
        }

        try
        {
            // data must hold encoded image bytes that BitmapFactory can decode, such as PNG or
            // JPEG.
            woyouService.sendLCDBitmap( BitmapFactory.decodeByteArray(data, 0, data.length), null);
            return ERROR_OK;
        } catch ( RemoteException e )
        {
            Log.e( TAG, "Error send LCD data " + e.getMessage( ) );
            return ERROR_REMOTE;
        }
    }


}
