/*
 * Carries download-service calls across processes over Binder. On the service side,
 * Stub.onTransact checks the interface token, reads each argument from the Parcel in a fixed
 * order, calls the matching abstract method and replies with a no-exception header followed by an
 * int, plus a list for the list calls. On the client side, Proxy writes the token and arguments in
 * that same order and reads the reply back. Booleans travel as ints, 1 for true and 0 for false,
 * and IMGDownloadManager callbacks travel as strong binders. Code 4 is answered only inside Stub,
 * which casts itself to MGDownloadService.ServiceBinder and reads the service's state under its
 * lock, while Default answers every call locally with false, 0 or a null binder.
 */
package com.talbeza.android.sh_hanadan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadService;

import java.util.ArrayList;
import java.util.List;

/**
 * Binder interface to the download service. Transaction codes are 1 listDownloadingContents, 2
 * enqueueDownload, 3 downloadWithData, 5 updateDownloadState, 6 hasDownloadedContent, 7
 * isContentDownloading and 8 isContentWaiting. Stub and Proxy must use the same code for each
 * method.
 */
public interface IMGDownloadService
  extends IInterface
{
  public abstract boolean isContentWaiting(String productId)
    throws RemoteException;
  
  /**
   * data travels with length and expectedSize as separate ints, and nothing in this interface
   * checks either of them against data.length.
   */
  public abstract int downloadWithData(String accessKey, byte[] data, int length, String productId, String rootDirectoryName, boolean enableRetry, IMGDownloadManager dlManager, boolean preemptive, int priority, int expectedSize)
    throws RemoteException;
  
  public abstract int enqueueDownload(String accessKey, String serialKey, long unixTime, String productId, String rootDirectoryName, boolean enableRetry, IMGDownloadManager dlManager, boolean preemptive, int priority)
    throws RemoteException;
  
  public abstract boolean hasDownloadedContent(String productId, String position)
    throws RemoteException;
  
  public abstract boolean isContentDownloading(String productId)
    throws RemoteException;
  
  /**
   * contentsIds is an out parameter: the Proxy fills it from the string list in the reply, and the
   * return value is the int written just before that list.
   */
  public abstract int listDownloadingContents(IMGDownloadManager dlManager, List<String> contentsIds)
    throws RemoteException;
  
  /**
   * userAction is sent as int 1 or 0, and the Stub decodes any non-zero int as true.
   */
  public abstract int updateDownloadState(String productId, boolean userAction)
    throws RemoteException;
  
  /**
   * Service-side base: a subclass supplies the seven interface methods, and onTransact turns each
   * incoming code into one of those calls.
   */
  public static abstract class Stub
    extends Binder
    implements IMGDownloadService
  {
    /**
     * Same value as the flags argument 0 that every Proxy call passes to transact.
     */
    public static final int defaultFlags = 0;
    
    public Stub()
    {
      // Registering this object under the descriptor lets queryLocalInterface hand this object
      // straight back to callers in the same process instead of wrapping it in a Proxy.
      attachInterface(this, "com.talbeza.android.sh_hanadan.IMGDownloadService");
    }
    
    @Override
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Returns true for every code it handles and for the descriptor query; any other code falls
     * through to Binder.onTransact, which decides the result.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // 1598968902 is the interface descriptor query
      if (code != 1598968902)
      {
        // Both flags start true; case 5 clears userAction only when the sent int is 0, so a sent 2
        // or -1 still decodes as true.
        boolean userAction = true;
        boolean downloading = true;
        String productId;
        Object value;
        int result;
        switch (code)
        {
        default: 
          return super.onTransact(code, data, reply, flags);
        case 8: 
          // enforceInterface throws SecurityException when the token at the head of the parcel
          // does not match this descriptor, so no argument is read from a mismatched parcel.
          data.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          productId = data.readString();
          boolean waiting = isContentWaiting(productId);
          // The no-exception header must come before the result because the Proxy calls
          // readException before readInt.
          reply.writeNoException();
          // userAction is still true here, so result starts at 1 and drops to 0 only on false. A
          // true result is sent as 1 and false as 0.
          result = userAction ? 1 : 0;
          if (!waiting) {
            result = 0;
          }
          reply.writeInt(result);
          return true;
        case 7: 
          data.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          productId = data.readString();
          value = Boolean.valueOf(isContentDownloading(productId));
          reply.writeNoException();
          // Same encoding as isContentWaiting: true is sent as 1, false as 0.
          result = downloading ? 1 : 0;
          if (!((Boolean)value).booleanValue()) {
            result = 0;
          }
          reply.writeInt(result);
          return true;
        case 6: 
          data.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          // productId is read before position, the same order in which Proxy.hasDownloadedContent
          // writes them.
          String downloadedProductId = data.readString();
          String position = data.readString();
          result = hasDownloadedContent(downloadedProductId, position) ? 1 : 0;
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        case 5: 
          data.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          productId = data.readString();
          if (data.readInt() == 0) {
            userAction = false;
          }
          result = updateDownloadState(productId, userAction);
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        // No Proxy method sends code 4. Its reply is a count followed by a list of
        // DownloadingContentsList entries taken from the service's state rather than from an
        // interface method.
        case 4: 
        {
          data.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          IMGDownloadManager dlManager = IMGDownloadManager.Stub.asInterface(data.readStrongBinder());
          ArrayList<MGDownloadManager.DownloadingContentsList> downloadingContents = new ArrayList<>();
          int count = 0;
          // This cast requires this Stub to be an MGDownloadService.ServiceBinder; any other subclass
          // throws ClassCastException here.
          MGDownloadService.ServiceBinder serviceBinder = (MGDownloadService.ServiceBinder) this;
          // The downloader check, the manager assignment and the collection all happen while
          // holding the service's lock.
          synchronized (serviceBinder.service.lock)
          {
            MGDownloadService.JarDownloader jarDownloader = serviceBinder.service.jarDownloader;
            // If there is no downloader, or its queue is empty, nothing is collected and
            // downloadManager is not touched. The reply is then count 0 and an empty list.
            if ((jarDownloader != null) && (!jarDownloader.isQueueEmpty()))
            {
              MGDownloadService service = serviceBinder.service;
              // The caller's manager replaces the service's downloadManager only on this path, so
              // an absent downloader or an empty queue leaves the previous manager in place.
              service.downloadManager = dlManager;
              // The service's own entries are added before the downloader's, so when an id appears
              // in both, the deduplication below keeps the service's entry.
              service.collectDownloadingContents(downloadingContents);
              serviceBinder.service.jarDownloader.collectDownloadingContents(downloadingContents);
              // Drop later entries that repeat an earlier entry's contents id
              int pos = 0;
              while (pos < downloadingContents.size() - 1)
              {
                MGDownloadManager.DownloadingContentsList contents = downloadingContents.get(pos);
                pos++;
                // Entries from pos onward are compared with the entry just taken, and after a
                // removal next-- keeps the index on the element that slid into that slot. For ids
                // [A, B, A, A] the first pass removes both later A's, leaving [A, B]; with pos now
                // 1, the outer test 1 < 1 fails. A null contentsId on a compared entry throws
                // NullPointerException.
                for (int next = pos; next < downloadingContents.size(); next++)
                {
                  if (contents.contentsId.equals(downloadingContents.get(next).contentsId))
                  {
                    downloadingContents.remove(next);
                    next--;
                  }
                }
              }
              count = downloadingContents.size();
            }
          }
          // The count is written before the list, so a reader must take the int first; the count
          // is 0 whenever nothing was collected.
          reply.writeNoException();
          reply.writeInt(count);
          reply.writeList(downloadingContents);
          return true;
        }
        case 3: 
          data.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          // Arguments are read in the exact order Proxy.downloadWithData writes them. accessKey is
          // held in the Object variable and cast back to String at the call.
          value = data.readString();
          byte[] contentData = data.createByteArray();
          int length = data.readInt();
          productId = data.readString();
          String rootDirectoryName = data.readString();
          int enableRetry = data.readInt();
          IBinder dlManagerBinder = data.readStrongBinder();
          int preemptive;
          // Any non-zero int becomes 1 here and then true at the call, matching the 1 or 0 the
          // Proxy writes.
          if (data.readInt() != 0) {
            preemptive = 1;
          } else {
            preemptive = 0;
          }
          int priority = data.readInt();
          int expectedSize = data.readInt();
          result = downloadWithData((String)value, contentData, length, productId, rootDirectoryName, enableRetry != 0, IMGDownloadManager.Stub.asInterface(dlManagerBinder), preemptive != 0, priority, expectedSize);
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        case 2: 
          data.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          // The read order must match Proxy.enqueueDownload: two strings, a long, two strings, the
          // retry int, the manager binder, the preemptive int and the priority.
          String accessKey = data.readString();
          String serialKey = data.readString();
          long unixTime = data.readLong();
          String enqueueProductId = data.readString();
          String enqueueRootDirectoryName = data.readString();
          int enqueueEnableRetry = data.readInt();
          IBinder enqueueManagerBinder = data.readStrongBinder();
          int enqueuePreemptive;
          if (data.readInt() != 0) {
            enqueuePreemptive = 1;
          } else {
            enqueuePreemptive = 0;
          }
          int enqueuePriority = data.readInt();
          result = enqueueDownload(accessKey, serialKey, unixTime, enqueueProductId, enqueueRootDirectoryName, enqueueEnableRetry != 0, IMGDownloadManager.Stub.asInterface(enqueueManagerBinder), enqueuePreemptive != 0, enqueuePriority);
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        case 1: 
          data.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          IMGDownloadManager listManager = IMGDownloadManager.Stub.asInterface(data.readStrongBinder());
          // The implementation fills this empty list, which is written after the result int so the
          // Proxy can read it into the caller's list.
          ArrayList<String> contentsIds = new ArrayList<>();
          result = listDownloadingContents(listManager, contentsIds);
          reply.writeNoException();
          reply.writeInt(result);
          reply.writeStringList(contentsIds);
          return true;
        }
      }
      // Answering the descriptor query with the interface name lets the other side check which
      // interface this binder implements.
      reply.writeString("com.talbeza.android.sh_hanadan.IMGDownloadService");
      return true;
    }
    
    /**
     * Client side: each method takes two pooled Parcels, writes the token and arguments, and makes
     * a blocking transact with flags 0. It then reads the exception header and the result, and the
     * finally block recycles both Parcels even when transact or readException throws.
     */
    public static class Proxy
      implements IMGDownloadService
    {
      /**
       * Remote binder that every call is sent to; asBinder returns it so the proxy can be passed
       * on as a binder.
       */
      public IBinder mRemote;
      
      public Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      @Override
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      @Override
      public boolean isContentWaiting(String productId)
        throws RemoteException
      {
        // result starts true and is cleared only for a reply int of 0, so any non-zero reply means
        // waiting.
        boolean result = true;
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          dataParcel.writeString(productId);
          IBinder binder = this.mRemote;
          if (!binder.transact(8, dataParcel, replyParcel, 0)) {
            int flags = Stub.defaultFlags;
          }
          // readException throws when the reply carries an exception header instead of the
          // no-exception marker, so the result int is read only after a normal return.
          replyParcel.readException();
          int resultFlag = replyParcel.readInt();
          if (resultFlag == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      @Override
      public int downloadWithData(String accessKey, byte[] data, int length, String productId, String rootDirectoryName, boolean enableRetry, IMGDownloadManager dlManager, boolean preemptive, int priority, int expectedSize)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          dataParcel.writeString(accessKey);
          // A null array is written as length -1, and the Stub's createByteArray turns that back
          // into null.
          dataParcel.writeByteArray(data);
          dataParcel.writeInt(length);
          dataParcel.writeString(productId);
          dataParcel.writeString(rootDirectoryName);
          int flag;
          if (enableRetry) {
            flag = 1;
          } else {
            flag = 0;
          }
          dataParcel.writeInt(flag);
          IBinder binder;
          // A null manager is sent as a null binder rather than failing.
          if (dlManager == null) {
            binder = null;
          } else {
            binder = dlManager.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          if (preemptive) {
            flag = 1;
          } else {
            flag = 0;
          }
          dataParcel.writeInt(flag);
          dataParcel.writeInt(priority);
          dataParcel.writeInt(expectedSize);
          binder = this.mRemote;
          if (!binder.transact(3, dataParcel, replyParcel, 0)) {
            int flags = Stub.defaultFlags;
          }
          replyParcel.readException();
          return replyParcel.readInt();
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      @Override
      public int enqueueDownload(String accessKey, String serialKey, long unixTime, String productId, String rootDirectoryName, boolean enableRetry, IMGDownloadManager dlManager, boolean preemptive, int priority)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          dataParcel.writeString(accessKey);
          dataParcel.writeString(serialKey);
          // unixTime travels as a long, matching readLong on the Stub side.
          dataParcel.writeLong(unixTime);
          dataParcel.writeString(productId);
          dataParcel.writeString(rootDirectoryName);
          int flag;
          if (enableRetry) {
            flag = 1;
          } else {
            flag = 0;
          }
          dataParcel.writeInt(flag);
          IBinder binder;
          if (dlManager == null) {
            binder = null;
          } else {
            binder = dlManager.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          // flag is reset to 0 because the first flag may have left it at 1.
          flag = 0;
          if (preemptive) {
            flag = 1;
          }
          dataParcel.writeInt(flag);
          dataParcel.writeInt(priority);
          binder = this.mRemote;
          if (!binder.transact(2, dataParcel, replyParcel, 0)) {
            int flags = Stub.defaultFlags;
          }
          replyParcel.readException();
          return replyParcel.readInt();
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      @Override
      public boolean hasDownloadedContent(String productId, String position)
        throws RemoteException
      {
        boolean result = false;
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          dataParcel.writeString(productId);
          dataParcel.writeString(position);
          IBinder binder = this.mRemote;
          if (!binder.transact(6, dataParcel, replyParcel, 0)) {
            int flags = Stub.defaultFlags;
          }
          replyParcel.readException();
          int resultFlag = replyParcel.readInt();
          // Any non-zero reply maps to true; result stays false for 0.
          if (resultFlag != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      @Override
      public boolean isContentDownloading(String productId)
        throws RemoteException
      {
        boolean result = false;
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          dataParcel.writeString(productId);
          IBinder binder = this.mRemote;
          if (!binder.transact(7, dataParcel, replyParcel, 0)) {
            int flags = Stub.defaultFlags;
          }
          replyParcel.readException();
          int resultFlag = replyParcel.readInt();
          if (resultFlag != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      @Override
      public int listDownloadingContents(IMGDownloadManager dlManager, List<String> contentsIds)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        int count;
        try
        {
          dataParcel.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          dataParcel.writeStrongBinder(dlManager != null ? dlManager.asBinder() : null);
          IBinder binder = this.mRemote;
          if (!binder.transact(1, dataParcel, replyParcel, 0)) {
            int flags = Stub.defaultFlags;
          }
          replyParcel.readException();
          count = replyParcel.readInt();
          // The string list follows the count in the reply and is read into contentsIds, so the
          // caller supplies the list that receives the ids.
          replyParcel.readStringList(contentsIds);
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
        // Safe to return after recycling because count was already read out of the reply.
        return count;
      }
      
      @Override
      public int updateDownloadState(String productId, boolean userAction)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          dataParcel.writeString(productId);
          int flag;
          if (userAction) {
            flag = 1;
          } else {
            flag = 0;
          }
          dataParcel.writeInt(flag);
          IBinder binder = this.mRemote;
          if (!binder.transact(5, dataParcel, replyParcel, 0)) {
            int flags = Stub.defaultFlags;
          }
          replyParcel.readException();
          return replyParcel.readInt();
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
    }
  }
  
  /**
   * Local no-op implementation: nothing goes over Binder, the boolean methods answer false, the
   * int methods answer 0 and asBinder returns null.
   */
  public static class Default
    implements IMGDownloadService
  {
    @Override
    public IBinder asBinder()
    {
      return null;
    }
    
    @Override
    public boolean isContentWaiting(String productId)
    {
      return false;
    }
    
    @Override
    public int downloadWithData(String accessKey, byte[] data, int length, String productId, String rootDirectoryName, boolean enableRetry, IMGDownloadManager dlManager, boolean preemptive, int priority, int expectedSize)
    {
      return 0;
    }
    
    @Override
    public int enqueueDownload(String accessKey, String serialKey, long unixTime, String productId, String rootDirectoryName, boolean enableRetry, IMGDownloadManager dlManager, boolean preemptive, int priority)
    {
      return 0;
    }
    
    @Override
    public boolean hasDownloadedContent(String productId, String position)
    {
      return false;
    }
    
    @Override
    public boolean isContentDownloading(String productId)
    {
      return false;
    }
    
    @Override
    public int listDownloadingContents(IMGDownloadManager dlManager, List<String> contentsIds)
    {
      return 0;
    }
    
    @Override
    public int updateDownloadState(String productId, boolean userAction)
    {
      return 0;
    }
  }
}
