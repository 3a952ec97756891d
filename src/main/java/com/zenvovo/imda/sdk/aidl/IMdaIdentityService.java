/*
 * The Java the aidl tool makes for:
 *   package com.zenvovo.imda.sdk.aidl;
 *   import com.zenvovo.imda.sdk.aidl.IMdaEventCallback;
 *   interface IMdaIdentityService {
 *     long getServerApiVersion();
 *     long getMdaState();
 *     long checkCanSetUserCredentials();
 *     long setUserCredentials(in Map credentials);
 *     long getUserCredentials(in List<String> fields, out Map credentials);
 *     Map getUserIdentity();
 *     void subscribeForMdaEvents(IMdaEventCallback callback);
 *     void unsubscribeFromMdaEvents(IMdaEventCallback callback);
 *     void log(int severity, String message);
 *   }
 * Map values are SecureString (a parcelable in com.zenvovo.imda.sdk.utils.secure); method order
 * gives the transaction codes.
 */
package com.zenvovo.imda.sdk.aidl;

/**
 * Exposes an identity service across a Binder. Clients get a Proxy from Stub.asInterface and call
 * its methods; each Proxy method writes the interface token and its arguments into a pooled
 * Parcel, calls transact and blocks until the service answers, reads back any reported exception
 * and then the result, and recycles both parcels in finally. The service subclasses Stub:
 * onTransact switches on the code, checks the token, reads arguments in the same order the Proxy
 * wrote them, calls the implementation and writes writeNoException before any result. Event
 * callbacks travel as IMdaEventCallback binders, letting the service notify the client later
 * through one-way calls.
 */
