package com.talbeza.android.sh_hanadan.util;

import android.content.Context;
import android.view.View;

import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.appsflyer.AppsFlyerLib;

public class TutorialTools$3 implements View.OnClickListener {
    public MGDatabaseManager databaseManager;
    public TutorialTools.TutorialDialog dialog;
    public Context context;
    public TutorialTools tutorialTools;

    @Override
    public void onClick(View view) {
        // Finishing runs first; the "tutorial_complete" event is then sent with no extra values.
        TutorialTools.finishTutorial(tutorialTools, databaseManager, dialog);
        // チュートリアル完了イベントを出力する
        MGAFInAppEventManager inAppEventManager = MGAFInAppEventManager.getInstance(context);
        // The context comes from the event manager instance, not from this listener's own field.
        AppsFlyerLib.getInstance().trackEvent(inAppEventManager.context, "tutorial_complete", null);
    }
}
