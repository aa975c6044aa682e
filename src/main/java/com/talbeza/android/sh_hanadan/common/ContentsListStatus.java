/*
 * Runs a per-item state machine for one content entry's buttons and downloads; its states are
 * thirteen ContentsActionStatus objects built once in the constructor, and currentStatus points at
 * one of them. onEvent passes an event to handleEvent, which switches on the active state's
 * ContentsStatus and either handles it inline or in a per-state handler. A handled event moves
 * currentStatus through setAction and stores the pending DoActionType on the new state; then
 * notifyStatusChanged reports the content id and new ContentsStatus to the listener. The
 * subscribed flag sets the button pair of the downloaded and progressive-download states, and
 * resolveStatus picks the fall-back state from the purchase flag of contentsInterface. Code here
 * locks a state object only around one field access, so it never waits for this object's monitor
 * while holding a state's monitor.
 */
package com.talbeza.android.sh_hanadan.common;

//NO_UCD
public class ContentsListStatus
{

    /**
     * Source of per-item facts: getContentsId feeds the id sent to the listener, and isPurchased
     * decides between purchasedStatus and notPurchasedStatus in getActiveStatus and resolveStatus.
     */
    public interface ContentsListStatusInterface
    {

        /**
         * Passed unchanged as the first argument of the listener callback in notifyStatusChanged.
         */
        String getContentsId();

        /**
         * Unboxed directly in conditions, so the result is used as a plain true or false.
         */
        Boolean isPurchased();
    }


    /**
     * Inputs of the state machine: two user button presses and three download outcomes, each fed
     * to onEvent or handleEvent.
     */
    public static enum ActionEventType
    {

        PUSH_PRICE_BUTTON,
        PUSH_LOOK_INSIDE_BUTTON,
        RECEIVE_DOWNLOAD_NOTIFICATION,
        RECEIVE_DOWNLOAD_ERROR,
        RECEIVE_DOWNLOADED;


        private ActionEventType()
        {
        }
    }

    /**
     * Display states for the main (price) button and the look-inside button; every state object
     * holds one of each, and some handlers read them back to choose a transition.
     */
    public static enum ButtonStatus
    {

        NONE,
        NORMAL,
        DOWNLOAD,
        DOWNLAODING,
        ALREADY_PURCHASED,
        READ,
        WAITING;


        private ButtonStatus()
        {
        }
    }

    /**
     * Pending action left on the state object that a transition lands on, for the caller to read
     * with getDoActionType; every state object starts at NONE.
     */
    public static enum DoActionType
    {

        NONE,
        START_VIEWER,
        START_VIEWER_STREAMING,
        SELECT_CONTENTS;


        private DoActionType()
        {
        }
    }

    /**
     * One value per state object, fixed at construction; handleEvent switches on it, and it is the
     * value sent to the listener.
     */
    public static enum ContentsStatus
    {

        NOPURCHASED_NODOWNLOADED,
        PURCHASED_AND_NODOWNLOADED,
        PURCHASED_AND_DOWNLOADED,
        CONTENTS_DOWNLOADING,
        CONTENTS_PROGRESSIVE_DOWNLOADING,
        LOOKINSIDE_PROGRESSIVE_DOWNLOADING,
        LOOKINSIDE_DOWNLOADING,
        LOOKINSIDE_DOWNLOADED,
        DOWNLOAD_WAITING,
        DOWNLOAD_NOTIFY_WAITING,
        CONTENTS_DOWNLOAD_QUEUING,
        LOOKINSIDE_DOWNLOAD_QUEUING,
        LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;


        private ContentsStatus()
        {
        }
    }

    /**
     * A single state: a fixed ContentsStatus plus mutable button and action fields that handlers
     * rewrite as events arrive. The static accessors lock on the given instance, so reads and
     * writes of one field by different threads are ordered per object.
     */
    public static class ContentsActionStatus
    {

        /**
         * Final, so each object always stands for the same state; transitions change which object
         * is current, not this value.
         */
        public final ContentsStatus contentsStatus;
        /**
         * Main button shown in this state; reused objects keep whatever value a handler or
         * setSubscribed last wrote.
         */
        public ButtonStatus buttonStatus;
        public ButtonStatus lookInsideButtonStatus;
        /**
         * Survives after the state is left, so re-entering the object without a new action (as the
         * download-error branches do) brings back the last stored value.
         */
        public DoActionType doActionType;


