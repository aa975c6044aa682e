/*
 * Serializes a lightweight list item for the screen cache, rebuilds it from that cache, and
 * converts an existing online item into this form. The item adds two final fields: customLabel,
 * which getVersion returns, and displayName, which holds the cover URL and is what getCoverUrl
 * returns. writeToStream writes a header long of 8 and then the fields in a fixed order.
 * readFromStream reads them back in that same order and passes them to the long constructor, so
 * the two methods must change together. The renderer, database manager and lock pair are not part
 * of the stream and must be supplied again on read.
 */
package com.talbeza.android.sh_hanadan.common;

import android.util.Log;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MGLightContentsListItem extends MGOnlineContentsListItem {
    /**
     * Returned by getVersion and written in its own slot near the end of the stream.
     */
    public final String customLabel;
    /**
     * Holds the cover URL passed to the constructor; getCoverUrl returns this field.
     */
    public final String displayName;

    public MGLightContentsListItem(String contentsId, String title, String titleReading, String sortSubtitle,
                                   String sortKey, int sequenceNumber, Date publishDate, String renewalType,
                                   String coverUrl, long fileSize, CustomImageInfo coverInfo,
                                   String subCode, int pages, String number, String authorName,
                                   String volume, boolean available, boolean isAvailable, int totalCount,
                                   ArrayList<TagGroup> tagGroups, ArrayList<String> categories,
                                   String thumbnailKey, String coverKey, String downloadKey,
                                   int extraCount, boolean isPaidSubscription,
                                   CoverBitmapRendere cbr, MGDatabaseManager databaseManager,
                                   ReentrantReadWriteLock.ReadLock readLock,
                                   ReentrantReadWriteLock.WriteLock writeLock,
                                   String customLabel, String extraText, boolean isSelected) {
        // Arguments are matched to the superclass constructor by position. Many neighbouring slots
        // share a type (String, boolean), so a shifted argument still compiles but puts the value
        // in the wrong slot; slots this item does not carry get null, false or 0.
        super(contentsId, title, titleReading, coverUrl, fileSize, coverInfo,
                null, null, subCode, pages, number,
                authorName, volume, null, sortSubtitle, sortKey,
                null, null, sequenceNumber, publishDate, null,
                renewalType, null, tagGroups, false, false,
                null, available, totalCount, 0, cbr, databaseManager,
                categories, null, false, false,
                null, null, thumbnailKey, coverKey, downloadKey,
                extraCount, isPaidSubscription, extraText, isSelected,
                readLock, writeLock);
        this.customLabel = customLabel;
        // Keeping coverUrl here means getCoverUrl and the coverUrl slot in writeToStream report
        // the same value.
        this.displayName = coverUrl;
    }

    // Reads an item written by writeToStream from the screen cache.
    public static MGLightContentsListItem readFromStream(ObjectInputStream ois,
                                                         CoverBitmapRendere cbr,
                                                         MGDatabaseManager databaseManager,
                                                         ReentrantReadWriteLock.ReadLock readLock,
                                                         ReentrantReadWriteLock.WriteLock writeLock)
            throws IOException, ClassNotFoundException {
        try {
            // version of the serialized format
            final long serialVersionUID = ois.readLong();

            // Any header other than 8 throws InvalidClassException, a subclass of IOException, so
            // the caller sees an outdated cache the same way as a corrupt one.
            if (serialVersionUID != 8L) {
                throw new InvalidClassException("Bad MGLightContentsListItem serialVersionUID="
                        + serialVersionUID);
            }

            String contentsId = (String)ois.readObject();
            String title = (String)ois.readObject();
            String titleReading = (String)ois.readObject();
            String sortSubtitle = (String)ois.readObject();
            String sortKey = (String)ois.readObject();
            int sequenceNumber = ois.readInt();
            // The writer stores 0 when salesStartDate is null, so such an item comes back with
            // Date(0), the epoch, rather than null.
            Date publishDate = new Date(ois.readLong());
            String renewalType = (String)ois.readObject();
            String coverUrl = (String)ois.readObject();
            long fileSize = ois.readLong();
            CustomImageInfo coverInfo = (CustomImageInfo)ois.readObject(); // could be null
            String subCode = (String)ois.readObject(); // could be null
            int pages = ois.readInt();
            String number = (String)ois.readObject(); // could be null
            String authorName = (String)ois.readObject(); // could be null
            String volume = (String)ois.readObject(); // could be null
            // These two booleans were written from available and isAvailable(); isHidden is then
            // passed to the constructor's available parameter.
            boolean isHidden = ois.readBoolean();
            boolean isAvailable = ois.readBoolean();
            int totalCount = ois.readInt();
            // The writer stores the item's TagGroup array here and the String array from
            // getCategories() in the next slot. A null array stays null, while any non-null array,
            // even an empty one, becomes a list.
            TagGroup[] tagGroupArray = (TagGroup[])ois.readObject(); // could be null
            ArrayList<TagGroup> tagGroups = null;
            if (tagGroupArray != null) {
                tagGroups = new ArrayList<>();
                for (TagGroup tagGroup : tagGroupArray) {
                    tagGroups.add(tagGroup);
                }
            }
            String[] categoryArray = (String[])ois.readObject(); // could be null
            ArrayList<String> categories = null;
            if (categoryArray != null) {
                categories = new ArrayList<>();
                for (String category : categoryArray) {
                    categories.add(category);
                }
            }
            String thumbnailKey = (String)ois.readObject(); // could be null
            String coverKey = (String)ois.readObject(); // could be null
            String downloadKey = (String)ois.readObject(); // could be null
            // This slot and the flags that follow were written from limitsForSecondaryItems,
            // shuhoMagazinePurchase and hasSound, and come back as extraCount, isPaidSubscription
            // and isSelected.
            int extraCount = ois.readInt();
            boolean isPaidSubscription = ois.readBoolean();
            String customLabel = (String)ois.readObject(); // could be null
            String extraText = (String)ois.readObject(); // could be null
            boolean isSelected = ois.readBoolean();

            return new MGLightContentsListItem(
                    contentsId, title, titleReading, sortSubtitle, sortKey, sequenceNumber, publishDate,
                    renewalType, coverUrl, fileSize, coverInfo, subCode, pages, number, authorName,
                    volume, isHidden, isAvailable, totalCount, tagGroups, categories,
                    thumbnailKey, coverKey, downloadKey, extraCount, isPaidSubscription,
                    cbr, databaseManager, readLock, writeLock,
                    customLabel, extraText, isSelected);
        } catch (IndexOutOfBoundsException e) {
            // the cache file is corrupted
            Log.w("PUBLIS", "MGLightContentsListItem::Screen cache is corrupted, it has been deleted.");
            // A stream that fails with IndexOutOfBoundsException is logged and reported as a plain
            // IOException with no message or cause.
            throw new IOException();
        }
    }

    // Writes an item in the order expected by readFromStream.
    public static void writeToStream(ObjectOutputStream oos, MGLightContentsListItem item) throws IOException {
        // Must equal the only header value that readFromStream accepts.
        oos.writeLong(8L);

        // Each write pairs one-to-one with the read at the same position. Object slots must stay
        // writeObject, and the int, long and boolean slots must keep their primitive type;
        // otherwise every later read is misaligned.
        oos.writeObject(item.contentsId);
        oos.writeObject(item.getTitle());
        oos.writeObject(item.getTitleReading());
        oos.writeObject(item.getSortSubtitle());
        oos.writeObject(item.getSortKey());
        oos.writeInt(item.order);
        // 0 marks a missing salesStartDate.
        long time = 0;
        if (item.salesStartDate != null) {
            time = item.salesStartDate.getTime();
        }
        oos.writeLong(time);
        oos.writeObject(item.autoRenewablePurchase);
        oos.writeObject(item.displayName);
        oos.writeLong(item.size);
        oos.writeObject(item.customImage);
        oos.writeObject(item.getSubCode());
        oos.writeInt(item.getPages());
        oos.writeObject(item.getNumberThreadSafe());
        oos.writeObject(item.getAuthorName());
        oos.writeObject(item.getVolume());
        oos.writeBoolean(item.available);
        oos.writeBoolean(item.isAvailable());
        oos.writeInt(item.renewableCount);
        oos.writeObject(item.tagGroups);
        oos.writeObject(item.getCategories());
        oos.writeObject(item.getThumbnailKey());
        oos.writeObject(item.getCoverKey());
        oos.writeObject(item.getDownloadKey());
        oos.writeInt(item.limitsForSecondaryItems);
        oos.writeBoolean(item.shuhoMagazinePurchase);
        oos.writeObject(item.customLabel);
        oos.writeObject(item.getExtraText());
        oos.writeBoolean(item.hasSound);
    }

    @Override
    public String getTypeName() {
        return "LightContentsListItem";
    }

    @Override
    public String getVersion() {
        return customLabel;
    }

    @Override
    public String getCoverUrl() {
        return displayName;
    }

    /**
     * The superclass copies the source item's state first. Then the source's own getVersion and
     * getCoverUrl results are stored in the two final fields, so any overrides on the source
     * decide these values.
     */
    public MGLightContentsListItem(MGOnlineContentsListItem item) {
        super(item);
        this.customLabel = item.getVersion();
        this.displayName = item.getCoverUrl();
    }
}
