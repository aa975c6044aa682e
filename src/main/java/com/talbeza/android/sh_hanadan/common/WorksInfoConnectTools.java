/*
 * Turns a JSON list of works into WorksInfo.WorkData objects. The bytes are decoded as UTF-8 and
 * mapped by Gson onto WorkDataForGson, then each entry's fields are copied with empty strings
 * normalised to null. Failures are logged or printed and reach the caller only as a null result.
 * The file also declares a three-state purchase enum.
 */
package com.talbeza.android.sh_hanadan.common;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.connect.gson.WorkDataForGson;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class WorksInfoConnectTools {

    public enum PurchaseStatus {
        /** 未購入 */
        NOT_PURCHASED(0),
        /** 購入済み */
        PURCHASED(1),
        /** 無料配信対象 */
        FREE(2);

        PurchaseStatus(int value) {}
    }

    /**
     * Returns one WorkData per works entry, in response order. It returns null for null input, a
     * parse failure, or a missing or empty works array, so it never returns an empty list.
     */
    public static List<WorksInfo.WorkData> parseWorkDataJson(byte[] dataSrc) {
        if (dataSrc == null) {
            Log.e("PUBLIS", "WorksInfoConnectTools::parseWorkDataJson() dataSrc is null.");
            return null;
        }

        String jsonString;
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run.
            jsonString = new String(dataSrc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        WorkDataForGson workDataForGson = null;
        Gson g = new Gson();
        try {
            // A syntax or parse error leaves workDataForGson null, which the check below turns
            // into a null result. JsonSyntaxException is caught first because it extends
            // JsonParseException.
            workDataForGson = g.fromJson(jsonString, WorkDataForGson.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        }

        if (workDataForGson == null || workDataForGson.works == null || workDataForGson.works.size() <= 0) {
            return null;
        }

        List<WorksInfo.WorkData> workDataList = new ArrayList<WorksInfo.WorkData>(workDataForGson.works.size());
        for (WorkDataForGson.Works works : workDataForGson.works) {

            // Each optional string is kept only when it is non-null and non-empty, so a title of
            // "" reaches WorkData as null and callers need to test only for null.
            String title = (works.title != null && !works.title.isEmpty()) ? works.title : null;
            String titleReading = (works.title_pronunciation != null && !works.title_pronunciation.isEmpty()) ? works.title_pronunciation
                    : null;
            String description = (works.description != null && !works.description.isEmpty()) ? works.description : null;
            boolean isCompleted = works.concluded;
            String albumThumbnailUrl = ((works.landscape_image != null) && (works.landscape_image.url != null) && !works.landscape_image.url
                    .isEmpty()) ? works.landscape_image.url : null;
            // Every custom_fields value is guarded against a missing custom_fields object; in that
            // case it yields null, or false for the boolean flag below.
            String colorWorkIdToken = (works.custom_fields != null && works.custom_fields.color_work_id_token != null && !works.custom_fields.color_work_id_token.isEmpty())
                    ? works.custom_fields.color_work_id_token : null;
            String monochromeWorkIdToken = (works.custom_fields != null && works.custom_fields.monochrome_work_id_token != null && !works.custom_fields.monochrome_work_id_token
                    .isEmpty()) ? works.custom_fields.monochrome_work_id_token : null;
            String shareString = (works.custom_fields != null && works.custom_fields.share_string != null && !works.custom_fields.share_string.isEmpty()) ? works.custom_fields.share_string : null;
            String bottomBannerUrl = (works.custom_fields != null && works.custom_fields.bottom_banner_url != null && !works.custom_fields.bottom_banner_url.isEmpty()) ? works.custom_fields.bottom_banner_url : null;
            boolean isShowList1stForHanadan = works.custom_fields != null && works.custom_fields.show_list_from_1st_for_hanadan;

            // Fields this response does not supply are passed as null, or 0 for the int argument; it lists no
            // authors (an empty list, which the series search joins).
            WorksInfo.WorkData workData = new WorksInfo.WorkData(works.work_id_token, title, titleReading, description
                    , isCompleted, albumThumbnailUrl, new ArrayList<String>(), null, colorWorkIdToken, monochromeWorkIdToken, shareString
                    , bottomBannerUrl, null, null, null, null, 0, isShowList1stForHanadan);

            workDataList.add(workData);
        }

        return workDataList;
    }
}