        /**
         * Arguments are, in order, the state, the main button and the look-inside button; the
         * action always starts at NONE.
         */
        public ContentsActionStatus(ContentsStatus contentsStatus, ButtonStatus buttonStatus, ButtonStatus lookInsideButtonStatus)
        {
            this.doActionType = ContentsListStatus.DoActionType.NONE;
            this.contentsStatus = contentsStatus;
            this.buttonStatus = buttonStatus;
            this.lookInsideButtonStatus = lookInsideButtonStatus;
        }


        /**
         * Static and locking on the passed object, so callers can change a state that is not the
         * current one, as setSubscribed does.
         */
        public static void setLookInsideButtonStatus(ContentsActionStatus status, ButtonStatus value)
        {
            synchronized (status) {
                status.lookInsideButtonStatus = value;
            }
        }

        public static void setButtonStatus(ContentsActionStatus status, ButtonStatus value)
        {
            synchronized (status) {
                status.buttonStatus = value;
            }
        }

        /**
         * The field is final, so the lock here only keeps this accessor in step with the others.
         */
        public static ContentsStatus getContentsStatus(ContentsActionStatus status)
        {
            synchronized (status) {
                return status.contentsStatus;
            }
        }

        public static ButtonStatus getButtonStatus(ContentsActionStatus status)
        {
            synchronized (status) {
                return status.buttonStatus;
            }
        }

        public static DoActionType getDoActionType(ContentsActionStatus status)
        {
            synchronized (status) {
                return status.doActionType;
            }
        }

        /**
         * Writes the action without making the object current; setAction on the outer class does
         * both.
         */
        public static void setDoActionType(ContentsActionStatus status, DoActionType value)
        {
            synchronized (status) {
                status.doActionType = value;
            }
        }
    }


    /**
     * Read once per notifyStatusChanged call; when null, notifications are dropped.
     */
    public MGContentsManager.OnContentsStatusChangedListener statusChangedListener;
    /**
     * Null after construction until assigned from outside; the methods reading it treat null as
     * not purchased and as a null id.
     */
    public ContentsListStatusInterface contentsInterface;
    /**
     * Set in the constructor and by setSubscribed, both under this object's lock; it decides the
     * button pair of downloadedStatus and progressiveDownloadingStatus.
     */
    public boolean subscribed;
    /**
     * One final object per ContentsStatus value; handlers compare these by reference (as
     * resolveStatus does), so they must never be swapped for new instances.
     */
    public final ContentsActionStatus notPurchasedStatus;
    public final ContentsActionStatus purchasedStatus;
    public final ContentsActionStatus downloadedStatus;
    public final ContentsActionStatus downloadingStatus;
    public final ContentsActionStatus lookInsideDownloadingStatus;
    public final ContentsActionStatus lookInsideDownloadedStatus;
    public final ContentsActionStatus downloadWaitingStatus;
    public final ContentsActionStatus downloadNotifyWaitingStatus;
    public final ContentsActionStatus progressiveDownloadingStatus;
    public final ContentsActionStatus lookInsideProgressiveStatus;
    public final ContentsActionStatus queuingStatus;
    public final ContentsActionStatus lookInsideNotifyWaitingStatus;
    public final ContentsActionStatus lookInsideQueuingStatus;
    /**
     * The live state; the constructor starts it at notPurchasedStatus, and setAction and
     * updateCurrentStatus move it among the final state objects.
     */
    public ContentsActionStatus currentStatus;

