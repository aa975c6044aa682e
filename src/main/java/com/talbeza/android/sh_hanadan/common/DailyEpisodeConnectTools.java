/*
 * Parses daily-episode JSON from the server into value objects. parseEpisodeSettings streams a
 * byte array through a Gson JsonReader, reads one top-level object and appends at most one
 * DailyEpisodeSettingInfo, keeping current_downloadable_contents as JSON text.
 * parseDailyEpisodeSeries reads one series object from a reader the caller has already positioned,
 * returning null for unusable entries. parseDownloadableEpisodes works on maps already decoded by
 * Gson, validating each one, skipping bad ones and appending the rest to the caller's list.
 */
package com.talbeza.android.sh_hanadan.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DailyEpisodeConnectTools {

    public static final Gson gson = new Gson();
    public static final Type mapType = new TypeToken<Map<String, Object>>() {
    }.getType();

    /**
     * 毎日新刊の設定JSONを解析してDailyEpisodeSettingInfoをリストに格納する
     * @param dataSrc 取得したJSONデータ
     * @param resultDailyEpisodeSettings 結果格納用のリスト
     */
    public void parseEpisodeSettings(final byte[] dataSrc, List<DailyEpisodeSettingInfo> resultDailyEpisodeSettings) {

        // パラメータチェック
        if (dataSrc == null) {
            // A null array appends nothing. By contrast, a failure inside the object still appends
            // one entry.
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseEpisodeSettingJson() paramError. dataSrc is null.");
            return;
        }

        // パース開始
        JsonReader reader = null;
        // beginObject throws IllegalStateException when the data does not start with an object,
        // for example a top-level array. That happens before the inner try, so nothing is appended
        // in that case.
        try {
            reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(dataSrc)));
            reader.beginObject();
            String workIdToken = null;
            String startDate = null;
            // start_volume defaults to 1 when absent; the string fields stay null.
            int startVolume = 1;
            String downloadableContents = null;
            String state = null;
            try {
                while (reader.hasNext()) {
                    String nodeName = reader.nextName();
                    if (nodeName.equals("work_id_token")) {
                        workIdToken = reader.nextString();
                    } else if (nodeName.equals("start_date")) {
                        startDate = reader.nextString();
                    } else if (nodeName.equals("state")) {
                        state = reader.nextString();
                    } else if (nodeName.equals("start_volume")) {
                        startVolume = reader.nextInt();
                    } else if (nodeName.equals("current_downloadable_contents")) {
                        // Array elements are parsed one at a time into JsonElement trees, in
                        // chunks of at most 20, and the list keeps growing across chunks.
                        reader.beginArray();
                        try {
                            JsonParser parser = new JsonParser();
                            ArrayList<JsonElement> jsonElementArrayList = new ArrayList<JsonElement>();
                            while (reader.hasNext() == true) {
                                final int PARSE_UNIT_SIZE = 20;
                                for (int parseCount = 0; parseCount < PARSE_UNIT_SIZE; parseCount++) {
                                    if (reader.hasNext() == false) {
                                        break;
                                    }
                                    jsonElementArrayList.add(parser.parse(reader));
                                }
                                // The string is rebuilt after each chunk from the whole list, so
                                // the final value covers every element: 45 elements give chunks of
                                // 20, 20 and 5 and one string of all 45. ArrayList.toString joins
                                // compact JSON with ", ", as in [{"a":1}, {"b":2}], which is still
                                // a JSON array. An empty array never enters the loop and leaves
                                // downloadableContents null.
                                downloadableContents = jsonElementArrayList.toString();
                            }
                        }
                        finally {
                            // endArray runs in finally so that the closing bracket is consumed and
                            // the outer loop can read the next name.
                            reader.endArray();
                        }
                    } else {
                        // Unknown keys are skipped whole, including nested objects or arrays.
                        reader.skipValue();
                    }
                }
            } finally {
                // 解析途中で例外が発生した場合も取得済みの値で設定情報を格納する
                resultDailyEpisodeSettings.add(new DailyEpisodeSettingInfo(workIdToken, startDate, startVolume,
                        downloadableContents, state));
                // The info is added before endObject runs, so a failing endObject does not prevent
                // the add.
                reader.endObject();
            }

        } catch (JsonSyntaxException e) {
            // Syntax and state errors return here, while the other catches fall through. The
            // effect is the same, since nothing follows the try, and in every case the outer
            // finally closes the reader.
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseEpisodeSettingJson() JsonSyntaxException parse error.");
            e.printStackTrace();
            return;
        } catch (JsonIOException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseEpisodeSettingJson() JsonIOException parse error.");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseEpisodeSettingJson() IllegalStateException parse error.");
            e.printStackTrace();
            return;
        } catch (IOException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseEpisodeSettingJson() IOException parse error.");
            e.printStackTrace();
        } catch (ClassCastException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseEpisodeSettingJson() ClassCastException parse error.");
            e.printStackTrace();
        } finally {
            // Closing the JsonReader also closes the wrapped stream reader; a close failure is
            // only logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSettingJson() reader close error.");
                }
            }
        }
    }

    /**
     * JSONからdailyEpisodeSeries情報を取得してインスタンス化し
     * DailyEpisodeSeriesInfoで返す関数。
     * @param reader 解析対象文字列JsonReader
     * @return パース済みDailyEpisodeSeriesInfoインスタンス。latest_serial_volumeがnull、またはwork_id_tokenが空の場合はnull
     */
    public final DailyEpisodeSeriesInfo parseDailyEpisodeSeries(JsonReader reader) throws IOException {
        String individualSequetialDeliveryId = null;
        String serialName = null;
        String imageUrl = null;
        // latestSerialVolume stays 0 when the key is absent, but an explicit null makes the method
        // return null at once. {"latest_serial_volume": null} gives null, while an object without
        // that key gives volume 0.
        int latestSerialVolume = 0;
        String workIdToken = null;
        // The reader must be positioned at the start of a series object, or beginObject throws
        // IllegalStateException. IOException propagates to the caller.
        reader.beginObject();
        while (reader.hasNext()) {
            String seriesKey = reader.nextName();
            if (seriesKey.equals("individual_sequential_delivery_id")) {
                individualSequetialDeliveryId = reader.nextString();
            } else if (seriesKey.equals("latest_serial_volume")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    // Returning here consumes only the null value. The keys after it, and this
                    // object's closing brace, remain unread in the reader.
                    return null;
                }
                latestSerialVolume = reader.nextInt();
            } else if (seriesKey.equals("work")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String workKey = reader.nextName();
                    if (workKey.equals("work_id_token")) {
                        workIdToken = reader.nextString();
                    } else if (workKey.equals("title")) {
                        serialName = reader.nextString();
                    } else if (workKey.equals("image")) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            if (reader.nextName().equals("url")) {
                                imageUrl = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // A missing or empty work_id_token yields null, but only after the whole object has been
        // consumed, unlike the null-volume case.
        if (workIdToken == null || workIdToken.length() <= 0) {
            return null;
        }

        return new DailyEpisodeSeriesInfo(individualSequetialDeliveryId, workIdToken, serialName,
                latestSerialVolume, imageUrl);
    }

    /**
     * ダウンロード可能コンテンツ情報のマップのリストを解析して
     * CurrentDownloadableContentsInfoとして結果リストに格納する
     * @param downloadableContentJsonStringList ダウンロード可能コンテンツ情報のマップのリスト
     * @param resultList 結果格納するArrayList<CurrentDownloadableContentsInfo>
     */
    public static void parseDownloadableEpisodes(final ArrayList<Object> downloadableContentJsonStringList, ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> resultList) {

        // These locals are reused across elements, and each is reassigned before use, so no value
        // carries from a skipped element into the next.
        String serialName;
        int serialVolume;
        String contentIdToken;
        String individualSequentialDeliveryId;
        // JSON文字列解析開始
        for (final Map<String, Object> objectMap : (ArrayList<Map<String, Object>>)(ArrayList)downloadableContentJsonStringList) {

            // Each element passes required checks in order: work_id_token, serial_volume,
            // content_id_token, individual_sequential_delivery_id. The first failure logs a
            // warning and skips only that element. An element that is not a map throws
            // ClassCastException out of the loop, since the cast on the list is unchecked.
            if (objectMap.containsKey("work_id_token") == false) {
                Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() serial_name not found.");
                continue;
            }

            // serialName receives the work_id_token value, and that is what the result's second
            // argument carries.
            serialName = (String)objectMap.get("work_id_token");
            if (serialName.length() == 0) {
                Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() serial_name length 0.");
                continue;
            }

            if (objectMap.containsKey("serial_volume") == false) {
                Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() serial_volume not found.");
                continue;
            }
            // Gson decodes numbers in Object-typed maps as Double, and intValue truncates, so 2.9
            // becomes 2 and 0.5 becomes 0, which the check below rejects.
            serialVolume = ((Double)objectMap.get("serial_volume")).intValue();
            if (serialVolume < 1) {
                Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() serial_volume value is invalid.");
                continue;
            }

            if (objectMap.containsKey("content_id_token") == false) {
                Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() content_id_token not found.");
                continue;
            }

            contentIdToken = (String)objectMap.get("content_id_token");
            if (contentIdToken.length() == 0) {
                Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() content_id_token length 0.");
                continue;
            }

            if (objectMap.containsKey("individual_sequential_delivery_id") == false) {
                Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() content_id_token not found.");
                continue;
            }

            // toString accepts either a string or a number. A number decoded by Gson becomes its
            // Double text, so 12 becomes "12.0".
            individualSequentialDeliveryId = objectMap.get("individual_sequential_delivery_id").toString();
            if (individualSequentialDeliveryId.length() == 0) {
                Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() content_id_token length 0.");
                continue;
            }

            // The argument order differs from the check order: delivery id, then the work_id_token
            // value, content id token and volume.
            resultList.add(new DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo(individualSequentialDeliveryId, serialName, contentIdToken, serialVolume));
        }
    }
}
