/*
 * The Java the aidl tool makes for:
 *   package com.zenvovo.imda.sdk.aidl;
 *   oneway interface IMdaEventCallback { void onEvent(int eventId); }
 */
package com.zenvovo.imda.sdk.aidl;

/**
 * Carries one-way event notices across a Binder. A holder of a remote binder wraps it with
 * Stub.asInterface and calls onEvent; the Proxy packs the interface token and the event id and
 * sends them with FLAG_ONEWAY, so the call returns without waiting for the receiver or reading any
 * reply. On the receiving side a Stub subclass implements onEvent, and onTransact checks the
 * token, reads the int and calls it. Both sides must share the same descriptor string and
 * transaction code.
 */
public interface IMdaEventCallback extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.zenvovo.imda.sdk.aidl.IMdaEventCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.zenvovo.imda.sdk.aidl.IMdaEventCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering this object under DESCRIPTOR makes queryLocalInterface return it, so
      // asInterface in the same process hands back the stub itself instead of a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.zenvovo.imda.sdk.aidl.IMdaEventCallback interface,
     * generating a proxy if needed.
     */
    public static com.zenvovo.imda.sdk.aidl.IMdaEventCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.zenvovo.imda.sdk.aidl.IMdaEventCallback))) {
        return ((com.zenvovo.imda.sdk.aidl.IMdaEventCallback)iin);
      }
      return new com.zenvovo.imda.sdk.aidl.IMdaEventCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onEvent:
        {
          // enforceInterface throws when the caller's token differs from DESCRIPTOR. Nothing is
          // written to reply, which a one-way sender leaves null.
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.onEvent(_arg0);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.zenvovo.imda.sdk.aidl.IMdaEventCallback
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
      @Override public void onEvent(int eventId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(eventId);
          // With a null reply and FLAG_ONEWAY, transact returns once the data is queued, so an
          // exception thrown by the receiver never reaches this caller.
          mRemote.transact(Stub.TRANSACTION_onEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
    }
    /**
     * The single method takes the first call code; renumbering it breaks a peer built with the old
     * value.
     */
    static final int TRANSACTION_onEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public void onEvent(int eventId) throws android.os.RemoteException;
}
