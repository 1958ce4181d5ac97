/*
 * Java front end to the native MTCMSJ library for talking to devices. Construction runs dllinit,
 * which loads the native files chosen by DllInfo once per process and records success in the
 * static bDLLLoaded flag. It then registers the instance with MTCMSJ_setEventHandler and reports
 * status 1 through onLibLoaded. Each public command forwards to its native counterpart only when
 * that flag is set; otherwise it does nothing or returns a default. The handler methods ending in
 * J turn raw status and hex string data into device records, byte arrays and messages. They pass
 * these to whichever public callback fields are set, logging any exception a callback throws.
 */
package com.syvivia.cmslib;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class MTCMS {

    /**
     * Both flags are static, so debug output and library-loaded state are shared by all instances.
     */
    static boolean dbgEnabled = false;
    static boolean bDLLLoaded = false;

    public static final int CONNECTION_TYPE_USB = 0;
    public static final int CONNECTION_TYPE_IP = 1;
    public static final int CONNECTION_TYPE_SERIAL = 2;
    public static final int CONNECTION_TYPE_BLE = 3;

    public onDeviceListInterface onDeviceList;

    public IntConsumer onLibLoaded;
    public IntConsumer onDeviceConnectionStateChanged;
    public Consumer<String> onDeviceDataString;
    public Consumer<byte []> onDeviceDataBytes;
    public Consumer<MTCMSMessage> onDeviceResponseMessage;
    public Consumer<MTCMSMessage> onDeviceNotificationMessage;

    protected native static void MTCMSJ_openDevice();
    protected native static void MTCMSJ_closeDevice();
    protected native static boolean MTCMSJ_isDeviceConnected();
    protected native static void MTCMSJ_requestDeviceList(long type);
    protected native static void MTCMSJ_setAddress(String address);
    protected native static void MTCMSJ_setDeviceID(String deviceId);
    protected native static void MTCMSJ_setConnectionType(long connectiontype);
    protected native static long MTCMSJ_sendDataString(String s);
    protected native static void MTCMSJ_setEventHandler(Object o);

    /**
     * Prints only when dbgEnabled is set; the appended newline plus println leaves a blank line
     * after each message.
     */
    static void debugMsg(Object o) {
        if (dbgEnabled) {
            System.out.println(o + "\n");
        }
    }

    /**
     * A name without a backslash goes to System.loadLibrary, which searches java.library.path and
     * applies the platform's library name mapping. Anything with a backslash is taken as a full
     * path for System.load. UnsatisfiedLinkError is an Error, not an Exception, so it is caught
     * explicitly to turn a missing or incompatible library into false.
     */
    public static boolean loadLibrary(String lib) {
        try {
            if (lib.indexOf("\\") == -1) {
                System.loadLibrary(lib);
            } else {
                System.load(lib);
            }
            return true;
        } catch (Exception | UnsatisfiedLinkError e) {
            debugMsg(e);
            return false;
        }
    }


    /**
     * Parses nDevices records separated by semicolons, each holding comma-separated Id, Name,
     * Address and ProductId. For example, A,Dev,addr,01;B,Dev2,addr2,02 with nDevices 2 yields two
     * entries. If the string is null or has fewer records or fields than expected, the exception
     * is swallowed and no callback fires.
     */
    private void onDeviceListJ( int status, int nDevices, String deviceListString )
    {
        debugMsg(deviceListString);
        MTDeviceInformation[] devices = new MTDeviceInformation[ nDevices ];
        try
        {
            String[] deviceListArray = deviceListString.split( ";" );
            for(int i =0; i < nDevices; i++)
            {
                MTDeviceInformation deviceInfo = new MTDeviceInformation();
                String[] deviceInformationArray =  deviceListArray[i].split( "," );
                deviceInfo.Id = deviceInformationArray[ 0 ];
                deviceInfo.Name = deviceInformationArray[ 1 ];
                deviceInfo.Address = deviceInformationArray[ 2 ];
                deviceInfo.ProductId = deviceInformationArray[ 3 ];
                devices[ i ] = deviceInfo;
            }
            onDeviceListJ( status, devices );
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Logs each name, then forwards the parsed array to onDeviceList if set; an exception from the
     * listener is logged, not rethrown.
     */
    protected void onDeviceListJ( int status, MTDeviceInformation[] devices ) {
        for ( MTDeviceInformation deviceInfo : devices )
        {
            debugMsg("onDeviceList - " + deviceInfo.Name);
        }
        try {
            if (onDeviceList != null)
                onDeviceList.onDeviceList(status, devices);
        }
        catch ( Exception e ) {
            debugMsg("Exception in onDeviceList : " + e );
        }
    }

    protected void onDeviceConnectionStateChangedJ( int _connectionState ){
        debugMsg( "onDeviceConnectionStateChanged - " + _connectionState );
        try {
            if ( onDeviceConnectionStateChanged != null ) {
                onDeviceConnectionStateChanged.accept( _connectionState );
            }
        }
        catch( Exception e ) {
            debugMsg("Exception in onDeviceConnectionStateChanged : " + e );
        }
    }

    /**
     * The string is hex text for one payload and is delivered three ways: as text, as decoded
     * bytes, and as an MTCMSMessage routed by type. Each delivery has its own try block, so a
     * failing listener does not stop the later ones.
     */
    protected void onDeviceDataStringJ( String _data ){
        debugMsg( "onDeviceDataString - " + _data );
        try {
            if ( onDeviceDataString != null ) {
                onDeviceDataString.accept( _data );
            }
        }
        catch( Exception e ) {
            debugMsg("Exception in onDeviceDataString : " + e );
        }
        byte[] data = util.getByteArrayFromHexString(_data);
        try {
            if ( onDeviceDataBytes != null ) {
                onDeviceDataBytes.accept( data );
            }
        }
        catch( Exception e ) {
            debugMsg("Exception in onDeviceDataBytes : " + e );
        }

        try {
            // Messages of any type other than 2 or 3 are parsed but reach neither listener.
            MTCMSMessage message = new MTCMSMessage( _data );
            //  2: response message, 3: notification message
            if (message.getMessageType() == 2) {
                if (onDeviceResponseMessage != null) {
                    onDeviceResponseMessage.accept( message );
                }
            }
            else if (message.getMessageType() == 3) {
                if (onDeviceNotificationMessage != null) {
                    onDeviceNotificationMessage.accept( message );
                }
            }
        }
        catch( Exception e ) {
            debugMsg("Exception in onDeviceResponseMessage or onDeviceNotificationMessage : " + e );
        }
    }

    private void onLibLoadedInternal( int _status ) {
        debugMsg( "onLibLoadedInternal - " + _status );
        if ( onLibLoaded != null ) {
            onLibLoaded.accept( _status );
        }
    }

    /**
     * Only the first successful call loads libraries, since bDLLLoaded is static. Later instances
     * skip loading but still register themselves and report status 1.
     */
    void dllinit() {
        if (!bDLLLoaded) {
            boolean bLoaded = false;
            DllInfo dllPath = new DllInfo();
            //  DLLisOK() checks if dlls exist in system folder 
            //  dlls that fail it are not loaded; only with no system folder (not Windows) are they
            //  loaded by name from java.library.path
            if (!DllInfo.DLLisOK()) {
                debugMsg("File check failed! Try to load dlls by name if there is no system folder.");
                // Off Windows, setPath with the empty folder gives the bare names MTCMS.DLL and
                // MTCMSJ.DLL, which loadLibrary then resolves. On Windows the empty list leaves
                // bLoaded false.
                if (DllInfo.systemFolder.isEmpty()) {
                    dllPath.setPath(DllInfo.systemFolder);
                } else {
                    dllPath.setFiles(new String[0]);
                }
            }

            // Files load in array order, MTCMS.DLL first, and loading stops at the first failure.
            // An empty list leaves bLoaded false.
            String[] DllFiles = dllPath.getFiles();
            for (String DLL : DllFiles) {
                bLoaded = loadLibrary(DLL);
                if (!bLoaded) {
                    break;
                }
            }
            bDLLLoaded = bLoaded;
        }
        // Calling a native method before its library is loaded would throw UnsatisfiedLinkError,
        // so registration waits for a successful load.
        if ( bDLLLoaded ) {
            MTCMSJ_setEventHandler( this );
            onLibLoadedInternal( 1 );
        }
    }

    public void requestDeviceList(int type) {
        if ( bDLLLoaded ) {
            MTCMSJ_requestDeviceList( type );
        }
    }

    public void openDevice() {
        if ( bDLLLoaded ) {
            MTCMSJ_openDevice();
        }
    }

    public void closeDevice() {
        if ( bDLLLoaded ) {
            MTCMSJ_closeDevice();
        }
    }

    public boolean isDeviceConnected() {
        if ( bDLLLoaded ) {
            return MTCMSJ_isDeviceConnected();
        }
        return false;
    }

    public void setAddress( String address ) {
        if ( bDLLLoaded ) {
            MTCMSJ_setAddress( address );
        }
    }

    public void setDeviceID( String deviceId ) {
        if ( bDLLLoaded ) {
            MTCMSJ_setDeviceID( deviceId );
        }
    }

    public void setConnectionType( int connectionType ) {
        if ( bDLLLoaded ) {
            MTCMSJ_setConnectionType( connectionType );
        }
    }

    /**
     * Returns the native result, or -1 when the library is not loaded.
     */
    public long sendDataString( String s ) {
        if ( bDLLLoaded ) {
            return MTCMSJ_sendDataString(s);
        }
        return -1;
    }

    /**
     * Bytes go out as hex text, the same form in which incoming data arrives and is decoded.
     */
    public long sendDataBytes( byte [] bytes ){
        return sendDataString( util.getHexString( bytes ) );
    }

    public long sendMTCMSMessage( MTCMSMessage message ) {
        return sendDataBytes( message.getMessageBytes() );
    }

    /**
     * Any Exception from dllinit is discarded, so a failed load still leaves an object whose
     * commands are no-ops.
     */
    public MTCMS(){
        try {
            dllinit();
        }
        catch( Exception e ) {

        }
    }

    public MTCMS( String connectionString ){
    }

    /**
     * Loads the library, then opens and closes a device as a quick manual check.
     */
    public static void main(String args[]) {
        MTCMS m = new MTCMS();
        m.openDevice();
        m.closeDevice();
    }

}
