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
  public abstract boolean isContentWaiting(String paramString)
    throws RemoteException;
  
  public abstract int downloadWithData(String paramString1, byte[] paramArrayOfByte, int paramInt1, String paramString2, String paramString3, boolean paramBoolean1, IMGDownloadManager paramIMGDownloadManager, boolean paramBoolean2, int paramInt2, int paramInt3)
    throws RemoteException;
  
  public abstract int enqueueDownload(String paramString1, String paramString2, long paramLong, String paramString3, String paramString4, boolean paramBoolean1, IMGDownloadManager paramIMGDownloadManager, boolean paramBoolean2, int paramInt)
    throws RemoteException;
  
  public abstract boolean hasDownloadedContent(String paramString1, String paramString2)
    throws RemoteException;
  
  public abstract boolean isContentDownloading(String paramString)
    throws RemoteException;
  
  public abstract int listDownloadingContents(IMGDownloadManager paramIMGDownloadManager, List<String> paramList)
    throws RemoteException;
  
  public abstract int updateDownloadState(String paramString, boolean paramBoolean)
    throws RemoteException;
  
  /**
   * Receiving side. A subclass implements the methods, and onTransact unpacks each incoming parcel
   * into one call.
   */
  public static abstract class Stub
    extends Binder
    implements IMGDownloadService
  {
    public static final int defaultFlags = 0;
    
    public Stub()
    {
      // Registers this object under the descriptor, so queryLocalInterface with the same string
      // returns it. enforceInterface and writeInterfaceToken must use exactly this string as well.
      attachInterface(this, "com.talbeza.android.sh_hanadan.IMGDownloadService");
    }
    
    @Override
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Each case reads its arguments in exactly the order the matching Proxy method writes them.
     * Reordering either side corrupts every later field. writeNoException must come before the
     * result, because the Proxy calls readException before it reads the result.
     */
    @Override
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      // 1598968902 is the interface descriptor query
      if (paramInt1 != 1598968902)
      {
        boolean bool2 = true;
        boolean bool3 = true;
        String str1;
        Object localObject1;
        int n;
        switch (paramInt1)
        {
        default: 
          return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
        case 8: 
          paramParcel1.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          str1 = paramParcel1.readString();
          boolean bool1 = isContentWaiting(str1);
          paramParcel2.writeNoException();
          // bool2 is still true here, so n starts at 1 and drops to 0 only on false. A true result
          // is sent as 1 and false as 0.
          n = bool2 ? 1 : 0;
          if (!bool1) {
            n = 0;
          }
          paramParcel2.writeInt(n);
          return true;
        case 7: 
          paramParcel1.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          str1 = paramParcel1.readString();
          localObject1 = Boolean.valueOf(isContentDownloading(str1));
          paramParcel2.writeNoException();
          // Same encoding as isContentWaiting: true is sent as 1, false as 0.
          n = bool3 ? 1 : 0;
          if (!((Boolean)localObject1).booleanValue()) {
            n = 0;
          }
          paramParcel2.writeInt(n);
          return true;
        case 6: 
          paramParcel1.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          Object localObject2 = paramParcel1.readString();
          String str2 = paramParcel1.readString();
          n = hasDownloadedContent((String)localObject2, str2) ? 1 : 0;
          paramParcel2.writeNoException();
          paramParcel2.writeInt(n);
          return true;
        case 5: 
          paramParcel1.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          str1 = paramParcel1.readString();
          // Only 0 decodes as false; any other int, not just 1, becomes true.
          if (paramParcel1.readInt() == 0) {
            bool2 = false;
          }
          n = updateDownloadState(str1, bool2);
          paramParcel2.writeNoException();
          paramParcel2.writeInt(n);
          return true;
        case 4: 
        {
          paramParcel1.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          IMGDownloadManager localIMGDownloadManager = IMGDownloadManager.Stub.asInterface(paramParcel1.readStrongBinder());
          // Code 4 has no method on this interface and is answered here directly. Its reply is an
          // int count followed by a list written with writeList.
          ArrayList<MGDownloadManager.DownloadingContentsList> localArrayList = new ArrayList<>();
          int count = 0;
          // This cast requires this Stub to be an MGDownloadService.ServiceBinder; any other subclass
          // throws ClassCastException here.
          MGDownloadService.ServiceBinder localBinder = (MGDownloadService.ServiceBinder) this;
          // The downloader check, the manager assignment and the collection all happen while
          // holding the service's lock.
          synchronized (localBinder.service.lock)
          {
            MGDownloadService.JarDownloader localJarDownloader = localBinder.service.jarDownloader;
            // If there is no downloader, or its queue is empty, nothing is collected and
            // downloadManager is not touched. The reply is then count 0 and an empty list.
            if ((localJarDownloader != null) && (!localJarDownloader.isQueueEmpty()))
            {
              MGDownloadService localService = localBinder.service;
              // The caller's manager replaces the service's downloadManager before the contents
              // are collected.
              localService.downloadManager = localIMGDownloadManager;
              localService.collectDownloadingContents(localArrayList);
              localBinder.service.jarDownloader.collectDownloadingContents(localArrayList);
              // Drop later entries that repeat an earlier entry's contents id
              int pos = 0;
              while (pos < localArrayList.size() - 1)
              {
                MGDownloadManager.DownloadingContentsList localContents = localArrayList.get(pos);
                pos++;
                for (int next = pos; next < localArrayList.size(); next++)
                {
                  if (localContents.contentsId.equals(localArrayList.get(next).contentsId))
                  {
                    localArrayList.remove(next);
                    // Stepping back re-checks the element that shifted into the removed slot. For
                    // example, ids [a, a, a, b] become [a, b], keeping only the first a.
                    next--;
                  }
                }
              }
              // The count sent is the size after duplicates are removed, so it always matches the
              // list that follows.
              count = localArrayList.size();
            }
          }
          paramParcel2.writeNoException();
          paramParcel2.writeInt(count);
          paramParcel2.writeList(localArrayList);
          return true;
        }
        case 3: 
          paramParcel1.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          localObject1 = paramParcel1.readString();
          // Yields null when the sender wrote a null array.
          byte[] arrayOfByte = paramParcel1.createByteArray();
          int i13 = paramParcel1.readInt();
          str1 = paramParcel1.readString();
          String str3 = paramParcel1.readString();
          int i14 = paramParcel1.readInt();
          IBinder localIBinder1 = paramParcel1.readStrongBinder();
          // paramInt1 is reused to hold this boolean as 0 or 1 until the call below.
          if (paramParcel1.readInt() != 0) {
            paramInt1 = 1;
          } else {
            paramInt1 = 0;
          }
          int i = paramParcel1.readInt();
          int k = paramParcel1.readInt();
          paramInt1 = downloadWithData((String)localObject1, arrayOfByte, i13, str1, str3, i14 != 0, IMGDownloadManager.Stub.asInterface(localIBinder1), paramInt1 != 0, i, k);
          paramParcel2.writeNoException();
          paramParcel2.writeInt(paramInt1);
          return true;
        case 2: 
          paramParcel1.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          String str4 = paramParcel1.readString();
          String str5 = paramParcel1.readString();
          long l = paramParcel1.readLong();
          String str6 = paramParcel1.readString();
          String str7 = paramParcel1.readString();
          int i1 = paramParcel1.readInt();
          IBinder localIBinder2 = paramParcel1.readStrongBinder();
          if (paramParcel1.readInt() != 0) {
            paramInt1 = 1;
          } else {
            paramInt1 = 0;
          }
          int m = paramParcel1.readInt();
          paramInt1 = enqueueDownload(str4, str5, l, str6, str7, i1 != 0, IMGDownloadManager.Stub.asInterface(localIBinder2), paramInt1 != 0, m);
          paramParcel2.writeNoException();
          paramParcel2.writeInt(paramInt1);
          return true;
        case 1: 
          paramParcel1.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
          IMGDownloadManager localIMGDownloadManager1 = IMGDownloadManager.Stub.asInterface(paramParcel1.readStrongBinder());
          ArrayList<String> localArrayList1 = new ArrayList<>();
          n = listDownloadingContents(localIMGDownloadManager1, localArrayList1);
          paramParcel2.writeNoException();
          paramParcel2.writeInt(n);
          paramParcel2.writeStringList(localArrayList1);
          return true;
        }
      }
      // Reply to the descriptor query: the descriptor string only.
      paramParcel2.writeString("com.talbeza.android.sh_hanadan.IMGDownloadService");
      return true;
    }
    
    /**
     * Calling side. Each method packs its arguments into a parcel and calls transact with flags 0,
     * so it waits for the reply.
     */
    public static class Proxy
      implements IMGDownloadService
    {
      public IBinder mRemote;
      
      public Proxy(IBinder paramIBinder)
      {
        this.mRemote = paramIBinder;
      }
      
      @Override
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      @Override
      public boolean isContentWaiting(String paramString)
        throws RemoteException
      {
        boolean bool = true;
        // Both parcels are recycled in the finally block, even when transact or readException
        // throws.
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          localParcel1.writeString(paramString);
          IBinder localIBinder = this.mRemote;
          if (!localIBinder.transact(8, localParcel1, localParcel2, 0)) {
            int flags = Stub.defaultFlags;
          }
          // Rethrows any exception the remote side wrote into the reply. The result is read only
          // after this succeeds.
          localParcel2.readException();
          int i = localParcel2.readInt();
          if (i == 0) {
            bool = false;
          }
          return bool;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public int downloadWithData(String paramString1, byte[] paramArrayOfByte, int paramInt1, String paramString2, String paramString3, boolean paramBoolean1, IMGDownloadManager paramIMGDownloadManager, boolean paramBoolean2, int paramInt2, int paramInt3)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          localParcel1.writeString(paramString1);
          // A null array is allowed and arrives on the other side as null.
          localParcel1.writeByteArray(paramArrayOfByte);
          localParcel1.writeInt(paramInt1);
          localParcel1.writeString(paramString2);
          localParcel1.writeString(paramString3);
          if (paramBoolean1) {
            paramInt1 = 1;
          } else {
            paramInt1 = 0;
          }
          localParcel1.writeInt(paramInt1);
          IBinder localIBinder;
          // A null manager is sent as a null binder.
          if (paramIMGDownloadManager == null) {
            localIBinder = null;
          } else {
            localIBinder = paramIMGDownloadManager.asBinder();
          }
          localParcel1.writeStrongBinder(localIBinder);
          if (paramBoolean2) {
            paramInt1 = 1;
          } else {
            paramInt1 = 0;
          }
          localParcel1.writeInt(paramInt1);
          localParcel1.writeInt(paramInt2);
          localParcel1.writeInt(paramInt3);
          localIBinder = this.mRemote;
          if (!localIBinder.transact(3, localParcel1, localParcel2, 0)) {
            int flags = Stub.defaultFlags;
          }
          localParcel2.readException();
          paramInt1 = localParcel2.readInt();
          return paramInt1;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public int enqueueDownload(String paramString1, String paramString2, long paramLong, String paramString3, String paramString4, boolean paramBoolean1, IMGDownloadManager paramIMGDownloadManager, boolean paramBoolean2, int paramInt)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          localParcel1.writeString(paramString1);
          localParcel1.writeString(paramString2);
          localParcel1.writeLong(paramLong);
          localParcel1.writeString(paramString3);
          localParcel1.writeString(paramString4);
          int i = 0;
          int j;
          if (paramBoolean1) {
            j = 1;
          } else {
            j = 0;
          }
          localParcel1.writeInt(j);
          IBinder localIBinder;
          if (paramIMGDownloadManager == null) {
            localIBinder = null;
          } else {
            localIBinder = paramIMGDownloadManager.asBinder();
          }
          localParcel1.writeStrongBinder(localIBinder);
          // j is reset to 0 because the first flag may have left it at 1.
          j = i;
          if (paramBoolean2) {
            j = 1;
          }
          localParcel1.writeInt(j);
          localParcel1.writeInt(paramInt);
          localIBinder = this.mRemote;
          if (!localIBinder.transact(2, localParcel1, localParcel2, 0)) {
            int flags = Stub.defaultFlags;
          }
          localParcel2.readException();
          paramInt = localParcel2.readInt();
          return paramInt;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public boolean hasDownloadedContent(String paramString1, String paramString2)
        throws RemoteException
      {
        boolean bool = false;
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          localParcel1.writeString(paramString1);
          localParcel1.writeString(paramString2);
          IBinder localIBinder = this.mRemote;
          if (!localIBinder.transact(6, localParcel1, localParcel2, 0)) {
            int flags = Stub.defaultFlags;
          }
          localParcel2.readException();
          int i = localParcel2.readInt();
          if (i != 0) {
            bool = true;
          }
          return bool;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public boolean isContentDownloading(String paramString)
        throws RemoteException
      {
        boolean bool = false;
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          localParcel1.writeString(paramString);
          IBinder localIBinder = this.mRemote;
          if (!localIBinder.transact(7, localParcel1, localParcel2, 0)) {
            int flags = Stub.defaultFlags;
          }
          localParcel2.readException();
          int i = localParcel2.readInt();
          if (i != 0) {
            bool = true;
          }
          return bool;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public int listDownloadingContents(IMGDownloadManager paramIMGDownloadManager, List<String> paramList)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        int i;
        try
        {
          localParcel1.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          localParcel1.writeStrongBinder(paramIMGDownloadManager != null ? paramIMGDownloadManager.asBinder() : null);
          IBinder localIBinder = this.mRemote;
          if (!localIBinder.transact(1, localParcel1, localParcel2, 0)) {
            int flags = Stub.defaultFlags;
          }
          localParcel2.readException();
          i = localParcel2.readInt();
          // Fills the caller's list from the reply, so the caller must pass a non-null list.
          localParcel2.readStringList(paramList);
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
        // Safe to return after recycling because i was already read out of the reply.
        return i;
      }
      
      @Override
      public int updateDownloadState(String paramString, boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadService");
          localParcel1.writeString(paramString);
          int i;
          if (paramBoolean) {
            i = 1;
          } else {
            i = 0;
          }
          localParcel1.writeInt(i);
          IBinder localIBinder = this.mRemote;
          if (!localIBinder.transact(5, localParcel1, localParcel2, 0)) {
            int flags = Stub.defaultFlags;
          }
          localParcel2.readException();
          return localParcel2.readInt();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }
  
  public static class Default
    implements IMGDownloadService
  {
    @Override
    public IBinder asBinder()
    {
      return null;
    }
    
    @Override
    public boolean isContentWaiting(String paramString)
    {
      return false;
    }
    
    @Override
    public int downloadWithData(String paramString1, byte[] paramArrayOfByte, int paramInt1, String paramString2, String paramString3, boolean paramBoolean1, IMGDownloadManager paramIMGDownloadManager, boolean paramBoolean2, int paramInt2, int paramInt3)
    {
      return 0;
    }
    
    @Override
    public int enqueueDownload(String paramString1, String paramString2, long paramLong, String paramString3, String paramString4, boolean paramBoolean1, IMGDownloadManager paramIMGDownloadManager, boolean paramBoolean2, int paramInt)
    {
      return 0;
    }
    
    @Override
    public boolean hasDownloadedContent(String paramString1, String paramString2)
    {
      return false;
    }
    
    @Override
    public boolean isContentDownloading(String paramString)
    {
      return false;
    }
    
    @Override
    public int listDownloadingContents(IMGDownloadManager paramIMGDownloadManager, List<String> paramList)
    {
      return 0;
    }
    
    @Override
    public int updateDownloadState(String paramString, boolean paramBoolean)
    {
      return 0;
    }
  }
}