    public ContentsListStatus(boolean subscribed)
    {
        super();
        this.contentsInterface = null;
        this.subscribed = false;
        // Stores the flag under the lock before isSubscribed reads it below to choose the button
        // layouts.
        synchronized (this) {
            this.subscribed = subscribed;
        }

        ButtonStatus normalButton = ContentsListStatus.ButtonStatus.NORMAL;
        // Arguments after the state give the main button, then the look-inside button.
        this.notPurchasedStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED, normalButton, normalButton);
        ButtonStatus alreadyPurchasedButton = ContentsListStatus.ButtonStatus.ALREADY_PURCHASED;
        this.purchasedStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED, alreadyPurchasedButton, normalButton);
        // Subscribed items show ALREADY_PURCHASED plus a READ look-inside button once downloaded;
        // otherwise the main button reads READ and the look-inside button is NONE. setSubscribed
        // rewrites this same pair later.
        if (this.isSubscribed()) {
            this.downloadedStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED, alreadyPurchasedButton, ButtonStatus.READ);
        }
        else {
            this.downloadedStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED, ButtonStatus.READ, ContentsListStatus.ButtonStatus.NONE);
        }

        ButtonStatus downloadingButton = ContentsListStatus.ButtonStatus.DOWNLAODING;
        this.downloadingStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING, downloadingButton, normalButton);
        // Look-inside downloads show the DOWNLAODING value on the look-inside button and leave the
        // main button NORMAL, the reverse of downloadingStatus.
        this.lookInsideDownloadingStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING, normalButton, downloadingButton);
        this.lookInsideDownloadedStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED, normalButton, normalButton);
        this.downloadWaitingStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING, ContentsListStatus.ButtonStatus.DOWNLOAD, normalButton);
        ButtonStatus waitingButton = ContentsListStatus.ButtonStatus.WAITING;
        this.downloadNotifyWaitingStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING, waitingButton, normalButton);
        // Same layout choice as for downloadedStatus, so a progressive download and a finished one
        // show the same buttons.
        if (this.isSubscribed()) {
            this.progressiveDownloadingStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING, alreadyPurchasedButton, ButtonStatus.READ);
        }
        else {
            this.progressiveDownloadingStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING, ButtonStatus.READ, ContentsListStatus.ButtonStatus.NONE);
        }

        this.lookInsideProgressiveStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING, normalButton, normalButton);
        this.queuingStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING, waitingButton, normalButton);
        this.lookInsideQueuingStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING, normalButton, waitingButton);
        // Puts the machine in the not-purchased state before any event; getActiveStatus falls back
        // on the interface only if this field is later set to null.
        this.currentStatus = this.notPurchasedStatus;
        this.lookInsideNotifyWaitingStatus = new ContentsActionStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING, normalButton, waitingButton);
    }

    /**
     * Makes the given object current and stores the action on it. The shown callers reach it from
     * synchronized methods, which cover the unlocked write of currentStatus.
     */
    public final void setAction(ContentsActionStatus status, DoActionType action)
    {
        this.currentStatus = status;
        synchronized (status) {
            status.doActionType = action;
        }
    }

    /**
     * Dispatches against the active state and notifies only when a handler returns true; the
     * listener runs while this object's lock is still held.
     */
    public synchronized void onEvent(ActionEventType event)
    {
        if (this.handleEvent(event, this.getActiveStatus())) {
            this.notifyStatusChanged();
        }
    }

    /**
     * Returns true when the event caused a transition or an action change, false when the current
     * state ignores that event. The state to dispatch on is passed in, yet some handlers read
     * buttons from the active state, so callers other than onEvent should pass getActiveStatus.
     */
    public final synchronized boolean handleEvent(ActionEventType event, ContentsActionStatus current_status)
    {
        ContentsStatus contentsStatus;
        synchronized (current_status) {
            contentsStatus = current_status.contentsStatus;
        }

        switch (contentsStatus) {
            case NOPURCHASED_NODOWNLOADED: {//未購読・未DL
                return this.handleNotPurchasedEvent(event);
            }
            case PURCHASED_AND_NODOWNLOADED: {//購読済・未DL
                return this.handlePurchasedEvent(event);
            }
            case CONTENTS_DOWNLOADING: {//DL中
                // Either button press while downloading keeps the same state and only asks the
                // caller to select the content.
                switch (event) {
                    case PUSH_PRICE_BUTTON:
                    case PUSH_LOOK_INSIDE_BUTTON: {
                        this.setAction(this.downloadingStatus, DoActionType.SELECT_CONTENTS);
                        break;
                    }
                    case RECEIVE_DOWNLOAD_NOTIFICATION: {
                        // Only the pending action changes; the current status stays as it is.
                        ContentsActionStatus.setDoActionType(this.downloadingStatus, DoActionType.START_VIEWER_STREAMING);
                        break;
                    }
                    // Falls back to the purchased or not-purchased state via resolveStatus and
                    // re-enters it with whatever action was last left on that object instead of a
                    // new one.
                    case RECEIVE_DOWNLOAD_ERROR: {
                        ContentsActionStatus target = this.resolveStatus(current_status);
                        this.setAction(target, ContentsActionStatus.getDoActionType(target));
                        break;
                    }
                    // A completed download moves to downloadedStatus and asks the caller to open
                    // the viewer.
                    case RECEIVE_DOWNLOADED: {
                        this.setAction(this.downloadedStatus, DoActionType.START_VIEWER);
                        break;
                    }
                    default: {
                        return false;
                    }
                }
                return true;
            }
            case CONTENTS_PROGRESSIVE_DOWNLOADING: {//プログレッシブDL中
                // The progressive branch also handles errors, but by forcing START_VIEWER and
                // rewriting buttons rather than reusing the stored action.
                return this.handleProgressiveDownloadingEvent(event, current_status);
            }
            case LOOKINSIDE_PROGRESSIVE_DOWNLOADING: {//立ち読みプログレッシブDL中
                return this.handleLookInsideProgressiveEvent(event, current_status);
            }
            case LOOKINSIDE_DOWNLOADING: {//立ち読みDL中
                // Same shape as the CONTENTS_DOWNLOADING branch, but against the look-inside state
                // objects.
                switch (event) {
                    case PUSH_PRICE_BUTTON:
                    case PUSH_LOOK_INSIDE_BUTTON: {
                        this.setAction(this.lookInsideDownloadingStatus, DoActionType.SELECT_CONTENTS);
                        break;
                    }
                    case RECEIVE_DOWNLOAD_NOTIFICATION: {
                        // Only the pending action changes; the current status stays as it is.
                        ContentsActionStatus.setDoActionType(this.lookInsideDownloadingStatus, DoActionType.START_VIEWER_STREAMING);
                        break;
                    }
                    case RECEIVE_DOWNLOAD_ERROR: {
                        ContentsActionStatus target = this.resolveStatus(current_status);
                        this.setAction(target, ContentsActionStatus.getDoActionType(target));
                        break;
                    }
                    case RECEIVE_DOWNLOADED: {
                        this.setAction(this.lookInsideDownloadedStatus, DoActionType.START_VIEWER);
                        break;
                    }
                    default: {
                        return false;
                    }
                }
                return true;
            }
            case LOOKINSIDE_DOWNLOADED: {//立ち読みDL済
                // After a look-inside download, only the price button is acted on, through
                // handleDownloadWaitingEvent.
                return this.handleDownloadWaitingEvent(event);
            }
            case DOWNLOAD_WAITING: {//購入待ち
                // Price and look-inside presses lead to separate notify-waiting states, both with
                // SELECT_CONTENTS; notification and downloaded events are ignored here.
                switch (event) {
                    case PUSH_PRICE_BUTTON: {
                        this.setAction(this.downloadNotifyWaitingStatus, DoActionType.SELECT_CONTENTS);
                        break;
                    }
                    case PUSH_LOOK_INSIDE_BUTTON: {
                        this.setAction(this.lookInsideNotifyWaitingStatus, DoActionType.SELECT_CONTENTS);
                        break;
                    }
                    case RECEIVE_DOWNLOAD_ERROR: {
                        ContentsActionStatus target = this.resolveStatus(current_status);
                        this.setAction(target, ContentsActionStatus.getDoActionType(target));
                        break;
                    }
                    default: {
                        return false;
                    }
                }
                return true;
            }
            case DOWNLOAD_NOTIFY_WAITING: {//ダウンロード通知待ち
                // Waiting states react only to download outcomes; button presses return false, so
                // nothing is sent to the listener.
                switch (event) {
                    case RECEIVE_DOWNLOAD_NOTIFICATION: {
                        this.setAction(this.downloadingStatus, DoActionType.START_VIEWER_STREAMING);
                        break;
                    }
                    case RECEIVE_DOWNLOAD_ERROR: {
                        ContentsActionStatus target = this.resolveStatus(current_status);
                        this.setAction(target, ContentsActionStatus.getDoActionType(target));
                        break;
                    }
                    case RECEIVE_DOWNLOADED: {
                        this.setAction(this.downloadedStatus, DoActionType.START_VIEWER);
                        break;
                    }
                    default: {
                        return false;
                    }
                }
                return true;
            }
            case CONTENTS_DOWNLOAD_QUEUING: {//ダウンロードキューイング
                // Only the price button acts in the main queue; a look-inside press returns false.
                switch (event) {
                    case PUSH_PRICE_BUTTON: {
                        this.setAction(this.downloadingStatus, DoActionType.SELECT_CONTENTS);
                        break;
                    }
                    case RECEIVE_DOWNLOAD_NOTIFICATION: {
                        this.setAction(this.downloadingStatus, DoActionType.START_VIEWER_STREAMING);
                        break;
                    }
                    case RECEIVE_DOWNLOAD_ERROR: {
                        ContentsActionStatus target = this.resolveStatus(current_status);
                        this.setAction(target, ContentsActionStatus.getDoActionType(target));
                        break;
                    }
                    case RECEIVE_DOWNLOADED: {
                        this.setAction(this.downloadedStatus, DoActionType.START_VIEWER);
                        break;
                    }
                    default: {
                        return false;
                    }
                }
                return true;
            }
            case LOOKINSIDE_DOWNLOAD_QUEUING: {//ダウンロードキューイング
                // Mirror of the main queue: only the look-inside button acts, and each outcome
                // lands on a look-inside state.
                switch (event) {
                    case PUSH_LOOK_INSIDE_BUTTON: {
                        this.setAction(this.lookInsideDownloadingStatus, DoActionType.SELECT_CONTENTS);
                        break;
                    }
                    case RECEIVE_DOWNLOAD_NOTIFICATION: {
                        this.setAction(this.lookInsideDownloadingStatus, DoActionType.START_VIEWER_STREAMING);
                        break;
                    }
                    case RECEIVE_DOWNLOAD_ERROR: {
                        ContentsActionStatus target = this.resolveStatus(current_status);
                        this.setAction(target, ContentsActionStatus.getDoActionType(target));
                        break;
                    }
                    case RECEIVE_DOWNLOADED: {
                        this.setAction(this.lookInsideDownloadedStatus, DoActionType.START_VIEWER);
                        break;
                    }
                    default: {
                        return false;
                    }
                }
                return true;
            }
            case LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING: {//立ち読み通知待ち
                switch (event) {
                    // A price press here keeps the state and records SELECT_CONTENTS; a
                    // look-inside press is ignored.
                    case PUSH_PRICE_BUTTON: {
                        this.setAction(this.lookInsideNotifyWaitingStatus, DoActionType.SELECT_CONTENTS);
                        break;
                    }
                    case RECEIVE_DOWNLOAD_NOTIFICATION: {
                        this.setAction(this.lookInsideDownloadingStatus, DoActionType.START_VIEWER_STREAMING);
                        break;
                    }
                    case RECEIVE_DOWNLOAD_ERROR: {
                        ContentsActionStatus target = this.resolveStatus(current_status);
                        this.setAction(target, ContentsActionStatus.getDoActionType(target));
                        break;
                    }
                    case RECEIVE_DOWNLOADED: {
                        this.setAction(this.lookInsideDownloadedStatus, DoActionType.START_VIEWER);
                        break;
                    }
                    default: {
                        return false;
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Moves to downloadWaitingStatus with action NONE on a price press; any other event is ignored
     * and returns false.
     */
    public final boolean handleDownloadWaitingEvent(ActionEventType event)
    {
        DoActionType action = ContentsListStatus.DoActionType.NONE;
        switch (event) {
            case PUSH_PRICE_BUTTON: {
                this.setAction(this.downloadWaitingStatus, action);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Handles the look-inside progressive state with a two-step price button: the first press arms
     * it as DOWNLOAD with no action, and the second selects the content and shows WAITING.
     * Example: starting at NORMAL, press one gives DOWNLOAD with NONE, press two gives WAITING
     * with SELECT_CONTENTS, and the state object stays the same throughout.
     */
    public final boolean handleLookInsideProgressiveEvent(ActionEventType event, ContentsActionStatus current_status)
    {
        boolean result = true;
        ButtonStatus temp_buttonStatus;
        DoActionType action = DoActionType.NONE;
        switch (event) {
            case PUSH_PRICE_BUTTON: {
                synchronized (current_status) {
                    temp_buttonStatus = current_status.buttonStatus;
                }
                if (temp_buttonStatus != ButtonStatus.DOWNLOAD) {
                    // The instance setButtonStatus writes to the active state, which in the
                    // onEvent path is current_status itself.
                    this.setButtonStatus(ButtonStatus.DOWNLOAD);
                    synchronized (current_status) {
                        current_status.doActionType = action;
                    }
                } else {
                    synchronized (current_status) {
                        current_status.doActionType = DoActionType.SELECT_CONTENTS;
                    }
                    this.setButtonStatus(ButtonStatus.WAITING);
                }
                return result;
            }
            case RECEIVE_DOWNLOADED: {
                synchronized (current_status) {
                    temp_buttonStatus = current_status.buttonStatus;
                }
                // WAITING is not DOWNLOAD, so a download finishing after the second press still
                // opens the viewer; only a button left armed at DOWNLOAD diverts to
                // downloadWaitingStatus.
                if (temp_buttonStatus != ButtonStatus.DOWNLOAD) {
                    this.setAction(this.lookInsideDownloadedStatus, DoActionType.START_VIEWER);
                    return result;
                }

                this.setAction(this.downloadWaitingStatus, action);
                return result;
            }
            case RECEIVE_DOWNLOAD_ERROR: {
                // The target is chosen before the buttons are reset, and setAction runs last, so
                // the reset below still hits this state rather than the fall-back.
                ContentsActionStatus target = this.resolveStatus(current_status);

                synchronized (current_status) {
                    temp_buttonStatus = current_status.buttonStatus;
                }
                // Both WAITING and DOWNLOAD fall back to NORMAL, so the object starts clean the
                // next time it is entered; other button values are left alone.
                if (temp_buttonStatus == ButtonStatus.WAITING) {
                    this.setButtonStatus(ButtonStatus.NORMAL);
                } else {
                    synchronized (current_status) {
                        temp_buttonStatus = current_status.buttonStatus;
                    }
                    if (temp_buttonStatus == ButtonStatus.DOWNLOAD) {
                        this.setButtonStatus(ButtonStatus.NORMAL);
                    }
                }

                // Unlike the other error branches, this one forces START_VIEWER_STREAMING on the
                // fall-back state.
                this.setAction(target, DoActionType.START_VIEWER_STREAMING);
                return result;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Price and look-inside presses each choose a target and action; the shared setAction at the
     * end applies them, and any other event returns false without a transition.
     */
    public final boolean handleNotPurchasedEvent(ActionEventType event)
    {
        DoActionType action = DoActionType.NONE;
        ContentsActionStatus target;

        switch (event) {
            case PUSH_PRICE_BUTTON: {
                // Takes the progressive path only when the active state shows ALREADY_PURCHASED
                // with a READ look-inside button. Example: notPurchasedStatus shows NORMAL and
                // NORMAL, so the price button goes to downloadWaitingStatus with NONE.
                if (this.getButtonStatus() != ButtonStatus.ALREADY_PURCHASED || this.getLookInsideButtonStatus() != ButtonStatus.READ) {
                    target = this.downloadWaitingStatus;
                    break;
                }
                target = this.progressiveDownloadingStatus;
                action = DoActionType.SELECT_CONTENTS;
                break;
            }
            case PUSH_LOOK_INSIDE_BUTTON: {
                // Same test as for the price button but written positively; when it fails the
                // look-inside press waits for a notification with SELECT_CONTENTS.
                if (this.getButtonStatus() == ButtonStatus.ALREADY_PURCHASED && this.getLookInsideButtonStatus() == ButtonStatus.READ) {
                    target = this.progressiveDownloadingStatus;
                    action = DoActionType.SELECT_CONTENTS;
                    break;
                }
                target = this.lookInsideNotifyWaitingStatus;
                action = DoActionType.SELECT_CONTENTS;
                break;
            }
            default: {
                return false;
            }
        }

        this.setAction(target, action);
        return true;
    }

    /**
     * Button presses keep the progressive state and set SELECT_CONTENTS; errors and completion
     * both end in START_VIEWER; a download notification and a null event return false.
     */
    public final boolean handleProgressiveDownloadingEvent(ActionEventType event, ContentsActionStatus current_status)
    {
        // Checked here because the switch below would throw on a null enum.
        if (event == null) {
            return false;
        }

        DoActionType action = DoActionType.SELECT_CONTENTS;
        ContentsActionStatus target;
        target = this.progressiveDownloadingStatus;
        switch (event) {
            case PUSH_PRICE_BUTTON:
            case PUSH_LOOK_INSIDE_BUTTON: {
                break;
            }
            // For progressiveDownloadingStatus, resolveStatus returns downloadedStatus, so an
            // error still opens the viewer on the downloaded state. Its buttons are rewritten to
            // match subscribed; when not subscribed, the look-inside button is left as it was.
            case RECEIVE_DOWNLOAD_ERROR: {
                target = this.resolveStatus(current_status);
                action = DoActionType.START_VIEWER;
                if (this.isSubscribed()) {
                    ContentsActionStatus.setButtonStatus(target, ButtonStatus.ALREADY_PURCHASED);
                    ContentsActionStatus.setLookInsideButtonStatus(target, ButtonStatus.READ);
                } else {
                    ContentsActionStatus.setButtonStatus(target, ButtonStatus.READ);
                }
                break;
            }
            case RECEIVE_DOWNLOADED: {
                target = this.downloadedStatus;
                action = DoActionType.START_VIEWER;
                break;
            }
            default: {
                return false;
            }
        }

        this.setAction(target, action);
        return true;
    }

    /**
     * Same decision table as handleNotPurchasedEvent. Example: purchasedStatus shows
     * ALREADY_PURCHASED with a NORMAL look-inside button, so READ is missing and the price press
     * goes to downloadWaitingStatus with NONE.
     */
    public final boolean handlePurchasedEvent(ActionEventType event)
    {
        DoActionType action = DoActionType.NONE;
        ContentsActionStatus target;

        switch (event) {
            case PUSH_PRICE_BUTTON: {//ボタン押下
                if (this.getButtonStatus() != ButtonStatus.ALREADY_PURCHASED || this.getLookInsideButtonStatus() != ButtonStatus.READ) {
                    target = this.downloadWaitingStatus;
                    break;
                }
                target = this.progressiveDownloadingStatus;
                action = DoActionType.SELECT_CONTENTS;
                break;
            }
            case PUSH_LOOK_INSIDE_BUTTON: {
                if (this.getButtonStatus() == ButtonStatus.ALREADY_PURCHASED && this.getLookInsideButtonStatus() == ButtonStatus.READ) {
                    target = this.progressiveDownloadingStatus;
                    action = DoActionType.SELECT_CONTENTS;
                    break;
                }
                target = this.lookInsideNotifyWaitingStatus;
                action = DoActionType.SELECT_CONTENTS;
                break;
            }
            default: {
                return false;
            }
        }
        this.setAction(target, action);
        return true;
    }

    /**
     * Re-bases the state on resolveStatus, for example after the purchase flag changes, and tells
     * the listener only when the ContentsStatus changed. Example: in lookInsideProgressiveStatus
     * with button WAITING and not purchased, current becomes notPurchasedStatus, the old object's
     * button returns to NORMAL, and the listener is notified.
     */
    public synchronized void updateCurrentStatus()
    {
        ContentsActionStatus currentStatus = this.getActiveStatus();
        ContentsActionStatus targetStatus = this.resolveStatus(currentStatus);
        if (targetStatus != null) {
            this.currentStatus = targetStatus;
        }

        // The reset is applied to the state just left (the local), not the new current one, so the
        // next entry into look-inside progressive starts without an armed or waiting button.
        if (ContentsActionStatus.getContentsStatus(currentStatus) == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {

            ButtonStatus temp_buttonStatus;
            synchronized (currentStatus) {
                temp_buttonStatus = currentStatus.buttonStatus;
            }
            if (temp_buttonStatus == ButtonStatus.WAITING) {
                ContentsActionStatus.setButtonStatus(currentStatus, ButtonStatus.NORMAL);
            } else {
                synchronized (currentStatus) {
                    temp_buttonStatus = currentStatus.buttonStatus;
                }
                if (temp_buttonStatus == ButtonStatus.DOWNLOAD) {
                    ContentsActionStatus.setButtonStatus(currentStatus, ButtonStatus.NORMAL);
                }
            }
        }

        // Compares states, not objects, so re-resolving to the same state sends nothing.
        if (currentStatus.contentsStatus != targetStatus.contentsStatus) {
            this.notifyStatusChanged();
        }
    }

    public final synchronized ContentsListStatusInterface getStatusInterface()
    {
        return this.contentsInterface;
    }

    /**
     * Returns currentStatus when set; otherwise picks the purchased or not-purchased state from
     * the interface, without storing it.
     */
    public final synchronized ContentsActionStatus getActiveStatus()
    {
        if (this.currentStatus != null) {
            return this.currentStatus;
        }

        if (this.getStatusInterface() != null && this.getStatusInterface().isPurchased()) {
            return this.purchasedStatus;
        }
        return this.notPurchasedStatus;
    }

    /**
     * Reads the look-inside button of whatever state is active at the time of the call; handlers
     * use this to choose transitions.
     */
    public synchronized ButtonStatus getLookInsideButtonStatus()
    {
        ContentsActionStatus activeStatus = this.getActiveStatus();
        synchronized (activeStatus) {
            return activeStatus.lookInsideButtonStatus;
        }
    }

    /**
     * Maps a state to where it should settle: the two downloaded states stay, the progressive
     * download resolves to downloadedStatus, and everything else goes to purchased or not
     * purchased. Example: downloadingStatus with isPurchased true gives purchasedStatus.
     */
    public final synchronized ContentsActionStatus resolveStatus(ContentsActionStatus status)
    {
        if (status != this.downloadedStatus && status != this.lookInsideDownloadedStatus) {
            if (status == this.progressiveDownloadingStatus) {
                return this.downloadedStatus;
            }
            if (this.getStatusInterface() != null && this.getStatusInterface().isPurchased()) {
                return this.purchasedStatus;
            }
            return this.notPurchasedStatus;
        }
        return status;
    }

    /**
     * Main-button counterpart of getLookInsideButtonStatus, also read from the active state.
     */
    public synchronized ButtonStatus getButtonStatus()
    {
        return ContentsActionStatus.getButtonStatus(this.getActiveStatus());
    }

    public final synchronized boolean isSubscribed()
    {
        return this.subscribed;
    }

    /**
     * Sends the content id, or null when no interface is set, together with the ContentsStatus of
     * the state active after the transition.
     */
    public final synchronized void notifyStatusChanged()
    {
        String id = null;
        if (this.getStatusInterface() != null) {
            id = this.getStatusInterface().getContentsId();
        }

        // Copied to a local so the null check and the call use the same listener reference.
        MGContentsManager.OnContentsStatusChangedListener listener = this.statusChangedListener;
        if (listener != null) {
            listener.onStatusChanged(id, ContentsActionStatus.getContentsStatus(this.getActiveStatus()));
        }
    }

    /**
     * Changes the flag and then rewrites the button pairs of the downloaded and progressive states
     * to the layouts the constructor would have built; the listener is not notified.
     */
    public void setSubscribed(boolean subscribed)
    {
        synchronized (this) {
            synchronized (this) {
                this.subscribed = subscribed;
            }
            // Read back under the same lock, so the layout matches the value just stored.
            if (this.isSubscribed()) {
                ContentsActionStatus.setLookInsideButtonStatus(this.downloadedStatus, ButtonStatus.READ);
                ContentsActionStatus.setButtonStatus(this.downloadedStatus, ButtonStatus.ALREADY_PURCHASED);
                ContentsActionStatus.setLookInsideButtonStatus(this.progressiveDownloadingStatus, ButtonStatus.READ);
                ContentsActionStatus.setButtonStatus(this.progressiveDownloadingStatus, ButtonStatus.ALREADY_PURCHASED);
            }
            else {
                ContentsActionStatus.setLookInsideButtonStatus(this.downloadedStatus, ButtonStatus.NONE);
                ContentsActionStatus.setButtonStatus(this.downloadedStatus, ButtonStatus.READ);
                ContentsActionStatus.setLookInsideButtonStatus(this.progressiveDownloadingStatus, ButtonStatus.NONE);
                ContentsActionStatus.setButtonStatus(this.progressiveDownloadingStatus, ButtonStatus.READ);
            }
        }
    }

    /**
     * Writes the main button of the active state, so which object changes depends on currentStatus
     * at the moment of the call.
     */
    public synchronized void setButtonStatus(ButtonStatus buttonStatus)
    {
        ContentsActionStatus.setButtonStatus(this.getActiveStatus(), buttonStatus);
    }
}
