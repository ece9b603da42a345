// Stand-in for the MoEngage core SDK's user-deletion result: the account and whether the deletion worked.
package com.moengage.core.model.user.deletion;

import com.moengage.core.model.AccountMeta;

public class UserDeletionData {
    private final AccountMeta accountMeta;
    private final boolean isSuccess;

    public UserDeletionData(AccountMeta accountMeta, boolean isSuccess) {
        this.accountMeta = accountMeta;
        this.isSuccess = isSuccess;
    }

    public AccountMeta getAccountMeta() {
        return accountMeta;
    }

    public boolean isSuccess() {
        return isSuccess;
    }
}
