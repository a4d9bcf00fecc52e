/*
 * Defines the binder contract a client uses to drive a device service for printing, LED control
 * and NFC reading, together with both ends of the IPC. On the calling side, Stub.asInterface
 * returns either the same-process object or a Proxy. The Proxy writes each call's arguments into a
 * Parcel under a fixed transaction code. On the service side, Stub.onTransact reads them back in
 * the same order, calls the implementation and writes the result into the reply. When the remote
 * end does not handle a code, the Proxy falls back to a process-wide default implementation
 * registered through setDefaultImpl, and Default is a do-nothing implementation returning zero or
 * false.
 */
package com.cysavio.nexgoservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Contrato AIDL del servicio NexGo.
 *
 * Permite a un cliente conectarse al servicio y ordenar impresión,
 * control de LEDs o lectura NFC.
 */
public interface INexGoService extends IInterface {
    /**
     * Takes no arguments and returns nothing, so over the binder it is a bare transaction whose
     * reply carries only the exception header.
     */
    void initService() throws RemoteException;

    /**
     * The boolean result travels in the reply as an int, 1 for true and 0 for false, and the Proxy
     * turns any non-zero value back into true.
     */
    boolean initPrinter() throws RemoteException;

    /**
     * The int is passed through the binder as-is; nothing here interprets its value.
     */
    int getPrinterStatus() throws RemoteException;

    /**
     * The level is sent as a single int and is not range-checked on either side of the binder.
     */
    void setPrinterGrayLevel(int level) throws RemoteException;

    /**
     * Sent as a string followed by three ints, with each boolean encoded as 1 or 0; onTransact
     * reads them in exactly this order, so adding or reordering parameters must change the Proxy
     * and onTransact together.
     */
    void appendString(String text, int fontSize, boolean bold, boolean alignCenter) throws RemoteException;

    /**
     * A null array is carried as length -1 and reaches the service as null.
     */
    void appendBitmap(byte[] data) throws RemoteException;

    /**
     * The text is sent with writeString and read back with readString, so a null string arrives as
     * null.
     */
    void appendBarcode(String text) throws RemoteException;

    /**
     * Same wire layout as appendBarcode, a single string, under its own transaction code.
     */
    void appendQRCode(String text) throws RemoteException;

    /**
     * The line count is forwarded as one int without any range check.
     */
    void feedPaper(int lines) throws RemoteException;

    void cutPaper() throws RemoteException;

    /**
     * The call blocks until the service's print returns, and the outcome is fetched with a
     * separate getPrintResult transaction afterwards.
     */
    void print() throws RemoteException;

    int getPrintResult() throws RemoteException;

    /**
     * Enciende o apaga un LED del dispositivo.
     */
    void setLedState(int led, boolean on) throws RemoteException;

    /**
     * The single int argument and the int result are passed through unchanged.
     */
    int requestNfcReading(int mode) throws RemoteException;

    /**
     * Only the array's length goes to the service; the service fills a fresh array of that length,
     * and the Proxy copies its contents back into the caller's array, so the argument is used for
     * output.
     */
    int checkNfcData(byte[] data) throws RemoteException;

    void cancelNfcReading() throws RemoteException;

