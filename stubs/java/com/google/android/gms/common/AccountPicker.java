// Stand-in for Play services' AccountPicker (not on Maven Central), here only because google-api-client-android
// needs it (its GoogleAccountCredential lets the user choose an account with it); the app itself calls none of it.
// It is the framework's own account chooser.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
                alwaysPromptForAccount, descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures,
                addAccountOptions);
    }
}
