package com.cysavio.winrest;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * One instance drives one remote device. This thread connects, reconnects and drains the output
 * buffer, while a ReadThread fills the input buffer. Callers only touch the two buffers, through
 * write() and read().
 */
public class BluetoothHelper extends Thread
{
    public static final int ERROR_OK = 0;
    public static final int ERROR_NOT_SUPPORTED = 1;
    public static final int ERROR_NOT_ENABLED = 2;
    public static final int ERROR_CONNECTING = 3;
    public static final int ERROR_WRITING = 4;
    public static final int ERROR_UNKNOWN = 5;

    public    static final UUID          serviceUUID      = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );
    /**
     * Static, so the adapter found by startBluetooth is shared by every instance and by
     * getPairedDevices.
     */
    private   static       BluetoothAdapter mBluetoothAdapter;
    private   BluetoothSocket                mmSocket;
    private   Buffer                         inputBuffer      = new Buffer();
    private   Buffer                         outputBuffer     = new Buffer();
    private   InputStream                    mmInStream;
    private   OutputStream                   mmOutStream;
    private   int                            error;
    private   String                         deviceAddress;
    private   int                            deviceChannel;
    private   volatile boolean               isSocketConnected;
    private   volatile boolean               isRunning;
    private   volatile boolean               isClosed;
    private   volatile boolean               mustCloseSocket;
    private   ReadThread                     readThread;

    /**
     * Constructor del bluetooth helper. Usado por Winrest
     *
     * @param deviceAddress identificador del dispositivo ( dirección física )
     * @param deviceChannel canal del puerto serie
     */
    public BluetoothHelper( String deviceAddress, int deviceChannel )
    {
        this.deviceAddress = deviceAddress;
        this.deviceChannel = deviceChannel;
        // Only the adapter state is recorded here; the connection is made once the thread is
        // started.
        error = startBluetooth();
    }

    private void sleepMili( long milis )
    {
        try
        {
            Thread.sleep( milis );
        } catch ( InterruptedException e )
        {
            e.printStackTrace();
        }
    }


    /**
     * Inicia el bluetooth en el objeto de invocación
     *
     * @return Estado del bluetooth (ver constantes de clase)
     */
    public static int startBluetooth()
    {
        // Returns early so an adapter that is already on isn't looked up again.
        if ( mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON )
        {
            return ERROR_OK;//Ya está el bluetooth activado
        }

        try
        {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if ( mBluetoothAdapter == null )
            {
                Log.e( "winrest", "Device does not support bluetooth" );
                return ERROR_NOT_SUPPORTED;
            }
            if ( !mBluetoothAdapter.isEnabled() )
            {
                Log.e( "winrest", "Bluetooth is not enabled" );
                return ERROR_NOT_ENABLED;
            }

            return ERROR_OK;
        } catch ( Exception ex )
        {
            Log.e( "winrest", "Error starting bluetooth " + ex.getMessage() );
            return ERROR_UNKNOWN;
        }

    }

    public boolean startDiscovery()
    {
        return mBluetoothAdapter.startDiscovery();

    }

    /**
     * Lectura del array de dispositivos bluetooth emparejados
     *
     * @return array de dispositivos bluetooth ( nombre y dirección separados por tabulador )
     */
    public static String[] getPairedDevices()
    {
        try
        {
            if ( mBluetoothAdapter == null )
            {
                // Stays empty until startBluetooth has found an adapter.
                return new String[0];
            }
            Set< BluetoothDevice > pairedDevices = mBluetoothAdapter.getBondedDevices();
            if ( pairedDevices == null )
            {
                return new String[0];
            }
            String[] devices = new String[pairedDevices.size()];
            int i = 0;
            for ( BluetoothDevice device : pairedDevices )
            {
                devices[ i ] = device.getName() + "\t" + device.getAddress();
                i++;
            }
            return devices;
        } catch ( Exception e )
        {
            Log.e( "winrest", "Error getting paired devices " + e.getMessage() );
            return new String[0];
        }
    }

    /**
     * Inicio de conexión para el dispositivo bluetooth de la clase
     *
     * @return true si la conexión es correcta y false si ha habido algún problema
     */
    private boolean connect()
    {
        Log.i( "winrest", "BLuetooth: Starting connection to  " + deviceAddress );
        if ( mBluetoothAdapter == null )
        {
            return false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice( deviceAddress );
        if ( device == null )
        {
            Log.e( "winrest", "BLuetooth: Unknown device " + deviceAddress );
            return false;
        }

        return connect( device );
    }

    /**
     * Inicio de conexión para un dispositivo bluetooth dado ( y del actual)
     *
     * @param bluetoothDevice dispositivo bluetooth con el que iniciar la conexión
     * @return true si la conexión es correcta y false si ha habido algún problema
     */
    private synchronized boolean connect( BluetoothDevice bluetoothDevice )
    {
        // Cleared first so a failure flagged on the previous socket doesn't close the new one.
        mustCloseSocket = false;
        mmSocket = null;
        // Passing null closes any streams left over from the previous socket.
        this.setInputStream( null );
        this.setOutputStream( null );
        try
        {
            Log.i( "winrest", "BLuetooth: Requesting socket to  " + deviceAddress );
            // A positive channel opens RFCOMM on that fixed channel through createRfcommSocket,
            // found by reflection. Zero or less looks the service up by serviceUUID instead.
            if ( deviceChannel > 0 )
            {
                Method m = bluetoothDevice.getClass().getMethod( "createRfcommSocket", int.class );
                mmSocket = ( BluetoothSocket ) m.invoke( bluetoothDevice, deviceChannel );
            } else
            {
                mmSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord( serviceUUID );
            }
        } catch ( Exception e )
        {
            Log.e( "winrest", "Bluetooth: Failed to create socket" );
            return false;
        }

        // Discovery is cancelled before connecting because an ongoing scan slows the connection
        // down.
        mBluetoothAdapter.cancelDiscovery();

        try
        {
            Log.i( "winrest", "Bluetooth connecting to " + deviceAddress );
            mmSocket.connect();
        } catch ( IOException e )
        {
            Log.e( "winrest", "BLuetooth: Failed to connect to " + deviceAddress + ": " + e.getMessage() );
            closeSocket();
            return false;
        }


        try
        {
            this.setInputStream( mmSocket.getInputStream() );
            this.setOutputStream( mmSocket.getOutputStream() );
        } catch ( IOException e )
        {
            Log.e( "winrest", "BLuetooth: Failed to get IO streams" );
            closeSocket();
            return false;
        }
        Log.i( "winrest", "Bluetooth: connected to " + deviceAddress );
        // Set last, so the main loop sees a connection only once both streams exist.
        isSocketConnected = true;
        return true;
    }

    /**
     * Comprobación del estado de la conexión de la clase
     *
     * @return true si estamos conectados y false si no
     */

    private boolean isConnected()
    {
        return isSocketConnected;
    }

    /**
     * Cierre del socket de conexión del bluetooth
     */
    public void closeSocket()
    {
        try
        {
            // A socket that failed to connect is closed too. Clearing the flag makes run()
            // reconnect on its next pass.
            if ( mmSocket != null )
            {
                mmSocket.close();
                isSocketConnected = false;
            }
        } catch ( IOException ignore )
        {
        }
    }

    /**
     * Cierre completo del bluetooth de la clase y de los hilos o protocolos asociados
     *
     * @return true si ya estaba cerrado
     */
    public boolean close()
    {
        // Returns true only once run() has finished. Otherwise it just asks the threads to stop,
        // and does nothing if run() hasn't set isRunning yet.
        if ( isClosed )
        {
            return true;
        }
        if ( !isRunning )
        {
            return false;
        }

        isRunning = false;

        // Interrupting cuts the current sleep short, so both loops see isRunning false without
        // waiting up to a second.
        interrupt();
        if ( readThread != null )
        {
            readThread.interrupt();
        }

        return false;
    }

    /**
     * Lectura del InputStream del bluetooth de la clase
     *
     * @return InputStream del bluetooth
     */
    public InputStream getInputStream()
    {
        return mmInStream;
    }

    /**
     * Achinado del flujo de entrada del InputStream del bluetooth, si hubiera otro diferente cerrado anteriormente
     *
     * @param stream nuevo flujo de entrada
     */
    public void setInputStream( InputStream stream )
    {
        if ( mmInStream != null )
        {
            try
            {
                mmInStream.close();
            } catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
        mmInStream = stream;
    }

    /**
     * Lectura del flujo de salida del OutputStream del bluetooth de la clase
     *
     * @return OutputStream del bluetooth
     */
    public OutputStream getOutputStream()
    {
        return mmOutStream;
    }

    /**
     * Achinado del flujo de salida del OutputStream del bluetooth, si hubiera otro diferente cerrado anteriormente
     *
     * @param stream nuevo flujo de salida
     */
    public void setOutputStream( OutputStream stream )
    {
        if ( mmOutStream != null )
        {
            try
            {
                mmOutStream.close();
            } catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
        mmOutStream = stream;
    }

    /**
     * Lectura desde el flujo asocaido al puerto de la clase actual
     *
     * @param maxLen tamaño máximo de la lectura
     * @return array de bytes leídos con tamaño máximo dado
     */
    public synchronized byte[] readFromStream( int maxLen )
    {
        // maxLen is zero when the input buffer is full; then nothing is read and an empty array is
        // returned.
        byte[] bufferAux = new byte[maxLen];
        try
        {
            int length = 0;
            InputStream stream = this.getInputStream();
            if ( stream != null )
            {
                length = stream.read( bufferAux );
            }
            // End of stream (-1) and a missing stream both yield an empty array.
            if ( length < 0 )
            {
                length = 0;
            }
            byte[] buffer = new byte[length];
            System.arraycopy( bufferAux, 0, buffer, 0, length );
            return buffer;
        } catch ( IOException e )
        {
            Log.e( "winrest", "Bluetooth: Socket closed (" + deviceAddress + ")" );
            // The socket itself is closed by run() on its next pass.
            mustCloseSocket = true;
        }
        return new byte[0];
    }

    /**
     * Lectura de entrada para el buffer de entrada de la clase actual
     */
    private void readFromStream()
    {
        // Reads no more than the buffer can take, so received bytes are never dropped; anything
        // left over waits in the stream.
        byte[] buffer = readFromStream( inputBuffer.getAvailableLength() );
        inputBuffer.write( buffer );
    }

    /**
     * Escritura en el flujo asociado al bluetooth de la clase
     *
     * @param buffer array de entrada para el OutputStream
     * @return true si la escritura es correcta y false si no
     */
    private boolean writeToStream( byte[] buffer )
    {
        try
        {
            OutputStream stream = this.getOutputStream();
            if ( stream == null )
            {
                return false;
            }
            stream.write( buffer );
            return true;
        } catch ( IOException e )
        {
            Log.e( "winrest", "BLuetooth: Error writing: " + e.getMessage() );
            mustCloseSocket = true;
            return false;
        }
    }

    /**
     * Escritura de la salida en el buffer de salida de la clase actual
     */
    private void writeToStream()
    {
        int size = outputBuffer.getSize();
        if ( size <= 0 )
        {
            return;
        }
        // Peeks without discarding. Bytes leave the buffer only after a successful write, so a
        // failed write is retried once the connection is back.
        byte[] data = outputBuffer.read( size, false );
        if ( writeToStream( data ) )
        {
            outputBuffer.discard( size );
        } else
        {
            error = ERROR_WRITING;
        }
    }

    /**
     * Obtiene el error de la clase actual
     *
     * @return error actual ( valor entero )
     */
    public int getError()
    {
        // Holds ERROR_* codes: first the startBluetooth result, then the latest connect or write
        // failure. Nothing here sets it back to ERROR_OK.
        return error;
    }

    /**
     * Escribe un array de bytes en el bufer de salida de la clase actual
     *
     * @param buffer array de bytes a escribir en el buffer de salida
     * @return entero con el tamaño de los bytes escritos
     */
    public int write( byte[] buffer )
    {
        // Returns how many bytes were queued. Anything beyond the buffer's free space is dropped,
        // so callers must check the count.
        return outputBuffer.write( buffer );
    }

    /**
     * Lectura de datos desde el buffer de entrada de la clase actual
     *
     * @param maxLen tamaño máximo de datos a leer
     * @return array de bytes con el tamaño máximo especificado
     */
    public byte[] read( int maxLen )
    {
        // Doesn't block; it returns whatever has arrived so far, possibly nothing.
        return inputBuffer.read( maxLen, true );
    }

    /**
     * Inicio del protocolo de escritura y lectura de entrada de la clase actual
     */
    @Override
    public void run()
    {
        // Without an address the thread ends at once, and close() then reports it as closed.
        if ( deviceAddress == null || deviceAddress.trim().isEmpty() )
        {
            isRunning = false;
            isClosed = true;
            return;
        }

        isRunning = true;
        try
        {
            readThread = new ReadThread();
            readThread.start();
            while ( isRunning )
            {
                // Reconnect attempts are one second apart. While connected, the output buffer is
                // flushed about every 10 ms.
                if ( mmSocket == null || !isConnected() )
                {
                    if ( !connect() )
                    {
                        Log.i( "winrest", "Bluetooth connection error (" + deviceAddress + ")" );
                        error = ERROR_CONNECTING;
                    }
                    sleepMili( 1000 );
                } else
                {
                    writeToStream();
                    // Read or write failures flagged by either thread are acted on here, and the
                    // next pass reconnects.
                    if ( mustCloseSocket )
                    {
                        closeSocket();
                    }
                    sleepMili( 10 );
                }
            }
        } catch ( Exception ex )
        {
            error = ERROR_UNKNOWN;
            isRunning = false;
        }
        // Reached once close() stops the loop or it fails; isClosed is set only after the socket is
        // closed.
        closeSocket();
        Log.i( "winrest", "Bluetooth: " + deviceAddress + " closed" );
        isClosed = true;
    }

    public class ReadThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                while ( isRunning )
                {
                    readFromStream();
                    // Polling once a second limits input to at most the buffer's free space per
                    // second.
                    sleepMili( 1000 );
                }
            } catch ( Exception ex )
            {
            }
        }
    }

    /**
     * Fixed 1024-byte FIFO shared between the threads. Every method locks the buffer, so writer
     * and reader always see a consistent size.
     */
    public class Buffer
    {
        byte[] buffer     = new byte[1024];
        int    bufferSize = 0;

        public synchronized int getAvailableLength()
        {
            return buffer.length - bufferSize;
        }

        public synchronized int getSize()
        {
            return bufferSize;
        }

        public synchronized int write( byte[] buff )
        {
            // Truncates to the free space: with 1000 bytes held, a 100-byte write stores 24 and
            // returns 24.
            int size = Math.min( buff.length, buffer.length - bufferSize );
            System.arraycopy( buff, 0, buffer, bufferSize, size );
            bufferSize += size;
            return size;
        }

        public synchronized byte[] read( int maxLen, boolean doDiscard )
        {
            int size = Math.min( maxLen, bufferSize );
            byte[] data = new byte[size];
            System.arraycopy( buffer, 0, data, 0, size );
            if ( doDiscard )
            {
                discard( size );
            }
            return data;
        }

        public synchronized void discard( int maxLen )
        {
            // The remaining bytes are shifted to the front. With 10 held, discard(4) moves bytes
            // 4..9 to 0..5 and leaves 6. Discarding all of them or more just empties the buffer.
            if ( maxLen < bufferSize )
            {
                byte[] newBuffer = new byte[buffer.length];
                System.arraycopy( buffer, maxLen, newBuffer, 0, bufferSize - maxLen );
                this.buffer = newBuffer;
            }
            this.bufferSize -= maxLen;
            if ( this.bufferSize < 0 )
            {
                this.bufferSize = 0;
            }
        }
    }
}