public interface IMdaIdentityService extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.zenvovo.imda.sdk.aidl.IMdaIdentityService
  {
    private static final java.lang.String DESCRIPTOR = "com.zenvovo.imda.sdk.aidl.IMdaIdentityService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Lets asInterface in the service's own process return this object, so local callers skip
      // parceling.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.zenvovo.imda.sdk.aidl.IMdaIdentityService interface,
     * generating a proxy if needed.
     */
    public static com.zenvovo.imda.sdk.aidl.IMdaIdentityService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.zenvovo.imda.sdk.aidl.IMdaIdentityService))) {
        return ((com.zenvovo.imda.sdk.aidl.IMdaIdentityService)iin);
      }
      return new com.zenvovo.imda.sdk.aidl.IMdaIdentityService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Codes not handled below go to Binder.onTransact, which deals with the platform's own codes.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          // Answers with the descriptor without a token check, so a peer can learn which interface
          // it reached.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_getServerApiVersion:
        {
          data.enforceInterface(descriptor);
          long _result = this.getServerApiVersion();
          // writeNoException must come before the result: the Proxy calls readException first and
          // then readLong, so swapping them makes the client misread the reply.
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_getMdaState:
        {
          data.enforceInterface(descriptor);
          long _result = this.getMdaState();
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_checkCanSetUserCredentials:
        {
          data.enforceInterface(descriptor);
          long _result = this.checkCanSetUserCredentials();
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_setUserCredentials:
        {
          data.enforceInterface(descriptor);
          // The class loader lets readHashMap rebuild Parcelable values, such as the SecureString
          // values, using classes visible to this service.
          java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
          java.util.Map _arg0;
          _arg0 = data.readHashMap(cl);
          long _result = this.setUserCredentials(_arg0);
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_getUserCredentials:
        {
          data.enforceInterface(descriptor);
          java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
          java.util.List<java.lang.String> _arg0;
          _arg0 = data.createStringArrayList();
          java.util.Map _arg1;
          // Out parameter: the map starts empty, the implementation fills it, and it is sent back
          // after the long result, the same order in which the Proxy reads them.
          _arg1 = new java.util.HashMap();
          long _result = this.getUserCredentials(_arg0, _arg1);
          reply.writeNoException();
          reply.writeLong(_result);
          reply.writeMap(_arg1);
          return true;
        }
        case TRANSACTION_getUserIdentity:
        {
          data.enforceInterface(descriptor);
          java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
          java.util.Map _result = this.getUserIdentity();
          reply.writeNoException();
          reply.writeMap(_result);
          return true;
        }
        case TRANSACTION_subscribeForMdaEvents:
        {
          data.enforceInterface(descriptor);
          com.zenvovo.imda.sdk.aidl.IMdaEventCallback _arg0;
          // readStrongBinder yields the client's callback binder and asInterface wraps it in a
          // Proxy, so onEvent calls made on it go back to the client's process; a null binder
          // gives a null callback.
          _arg0 = com.zenvovo.imda.sdk.aidl.IMdaEventCallback.Stub.asInterface(data.readStrongBinder());
          this.subscribeForMdaEvents(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unsubscribeFromMdaEvents:
        {
          data.enforceInterface(descriptor);
          com.zenvovo.imda.sdk.aidl.IMdaEventCallback _arg0;
          _arg0 = com.zenvovo.imda.sdk.aidl.IMdaEventCallback.Stub.asInterface(data.readStrongBinder());
          this.unsubscribeFromMdaEvents(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_log:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // Arguments are read in the order the Proxy wrote them: the int severity, then the
          // message string.
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.log(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.zenvovo.imda.sdk.aidl.IMdaIdentityService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public long getServerApiVersion() throws android.os.RemoteException
      {
        // Each call takes a data and a reply parcel from the pool; the finally block recycles both
        // even when transact or readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 makes the call synchronous: the calling thread blocks until the service has
          // run the method and replied.
          mRemote.transact(Stub.TRANSACTION_getServerApiVersion, _data, _reply, 0);
          // Rethrows an exception the service reported; the result is read only when none was.
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long getMdaState() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getMdaState, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long checkCanSetUserCredentials() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_checkCanSetUserCredentials, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long setUserCredentials(java.util.Map credentials) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The map's entries are flattened into the parcel, so its values must be types Parcel
          // can write, such as Parcelables; the service receives its own rebuilt map.
          _data.writeMap(credentials);
          mRemote.transact(Stub.TRANSACTION_setUserCredentials, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long getUserCredentials(java.util.List<java.lang.String> fields, java.util.Map credentials) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the requested field names travel out; the caller's credentials map is not sent.
          _data.writeStringList(fields);
          mRemote.transact(Stub.TRANSACTION_getUserCredentials, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readLong();
          // Entries from the reply are put into the caller's own map after the long result, so
          // results arrive through the argument, not the return value.
          _reply.readMap(credentials, cl);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.util.Map getUserIdentity() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.util.Map _result;
        java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getUserIdentity, _data, _reply, 0);
          _reply.readException();
          // The service's map comes back as a new HashMap built with this class's loader; a null
          // map written by the service reads back as null.
          _result = _reply.readHashMap(cl);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void subscribeForMdaEvents(com.zenvovo.imda.sdk.aidl.IMdaEventCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder, which the Stub turns back into a null
          // argument.
          _data.writeStrongBinder(((((callback!=null))?(callback.asBinder()):(null))));
          mRemote.transact(Stub.TRANSACTION_subscribeForMdaEvents, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unsubscribeFromMdaEvents(com.zenvovo.imda.sdk.aidl.IMdaEventCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Binder keeps object identity across processes, so the same client callback arrives as
          // the same IBinder in subscribe and unsubscribe; a service can match the two by
          // asBinder().
          _data.writeStrongBinder(((((callback!=null))?(callback.asBinder()):(null))));
          mRemote.transact(Stub.TRANSACTION_unsubscribeFromMdaEvents, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void log(int severity, java.lang.String message) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(severity);
          _data.writeString(message);
          // Although log returns nothing, the call is synchronous and waits for the service's
          // reply.
          mRemote.transact(Stub.TRANSACTION_log, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * Codes follow the declared method order starting at FIRST_CALL_TRANSACTION, from +0 for
     * getServerApiVersion to +8 for log; inserting or reordering a method shifts every later code,
     * so both sides must be built from the same definition.
     */
    static final int TRANSACTION_getServerApiVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getMdaState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_checkCanSetUserCredentials = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_setUserCredentials = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_getUserCredentials = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_getUserIdentity = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_subscribeForMdaEvents = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_unsubscribeFromMdaEvents = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_log = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
  }
  public long getServerApiVersion() throws android.os.RemoteException;
  public long getMdaState() throws android.os.RemoteException;
  public long checkCanSetUserCredentials() throws android.os.RemoteException;
  public long setUserCredentials(java.util.Map credentials) throws android.os.RemoteException;
  /**
   * credentials is an out parameter: the Proxy fills it from the reply and never sends its
   * contents to the service.
   */
  public long getUserCredentials(java.util.List<java.lang.String> fields, java.util.Map credentials) throws android.os.RemoteException;
  public java.util.Map getUserIdentity() throws android.os.RemoteException;
  public void subscribeForMdaEvents(com.zenvovo.imda.sdk.aidl.IMdaEventCallback callback) throws android.os.RemoteException;
  public void unsubscribeFromMdaEvents(com.zenvovo.imda.sdk.aidl.IMdaEventCallback callback) throws android.os.RemoteException;
  public void log(int severity, java.lang.String message) throws android.os.RemoteException;
}
