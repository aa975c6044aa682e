/*
 * Holds one pay-per-view rental right, filled by Gson through its @SerializedName keys, and turns
 * the stored start and stop strings into Date values when asked. Both date getters parse with the
 * shared DATE_FORMAT. A null string gives null, and a string that fails to parse prints its stack
 * trace and also gives null, so callers handle null in either case. PpvRentalRightBody wraps a
 * list of these rights together with the total_pages and total_entries counts.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.util.DateUtils;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PpvRentalRight {
    /**
     * Points at the single DateUtils format instance, so every parse in this class uses that one
     * object rather than a new one.
     */
    public static final SimpleDateFormat DATE_FORMAT = DateUtils.DATE_FORMAT;
    @SerializedName("content_name")
    private final String contentName;
    @SerializedName("rental_start_date")
    private final String rentalStartDate;
    // Can be null
    @SerializedName("rental_stop_date")
    private final String rentalStopDate;

    @SerializedName("id")
    private final int rightId;
    @SerializedName("content_id")
    private final String contentId;
    @SerializedName("content_serial_volume")
    private final int contentSerialVolume;

    public PpvRentalRight(int rightId, String contentId, String contentName, String rentalStartDate, String rentalStopDate, int contentSerialVolume) {
        this.rightId = rightId;
        this.contentId = contentId;
        this.contentName = null;
        this.rentalStartDate = rentalStartDate;
        this.rentalStopDate = rentalStopDate;
        this.contentSerialVolume = contentSerialVolume;
    }

    public String getContentId() {
        return this.contentId;
    }

    public int getRightId() {
        return this.rightId;
    }

    /**
     * Returns null both when the field is absent and when parsing fails, so a null result does not
     * say which of the two happened.
     */
    public Date getRentalStartDate() {
        if (this.rentalStartDate == null) {
            return null;
        }
        Date date = null;
        try {
            date = DATE_FORMAT.parse(this.rentalStartDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Works the same way as getRentalStartDate, with rentalStopDate as its source.
     */
    public Date getRentalStopDate() {
        if (this.rentalStopDate == null) {
            return null;
        }
        Date date = null;
        try {
            date = DATE_FORMAT.parse(this.rentalStopDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public class PpvRentalRightBody {
        @SerializedName("total_pages")
        private int totalPages;
        @SerializedName("ppv_rental_rights")
        private List<PpvRentalRight> rentals;
        @SerializedName("total_entries")
        private int totalEntries;

        /**
         * Builds a fresh ArrayList on each call, so callers can add to or remove from it without
         * changing this body; the PpvRentalRight elements inside are the same objects. A missing
         * list stays null instead of becoming empty.
         */
        public List<PpvRentalRight> getRentals() {
            return this.rentals == null ? null : new ArrayList<>(this.rentals);
        }

        public int getTotalPages() {
            return this.totalPages;
        }
    }
}
