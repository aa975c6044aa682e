/*
 * Wraps the pay-per-view rights and rental-rights endpoints of MGConnectionManager. Each request
 * method builds a query string or form body from deviceId and its arguments, runs the HTTP call on
 * a new minimum-priority thread, parses the JSON reply with the shared Gson instance and calls the
 * matching listener interface from that thread. The one exception is the single-rental check,
 * which runs inline through PpvRentalRightCheckTask. A result code of -5 makes a method
 * re-authenticate with the account manager's saved credentials and call itself again, limited by a
 * per-operation counter field that persists between calls. Rights replies update currentRights,
 * and rental replies fill rentalRightsCache, which getCachedPpvRentalRight2 reads back under the
 * manager's lock.
 */
package com.talbeza.android.sh_hanadan.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PpvManager {

    /**
     * Receives the whole response and the parsed rights array, or null when the call failed or the
     * body could not be parsed.
     */
    public interface GetPpvRightsListener {
        void onPpvRightsResult(MGConnectionManager.MGResponse response, PpvRights[] rights);
    }

    /**
     * Receives the normalized result code and the rentals, or null on any failure; -1 is passed
     * when a successful reply could not be parsed.
     */
    public interface GetPpvRentalRightListener {
        void onRentalRightsResult(int networkResultCode, List<PpvRentalRight> rental);
    }

    /**
     * Receives the normalized result code and the new rental, or null with -1 when a successful
     * reply could not be parsed.
     */
    public interface PostPpvRentalRightListener {
        void onRentalRightResult(int networkResultCode, PpvRentalRight rental);
    }

    /**
     * Receives the response and the rights parsed from it, which is the value just stored in
     * currentRights and may be null.
     */
    public interface PostPpvRightsListener {
        void onPpvRightsPosted(MGConnectionManager.MGResponse response, PpvRights rights);
    }

    /**
     * Receives the response left after the delete attempts; its body is not parsed.
     */
    public interface DeletePpvRightsListener {
        void onPpvRightsDeleted(MGConnectionManager.MGResponse response);
    }

    /**
     * Latest known rights: the first element from getPpvRights, or the value parsed from a
     * postPpvRights reply, and null when such a reply holds nothing parsable.
     */
    public PpvRights currentRights;
    public MGAccountManager accountManager;
    public String deviceId;
    /**
     * Re-authentication counter for postPpvRights; it goes back to 0 on any other outcome and when
     * authentication reports an error.
     */
    public int rightsRetryCount;
    /**
     * Re-authentication counter for postPpvRentalRight, capped at three retries.
     */
    public int postRentalRetryCount = 0;
    /**
     * Re-authentication counter for getPpvRentalRights; every successful page resets it.
     */
    public int getRentalRetryCount = 0;
    /**
     * Re-authentication counter for getPpvRights, allowing up to four retries.
     */
    public int getRightsRetryCount;
    /**
     * Re-authentication counter for deletePpvRights; it is reset only when a delete ends with a
     * code other than -5.
     */
    public int deleteRetryCount;
    /**
     * Outer key is the work id token, inner key is each rental's content id, so a later rental
     * with the same content id replaces the earlier one. The methods here that touch this map are
     * synchronized on the manager.
     */
    public final Map<String, Map<String,PpvRentalRight>> rentalRightsCache = new HashMap();
    /**
     * One Gson instance serves all parsing here and in parsePpvRentalRight, including calls from
     * PpvRentalRightCheckTask.
     */
    public Gson gson;

    /**
     * deviceId is sent as the did parameter of every request, and accountManager supplies the
     * saved account and password for re-authentication.
     */
    public PpvManager(MGAccountManager accountManager, String deviceId) {
        this.gson = new Gson();
        this.accountManager = accountManager;
        this.deviceId = deviceId;
    }

    /**
     * Returns currentRights as stored: null before any rights are loaded, or after a reply that
     * held none.
     */
    public PpvRights getCurrentPpvRights() {
        return currentRights == null ? null : currentRights;
    }

    /**
     * Parses one rental right from a JSON body with target's Gson. Returns null for a null body,
     * and also when Gson throws a syntax or I/O error, since both are caught and only printed.
     */
    public static PpvRentalRight parsePpvRentalRight(PpvManager target, byte[] src) {
        PpvRentalRight rental = null;
        if(src == null) {} else {
            try {
                rental = (PpvRentalRight)target.gson.fromJson(new InputStreamReader(new ByteArrayInputStream(src)), PpvRentalRight.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                rental = null;
            } catch (JsonIOException e) {
                e.printStackTrace();
                rental = null;
            }
        }

        return rental;
    }

    /**
     * Reads the cache filled by getPpvRentalRights and postPpvRentalRight. Returns null when
     * either key is null, when the work has no entry or an empty one, or when the content id is
     * absent.
     */
    public synchronized PpvRentalRight getCachedPpvRentalRight2(String workIdToken, String contentId) {
        PpvRentalRight found = null;
        if(workIdToken == null || contentId == null) {
            Log.e("PUBLIS", "PpvManager::getCachedPpvRentalRight() some parameters are null");
        } else {
            Map<String,PpvRentalRight> ppvRights = (Map)this.rentalRightsCache.get(workIdToken);
            if(ppvRights != null && !ppvRights.isEmpty()) {
                found = (PpvRentalRight)ppvRights.get(contentId);
            }
        }

        return found;
    }

    /**
     * Fetches rental rights page by page. Each page runs on its own thread and, while page is
     * below the reported total pages, calls this method again with page + 1 and the same
     * outRentals, so results build up in the caller's list. For example, with a total of 3, pages
     * 1, 2 and 3 are requested in turn, and the listener fires once with all rentals after the
     * cache entry for workIdToken has been replaced. page and perPage must be at least 1, and
     * outRentals and listener must not be null; otherwise only an error is logged.
     */
    public final void getPpvRentalRights(final int page, final int perPage, final List<PpvRentalRight> outRentals, final String workIdToken, final GetPpvRentalRightListener listener) {
        if(page < 1 || perPage < 1 || outRentals == null || listener == null) {
            Log.e("PUBLIS", "PpvManager::getPpvRentalRight() some paremters are invalid");
        } else {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    final String deviceId = PpvManager.this.deviceId;
                    StringBuilder sb = new StringBuilder(MGConnectionManager.PPV_RENTAL_RIGHTS_URL);
                    sb.append("?did=");
                    sb.append(deviceId);
                    sb.append("&aid=");
                    sb.append("YOUR_APP_ID");
                    // The token is optional in the query, but with a null token the cache update
                    // at the end only logs an error and stores nothing.
                    if(workIdToken != null) {
                        sb.append("&work_id_token=");
                        sb.append(workIdToken);
                    }

                    if(page > 0) {
                        sb.append("&page=");
                        sb.append(page);
                    }

                    if(perPage > 0) {
                        sb.append("&per_page=");
                        sb.append(perPage);
                    }

                    // Blocks this worker thread until the GET finishes. A null response is
                    // replaced by an empty MGResponse so the code below can read its fields
                    // without a null check.
                    MGConnectionManager.MGResponse response = MGConnectionManager.request(sb.toString(), null, true, true, -1, -1);
                    if(response == null) {
                        response = new MGConnectionManager.MGResponse();
                    }

                    // The server's result code is normalized by getResultCode; only -5 and 0 get
                    // their own handling, and every other code goes straight to the listener.
                    int networkErrorCode = MGConnectionManager.getResultCode(response.resultCode);
                    switch(networkErrorCode) {
                        case -5:
                            // The counter allows three re-authentications (at 0, 1 and 2). On the
                            // next -5 it resets and the listener gets -5 with no list.
                            if(PpvManager.this.getRentalRetryCount >= 3) {
                                PpvManager.this.getRentalRetryCount = 0;
                                listener.onRentalRightsResult(networkErrorCode, null);
                            } else {
                                ++PpvManager.this.getRentalRetryCount;
                                accountManager.requestAuth(PpvManager.this.accountManager.getSavedAccount(), PpvManager.this.accountManager.getSavedPassword(), new MGAccountManager.AccountManagerAuthListener() {
                                    @Override
                                    public void onResult(boolean success, int result, String description) {
                                        if(success) {
                                            // The same page is requested again with the same list,
                                            // so rentals from earlier pages are kept.
                                            PpvManager.this.getPpvRentalRights(page, perPage, outRentals, workIdToken, listener);
                                        } else {
                                            // A failed authentication ends the fetch with the
                                            // authentication's own result code rather than a
                                            // network code.
                                            PpvManager.this.getRentalRetryCount = 0;
                                            listener.onRentalRightsResult(result, null);
                                        }

                                    }

                                    @Override
                                    public boolean onError(int reason, String authToken) {
                                        return false;
                                    }
                                });
                            }
                            break;

                        case 0:
                            // Each successful page resets the shared counter, so the retry limit
                            // applies per page, not per whole fetch.
                            PpvManager.this.getRentalRetryCount = 0;
                            PpvRentalRight.PpvRentalRightBody ppvRentalRightsBody;
                            if(response.body != null) {
                                try {
                                    ppvRentalRightsBody = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(response.body)), PpvRentalRight.PpvRentalRightBody.class);
                                } catch (JsonSyntaxException ex) {
                                    ex.printStackTrace();
                                    ppvRentalRightsBody = null;
                                } catch (JsonIOException ex) {
                                    ex.printStackTrace();
                                    ppvRentalRightsBody = null;
                                }
                            } else {
                                ppvRentalRightsBody = null;
                            }
                            if(ppvRentalRightsBody != null && ppvRentalRightsBody.getRentals() != null) {
                                outRentals.addAll(ppvRentalRightsBody.getRentals());
                                // Example: page 2 of 3 goes on to page 3, while page 3 of 3 stops.
                                // A total of 0 or 1 stops after the first page.
                                int nextPage = 1 + page;
                                int totalPages = ppvRentalRightsBody.getTotalPages();
                                if(page < totalPages) {
                                    PpvManager.this.getPpvRentalRights(nextPage, perPage, outRentals, workIdToken, listener);
                                } else {
                                    // The cache entry for this work is replaced as a whole, so
                                    // rentals cached earlier that are missing from this listing
                                    // are dropped.
                                    PpvManager.this.putPpvRentalRights(workIdToken, outRentals);
                                    listener.onRentalRightsResult(networkErrorCode, outRentals);
                                }
                            } else {
                                // A missing or unparsable body, or one without a rentals list,
                                // ends the fetch with -1 and null. outRentals still holds any
                                // pages already added.
                                listener.onRentalRightsResult(-1, null);
                            }
                            break;
                        default:
                            PpvManager.this.getRentalRetryCount = 0;
                            listener.onRentalRightsResult(networkErrorCode, null);
                    }

                }
            });
            // Priority 1 equals Thread.MIN_PRIORITY, so the request thread yields to other work.
            t.setPriority(1);
            t.start();
        }
    }

    /**
     * Checks one rental right by its id (.../{id}/check) on the calling thread and reports it as a one-element list.
     */
    public void getPpvRentalRight(int rightId, GetPpvRentalRightListener listener) {
        new PpvRentalRightCheckTask(this, rightId, listener).run();
    }

    /**
     * Fetches the device's rights list with a GET that also carries the app version, keeps its
     * first entry as currentRights and passes the whole array to the listener. listener may be
     * null, in which case only currentRights is updated.
     */
    public void getPpvRights(final GetPpvRightsListener listener) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                MGConnectionManager.MGResponse response = MGConnectionManager.request(
                        MGConnectionManager.PPV_RIGHTS_URL + "?did=" + deviceId + "&aid=" + "YOUR_APP_ID" + "&" +
                                "aver=" + "1.2.23", null, true, true, -1, -1);
                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                }

                int networkErrorCode = MGConnectionManager.getResultCode(response.resultCode);
                Object ppvRights;

                switch (networkErrorCode) {
                    case -5:
                        // A retry is allowed while the counter is 0 through 3, so up to four
                        // re-authentications happen. After that the counter resets and the call
                        // ends without notifying the listener.
                        if (getRightsRetryCount > 3) {
                            getRightsRetryCount = 0;
                            break;
                        }

                        ++getRightsRetryCount;
                        accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(), new MGAccountManager.AccountManagerAuthListener() {
                            @Override
                            public void onResult(boolean success, int result, String description) {
                                if (success) {
                                    // The counter is kept across the retry, so successive
                                    // re-authentications share one budget.
                                    getPpvRights(listener);
                                }

                            }

                            @Override
                            public boolean onError(int reason, String description) {
                                // An authentication error resets the counter. An error-free result
                                // with success false neither retries nor calls the listener, and
                                // leaves the counter unchanged.
                                getRightsRetryCount = 0;
                                return false;
                            }
                        });
                        break;
                    case 0:
                        getRightsRetryCount = 0;
                        ppvRights = null;
                        if (response.body != null) {
                            try {
                                // Parse errors are only printed and leave ppvRights null, which
                                // clears currentRights and passes null to the listener.
                                ppvRights = (PpvRights[]) gson.fromJson(new InputStreamReader(new ByteArrayInputStream(response.body)), PpvRights[].class);
                            } catch (JsonSyntaxException ex) {
                                ex.printStackTrace();
                            } catch (JsonIOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Only the first element becomes currentRights, and an empty array clears
                        // it just as a parse failure does.
                        if (ppvRights != null && ((Object[]) ppvRights).length > 0) {
                            currentRights = ((PpvRights[]) ppvRights)[0];
                        } else {
                            currentRights = null;
                        }

                        if (listener == null) {
                            break;
                        }

                        // The listener gets the full array, even an empty one, not just the
                        // element kept as currentRights.
                        listener.onPpvRightsResult(response, (PpvRights[]) ppvRights);
                        break;
                    default:
                        getRightsRetryCount = 0;
                        if (listener == null) {
                            break;
                        }

                        listener.onPpvRightsResult(response, null);
                }

            }
        });
        t.setPriority(1);
        t.start();
    }

    /**
     * Posts a rights purchase for contentId at priceInCoin as a form body. Codes 0 and -26 parse
     * the reply as a single PpvRights object, while -38 parses an object whose current_ppv_rights
     * member holds an array. Whatever is parsed, or null, replaces currentRights before the
     * listener is called.
     */
    public void postPpvRights(final String contentId, final String priceInCoin, PostPpvRightsListener listener) {
        // A final copy lets the anonymous Runnable and the authentication callback capture the
        // listener.
        final PostPpvRightsListener listener_ = listener;
        Thread t = new Thread(new Runnable() {
            public void run() {
                String body = "did=" + deviceId + "&aid=" + "YOUR_APP_ID" + "&" +
                        "aver=" + "1.2.23" + "&cid=" + contentId + "&price_in_coin=" + priceInCoin;
                MGConnectionManager.MGResponse response = MGConnectionManager.requestPost(MGConnectionManager.PPV_RIGHTS_URL, body,
                        true, true, 3, 1000L);
                if(response == null) {
                    response = new MGConnectionManager.MGResponse();
                }

                int networkResultCode = MGConnectionManager.getResultCode(response.resultCode);
                Object currentPpvRights;
                switch(networkResultCode) {
                    // Here the reader walks the top-level names, deserializes current_ppv_rights
                    // as an array and skips every other member. If that array holds two entries,
                    // only the first becomes currentRights.
                    case -38:
                        rightsRetryCount = 0;
                        currentPpvRights = null;
                        byte[] e = response.body;
                        if(e != null) {
                            JsonReader labelRightsListener = null;

                            try {
                                labelRightsListener = new JsonReader(new InputStreamReader(new ByteArrayInputStream(e)));
                                // beginObject throws IllegalStateException, which is caught below,
                                // when the body is not a JSON object.
                                labelRightsListener.beginObject();
                                PpvRights[] device = null;

                                try {
                                    while(labelRightsListener.hasNext()) {
                                        if(labelRightsListener.nextName().equals("current_ppv_rights")) {
                                            device = gson.fromJson(labelRightsListener, PpvRights[].class);
                                        } else {
                                            labelRightsListener.skipValue();
                                        }
                                    }
                                } finally {
                                    // endObject runs even when the loop throws. If it throws as
                                    // well, its exception replaces the first one and reaches the
                                    // same handlers.
                                    labelRightsListener.endObject();
                                }

                                if(device != null && device.length > 0) {
                                    currentPpvRights = device[0];
                                }
                            } catch (JsonSyntaxException ex) {
                                Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() JsonSyntaxException parse error.");
                                ex.printStackTrace();
                            } catch (JsonIOException ex) {
                                Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() JsonIOException parse error.");
                                ex.printStackTrace();
                            } catch (IllegalStateException ex) {
                                Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() IllegalStateException parse error.");
                                ex.printStackTrace();
                            } catch (IOException ex) {
                                Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() IOException parse error.");
                                ex.printStackTrace();
                            } catch (ClassCastException ex) {
                                Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() ClassCastException parse error.");
                                ex.printStackTrace();
                            } finally {
                                // The reader is closed on every path, and closing it also closes
                                // the byte stream it wraps.
                                if(labelRightsListener != null) {
                                    try {
                                        labelRightsListener.close();
                                    } catch (IOException ex) {
                                        Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() reader close error.");
                                        ex.printStackTrace();
                                    }
                                }

                            }
                        }

                        // Any parse failure leaves currentPpvRights null, so currentRights is
                        // cleared and the listener gets null together with the response.
                        currentRights = (PpvRights)currentPpvRights;
                        if(listener_ != null) {
                            listener_.onPpvRightsPosted(response, currentRights);
                        }
                        break;
                    // -26 is handled exactly like success here, as it is for rental posts.
                    case -26:
                    case 0:
                        rightsRetryCount = 0;
                        currentPpvRights = null;
                        if(response.body != null) {
                            try {
                                currentPpvRights = (PpvRights)gson.fromJson(new InputStreamReader(new ByteArrayInputStream(response.body)), PpvRights.class);
                            } catch (JsonSyntaxException ex) {
                                ex.printStackTrace();
                            } catch (JsonIOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        currentRights = (PpvRights)currentPpvRights;
                        if(listener_ != null) {
                            listener_.onPpvRightsPosted(response, currentRights);
                        }
                        break;
                    case -5:
                        // Uses the same limit as getPpvRights: four re-authentications, after
                        // which the counter resets and no listener call follows.
                        if(rightsRetryCount > 3) {
                            rightsRetryCount = 0;
                            break;
                        }

                        ++rightsRetryCount;
                        accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(), new MGAccountManager.AccountManagerAuthListener() {
                            @Override
                            public void onResult(boolean success, int result, String description) {
                                if(success) {
                                    // The retry reposts the same purchase with the same listener
                                    // and keeps the counter.
                                    postPpvRights(contentId, priceInCoin, listener_);
                                }

                            }

                            @Override
                            public boolean onError(int networkErrorCode, String nemtworkResponseBody) {
                                rightsRetryCount = 0;
                                return false;
                            }
                        });
                        break;
                    default:
                        rightsRetryCount = 0;
                        if(listener_ != null) {
                            listener_.onPpvRightsPosted(response, null);
                        }
                }

            }
        });
        t.setPriority(1);
        t.start();
    }

    /**
     * Rents contentId with either coins or a medal: isCoinBought decides whether
     * priceInCoinOrMedalIdToken is sent as price_in_coin or as medal_id_token. All four object
     * arguments must be non-null, or only an error is logged. A parsed rental is added to the
     * cache before the listener is called, so getCachedPpvRentalRight2 already finds it inside the
     * callback.
     */
    public final void postPpvRentalRight(final boolean isCoinBought, final String priceInCoinOrMedalIdToken, final String workIdToken, final String contentId, PostPpvRentalRightListener listener) {
        if(priceInCoinOrMedalIdToken != null && workIdToken != null && contentId != null && listener != null) {
            final PostPpvRentalRightListener listener_ = listener;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    MGConnectionManager.MGResponse response;
                    if(isCoinBought) {
                        String body = "did=" + deviceId + "&aid=" + "YOUR_APP_ID" + "&cid=" + contentId + "&price_in_coin=" + priceInCoinOrMedalIdToken;
                        response = MGConnectionManager.requestPost(MGConnectionManager.PPV_RENTAL_RIGHTS_URL, body, true, true, 3, 1000L);
                    } else {
                        String body = "did=" + deviceId + "&aid=" + "YOUR_APP_ID" + "&cid=" + contentId + "&medal_id_token=" + priceInCoinOrMedalIdToken;
                        response = MGConnectionManager.requestPost(MGConnectionManager.PPV_RENTAL_RIGHTS_URL, body, true, true, 3, 1000L);
                    }

                    if(response == null) {
                        response = new MGConnectionManager.MGResponse();
                    }

                    int networkErrorCode = MGConnectionManager.getResultCode(response.resultCode);
                    Object rental;
                    switch(networkErrorCode) {
                        case -26:
                        case 0:
                            PpvManager.this.postRentalRetryCount = 0;
                            // An unparsable or missing body turns a successful code into -1 with
                            // no rental, and nothing is cached.
                            rental = parsePpvRentalRight(PpvManager.this, response.body);
                            if(rental == null) {
                                listener_.onRentalRightResult(-1, null);
                            } else {
                                PpvManager.this.addPpvRentalRight(workIdToken, (PpvRentalRight)rental);
                                listener_.onRentalRightResult(networkErrorCode, (PpvRentalRight)rental);
                            }
                            break;
                        case -5:
                            // The limit is three re-authentications, as in getPpvRentalRights; the
                            // next -5 resets the counter and reports -5.
                            if(PpvManager.this.postRentalRetryCount >= 3) {
                                PpvManager.this.postRentalRetryCount = 0;
                                listener_.onRentalRightResult(networkErrorCode, null);
                                break;
                            } else {
                                ++PpvManager.this.postRentalRetryCount;
                                accountManager.requestAuth(PpvManager.this.accountManager.getSavedAccount(), PpvManager.this.accountManager.getSavedPassword(), new MGAccountManager.AccountManagerAuthListener() {
                                    @Override
                                    public void onResult(boolean success, int result, String description) {
                                        if(success) {
                                            // The retry sends the same payment choice and token
                                            // again on a new thread and keeps the counter.
                                            PpvManager.this.postPpvRentalRight(isCoinBought, priceInCoinOrMedalIdToken, workIdToken, contentId, listener_);
                                        } else {
                                            PpvManager.this.postRentalRetryCount = 0;
                                            listener_.onRentalRightResult(result, null);
                                        }

                                    }

                                    @Override
                                    public boolean onError(int networkErrorCode, String nemtworkResponseBody) {
                                        return false;
                                    }
                                });
                                break;
                            }
                        default:
                            // Any other code resets the counter and goes to the listener
                            // unchanged.
                            PpvManager.this.postRentalRetryCount = 0;
                            listener_.onRentalRightResult(networkErrorCode, null);
                    }

                }
            });
            t.setPriority(1);
            t.start();
        } else {
            Log.e("PUBLIS", "PpvManager::postPpvRentalRight() some parameters are null");
        }
    }

    /**
     * Deletes one rights entry by id with up to three DELETE attempts one second apart. The loop
     * stops early when a response arrives with status 200, 403, 404, 503 or -1, or with result
     * code "010". Otherwise the last response is evaluated after the third attempt; if it is null,
     * an empty MGResponse takes its place.
     */
    public void deletePpvRights(int rightId, DeletePpvRightsListener listener) {
        final int rightId_ = rightId;
        final DeletePpvRightsListener listener_ = listener;
        Thread t = new Thread(new Runnable() {
            public void run() {
                int i = 0;
                MGConnectionManager.MGResponse response = null;

                while(i < 3) {
                    response = MGConnectionManager.requestDelete(
                            MGConnectionManager.PPV_RIGHTS_URL + "/" + rightId_ + "?did=" + deviceId + "&aid=" + "YOUR_APP_ID" + "&aver=" +
                                    "1.2.23", true);
                    if(response != null && (200 == response.statusCode || -1 == response.statusCode || 503 == response.statusCode || "010".equals(response.resultCode) || 404 == response.statusCode || 403 == response.statusCode)) {
                        break;
                    }

                    try {
                        // The pause also follows the third failed attempt. An interrupt is only
                        // printed, and the loop carries on.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ++i;
                }

                if(response == null) {
                    response = new MGConnectionManager.MGResponse();
                }

                int networkErrorCode = MGConnectionManager.getResultCode(response.resultCode);
                switch(networkErrorCode) {
                    case -5:
                        // The counter allows four re-authentications. After that the method
                        // returns without calling the listener and leaves the counter as is; it
                        // goes back to 0 only through the default branch.
                        if(deleteRetryCount > 3) {
                            break;
                        }

                        ++deleteRetryCount;
                        accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(), new MGAccountManager.AccountManagerAuthListener() {
                            @Override
                            public void onResult(boolean success, int result, String description) {
                                if(success) {
                                    // The retry repeats the whole three-attempt loop on a new
                                    // thread.
                                    deletePpvRights(rightId_, listener_);
                                }

                            }

                            @Override
                            public boolean onError(int networkErrorCode, String nemtworkResponseBody) {
                                return false;
                            }
                        });
                        break;
                    default:
                        // Every code other than -5, success included, lands here and hands the raw
                        // response to the listener.
                        deleteRetryCount = 0;
                        if(listener_ != null) {
                            listener_.onPpvRightsDeleted(response);
                        }
                }

            }
        });
        t.setPriority(1);
        t.start();
    }

    /**
     * Adds or replaces one rental in the work's inner map, creating that map on first use. Unlike
     * putPpvRentalRights, entries already cached for other content ids are kept.
     */
    private synchronized void addPpvRentalRight(String workIdToken, PpvRentalRight src) {
        if(workIdToken != null) {
            Map<String,PpvRentalRight> ppvRights = (Map)this.rentalRightsCache.get(workIdToken);
            if(ppvRights == null) {
                ppvRights = new HashMap();
            }

            ((Map)ppvRights).put(src.getContentId(), src);
            // Storing the map again matters only when it was just created; for an existing map it
            // puts back the same instance.
            this.rentalRightsCache.put(workIdToken, (Map)ppvRights);
        } else {
            Log.e("PUBLIS", "PpvManager::addPpvRentalRight() some parameters are null");
        }

    }

    /**
     * Builds a fresh inner map from the list and replaces the work's whole entry. Duplicate
     * content ids keep the last rental in list order: content ids A, B, A leave two entries, with
     * A mapped to the third rental.
     */
    private synchronized void putPpvRentalRights(String workIdToken, List<PpvRentalRight> src) {
        if(workIdToken != null && src != null) {
            HashMap<String,PpvRentalRight> ppvRights = new HashMap();
            Iterator iterator = src.iterator();

            while(iterator.hasNext()) {
                PpvRentalRight rental = (PpvRentalRight)iterator.next();
                ppvRights.put(rental.getContentId(), rental);
            }

            this.rentalRightsCache.put(workIdToken, ppvRights);
        } else {
            Log.e("PUBLIS", "PpvManager::putPpvRentalRights() some parameters are null");
        }

    }
}
