/*
 * Filters online content list items by their current status, for callers that take a
 * ContentsStatusCheckable, so that only items idle in both the full and look-inside download flows
 * are accepted.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.common.ContentsListStatus.ContentsStatus;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem.ContentsStatusCheckable;

// Matches items that are neither a downloaded look-inside nor queued, waiting or downloading
public class MGContentsManagerNotQueuedOrLookInsideDownloadedCheckable implements ContentsStatusCheckable {

    public MGContentsManagerNotQueuedOrLookInsideDownloadedCheckable(MGContentsManager manager) {
    }

    @Override
    public boolean matches(MGOnlineContentsListItem item) {
        ContentsStatus target = item.getStatus();
        // Ten statuses give false: a downloaded look-inside, plus the queuing, waiting and
        // downloading states of both flows. Any other status gives true; for example,
        // LOOKINSIDE_DOWNLOADING gives false.
        if (target != ContentsStatus.LOOKINSIDE_DOWNLOADED &&
            target != ContentsStatus.CONTENTS_DOWNLOAD_QUEUING &&
            target != ContentsStatus.CONTENTS_DOWNLOADING &&
            target != ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING &&
            target != ContentsStatus.DOWNLOAD_NOTIFY_WAITING &&
            target != ContentsStatus.DOWNLOAD_WAITING &&
            target != ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING &&
            target != ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING &&
            target != ContentsStatus.LOOKINSIDE_DOWNLOADING &&
            target != ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
            return true;
        } else {
            return false;
        }
    }

}