    /**
     * Base class for the service side: an implementation extends it, and onTransact turns each
     * incoming transaction into a call on the abstract methods.
     */
    abstract class Stub extends Binder implements INexGoService {
        /**
         * Written at the start of every request by the Proxy and checked by enforceInterface in
         * onTransact; client and service builds must use the identical string or every call is
         * rejected.
         */
        private static final String DESCRIPTOR = "com.cysavio.nexgoservice.INexGoService";
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION in declaration order, for
         * example print is FIRST_CALL_TRANSACTION + 10; both ends must share this numbering, so a
         * new call belongs after the last one.
         */
        static final int TRANSACTION_initService = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_initPrinter = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPrinterStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setPrinterGrayLevel = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_appendString = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_appendBitmap = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_appendBarcode = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_appendQRCode = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_feedPaper = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_cutPaper = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_print = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getPrintResult = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setLedState = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_requestNfcReading = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_checkNfcData = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_cancelNfcReading = IBinder.FIRST_CALL_TRANSACTION + 15;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it when
            // client and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object itself when it lives in this process,
         * or otherwise a Proxy that marshals every call.
         */
        public static INexGoService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                // The instanceof test guards the cast; a binder from another process yields no
                // local interface and is wrapped in a new Proxy on each call.
                return (iInterface != null && iInterface instanceof INexGoService) ? (INexGoService) iInterface : new Proxy(iBinder);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean flag = false;
            switch (code) {
                default:
                    // Unknown codes go to Binder.onTransact, which reports them as unhandled; the
                    // Proxy reads a false transact result as the signal to use the default
                    // implementation.
                    return super.onTransact(code, data, reply, flags);
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query, which arrives without an interface
                    // token, so enforceInterface is not called here.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_initService:
                    // enforceInterface throws when the request's leading token is not DESCRIPTOR,
                    // so no method runs for a mismatched client.
                    data.enforceInterface(DESCRIPTOR);
                    initService();
                    // writeNoException must precede any result because the Proxy's readException
                    // consumes this header before reading return values.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_initPrinter:
                    data.enforceInterface(DESCRIPTOR);
                    flag = initPrinter();
                    reply.writeNoException();
                    // Booleans are returned as 1 or 0 because the reply is read back with readInt.
                    reply.writeInt(flag ? 1 : 0);
                    return true;
                case TRANSACTION_getPrinterStatus:
                    data.enforceInterface(DESCRIPTOR);
                    int status = getPrinterStatus();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                case TRANSACTION_setPrinterGrayLevel:
                    data.enforceInterface(DESCRIPTOR);
                    setPrinterGrayLevel(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_appendString: {
                    data.enforceInterface(DESCRIPTOR);
                    String text = data.readString();
                    int fontSize = data.readInt();
                    // Any non-zero int counts as true, mirroring the 1 or 0 the Proxy writes.
                    boolean bold = data.readInt() != 0;
                    boolean center = data.readInt() != 0;
                    appendString(text, fontSize, bold, center);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_appendBitmap: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray builds a new array from the parcel, or null for length -1,
                    // so through the Proxy the service never shares the caller's array.
                    byte[] bitmapBytes = data.createByteArray();
                    appendBitmap(bitmapBytes);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_appendBarcode:
                    data.enforceInterface(DESCRIPTOR);
                    appendBarcode(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_appendQRCode:
                    data.enforceInterface(DESCRIPTOR);
                    appendQRCode(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedPaper:
                    data.enforceInterface(DESCRIPTOR);
                    feedPaper(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cutPaper:
                    data.enforceInterface(DESCRIPTOR);
                    cutPaper();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_print:
                    data.enforceInterface(DESCRIPTOR);
                    print();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPrintResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getPrintResult();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setLedState:
                    data.enforceInterface(DESCRIPTOR);
                    // The two readInt calls run left to right as Java guarantees, so the LED index
                    // is read before the on flag, matching Proxy.setLedState.
                    setLedState(data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_requestNfcReading: {
                    data.enforceInterface(DESCRIPTOR);
                    int nfcResult = requestNfcReading(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(nfcResult);
                    return true;
                }
                case TRANSACTION_checkNfcData: {
                    data.enforceInterface(DESCRIPTOR);
                    // Only the length was sent: -1, which the Proxy writes for a null array, gives
                    // a null buffer, and otherwise a zero-filled array of that size is handed to
                    // the implementation, e.g. length 16 gives a 16-byte buffer.
                    int length = data.readInt();
                    byte[] buffer = length < 0 ? null : new byte[length];
                    int nfcResult = checkNfcData(buffer);
                    reply.writeNoException();
                    reply.writeInt(nfcResult);
                    // The buffer follows the int result, the order in which Proxy.checkNfcData
                    // reads them.
                    reply.writeByteArray(buffer);
                    return true;
                }
                case TRANSACTION_cancelNfcReading:
                    data.enforceInterface(DESCRIPTOR);
                    cancelNfcReading();
                    reply.writeNoException();
                    return true;
            }
        }

        private static class Proxy implements INexGoService {
            /**
             * Process-wide fallback shared by every Proxy, set once through Stub.setDefaultImpl
             * and read through Stub.getDefaultImpl.
             */
            public static INexGoService sDefaultImpl;
            /**
             * The remote binder every transaction is sent to; asBinder returns it, so the Proxy
             * compares equal to the service by binder identity.
             */
            private IBinder mRemote;

            Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void initService() throws RemoteException {
                // Parcels come from a shared pool and must be recycled exactly once, which the
                // finally block does.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call; when transact returns true the
                    // reply is read, and when it returns false with a default implementation
                    // registered the call is repeated on that object instead.
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_initService, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        // readException rethrows an exception the service side reported, before
                        // any return value is read.
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().initService();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean initPrinter() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_initPrinter, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // Reads the 1 or 0 that onTransact wrote after the exception header.
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().initPrinter();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getPrinterStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_getPrinterStatus, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().getPrinterStatus();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setPrinterGrayLevel(int level) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The token must be written before the arguments because onTransact checks it
                    // before reading them.
                    data.writeInt(level);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_setPrinterGrayLevel, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().setPrinterGrayLevel(level);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void appendString(String text, int fontSize, boolean bold, boolean center) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The write order here must match the read order in onTransact, since parcels
                    // carry no field names.
                    data.writeString(text);
                    data.writeInt(fontSize);
                    data.writeInt(bold ? 1 : 0);
                    data.writeInt(center ? 1 : 0);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_appendString, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().appendString(text, fontSize, bold, center);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void appendBitmap(byte[] image) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a length followed by the bytes; a null array is sent as length
                    // -1.
                    data.writeByteArray(image);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_appendBitmap, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().appendBitmap(image);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void appendBarcode(String content) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(content);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_appendBarcode, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().appendBarcode(content);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void appendQRCode(String content) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(content);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_appendQRCode, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().appendQRCode(content);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void feedPaper(int lines) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(lines);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_feedPaper, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().feedPaper(lines);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void cutPaper() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_cutPaper, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().cutPaper();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void print() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_print, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().print();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getPrintResult() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_getPrintResult, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().getPrintResult();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setLedState(int led, boolean on) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(led);
                    data.writeInt(on ? 1 : 0);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_setLedState, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().setLedState(led, on);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The argument name differs from the interface declaration, but only its int value is
             * sent.
             */
            public int requestNfcReading(int timeoutMs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(timeoutMs);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_requestNfcReading, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().requestNfcReading(timeoutMs);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends only the array's length, then reads the service's int result and copies the
             * returned bytes into the caller's array in place.
             */
            public int checkNfcData(byte[] data) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // -1 marks a null array, which onTransact turns back into a null buffer.
                    if (data == null) {
                        request.writeInt(-1);
                    } else {
                        request.writeInt(data.length);
                    }
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_checkNfcData, request, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        int resultLength = reply.readInt();
                        // readByteArray fills the existing array, so the caller sees the service's
                        // bytes in the array it passed; onTransact sends back a buffer of the same
                        // length.
                        reply.readByteArray(data);
                        return resultLength;
                    }
                    // The fallback receives the caller's array directly, so it writes into it
                    // without any copy.
                    return Stub.getDefaultImpl().checkNfcData(data);
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            public void cancelNfcReading() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean useDefaultImpl = this.mRemote.transact(TRANSACTION_cancelNfcReading, data, reply, 0);
                    if (useDefaultImpl || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().cancelNfcReading();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Accepts only the first non-null implementation; later calls and null arguments leave the
         * current one in place and return false.
         */
        public static boolean setDefaultImpl(INexGoService impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Every Proxy method consults this after a transact that returns false.
         */
        public static INexGoService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Implementación vacía: no hace nada y devuelve valores por defecto.
     */
    class Default implements INexGoService {
        @Override
        public void appendBarcode(String text) throws RemoteException {}

        @Override
        public void appendBitmap(byte[] data) throws RemoteException {}

        @Override
        public void appendQRCode(String text) throws RemoteException {}

        @Override
        public void appendString(String text, int fontSize, boolean bold, boolean alignCenter) throws RemoteException {}

        /**
         * Returning null means this object carries no binder, so it is only usable in-process, for
         * example as the fallback given to Stub.setDefaultImpl.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void cancelNfcReading() throws RemoteException {}

        @Override
        public int checkNfcData(byte[] data) throws RemoteException {
            // If this class is registered as the default, a Proxy whose remote does not handle a
            // call returns these zero and false results.
            return 0;
        }

        @Override
        public void cutPaper() throws RemoteException {}

        @Override
        public void feedPaper(int lines) throws RemoteException {}

        @Override
        public int getPrintResult() throws RemoteException {
            return 0;
        }

        @Override
        public int getPrinterStatus() throws RemoteException {
            return 0;
        }

        @Override
        public boolean initPrinter() throws RemoteException {
            return false;
        }

        @Override
        public void initService() throws RemoteException {}

        @Override
        public void print() throws RemoteException {}

        @Override
        public int requestNfcReading(int mode) throws RemoteException {
            return 0;
        }

        @Override
        public void setLedState(int led, boolean on) throws RemoteException {}

        @Override
        public void setPrinterGrayLevel(int level) throws RemoteException {}
    }
}
